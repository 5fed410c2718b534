package com.syvolin.fly360.data.source;

import android.support.annotation.NonNull;
import android.util.Log;

import com.syvolin.fly360.data.Category;
import com.syvolin.fly360.utils.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads categories from a remote data source.
 *
 * When it retrieves data from the remote source, it caches the data in memory, so that opening
 * the same data in the future doesn't require an additional network request.
 */
public class CategoryRepository implements CategoryDataSource {
    private static CategoryRepository instance;
    private static final String tag = CategoryRepository.class.getSimpleName();

    private CategoryDataSource remoteSource;

    // In-memory cache
    private Map<String, Category> cache;

    /**
     * Set by invalidateCache or when a single-category load creates the cache, and cleared only
     * when a full list is fetched; other single-category loads do not reset it.
     */
    private boolean cacheStale = false;

    /**
     *
     * @param remote the remote data source
     */
    private CategoryRepository(@NonNull CategoryDataSource remote) {
        super();
        remoteSource = Preconditions.requireNonNull(remote);
    }

    public static CategoryRepository getInstance(@NonNull CategoryDataSource remote) {
        if (instance == null) {
            instance = new CategoryRepository(remote);
        }

        return instance;
    }

    /**
     * Loads categories.
     *
     * @param callback notifies when the operation is completed and returns the result alongside
     */
    @Override
    public void loadCategories(final @NonNull CategoryListCallback callback) {
        // The cache is used only when it exists, is non-empty and is not stale. An empty cache,
        // for example when every category had no videos, fetches again on each call.
        Preconditions.requireNonNull(callback);

        if (cache != null && !cache.isEmpty() && !cacheStale) {
            Log.d(tag, "Loading medias from cache");
            callback.onCategoriesLoaded(new ArrayList<>(cache.values()));
        } else {
            fetchRemoteCategories(callback);
        }
    }

    /**
     * Loads one category by id.
     *
     * @param id of the category requested
     * @param callback notifies when operation is completed and returns the result
     */
    @Override
    public void loadCategory(@NonNull String id, final @NonNull CategoryCallback callback) {
        Preconditions.requireNonNull(id);
        Preconditions.requireNonNull(id);

        // Id lookups ignore the stale flag, so a cached category is still returned after
        // invalidateCache.
        Category cached = getCachedCategory(id);
        if (cached != null) {
            callback.onCategoryLoaded(cached);
        } else {
            remoteSource.loadCategory(id, new CategoryCallback() {
                @Override
                public void onCategoryLoaded(Category category) {
                    // The cache may not exist yet if no list has been loaded; a single load starts
                    // it with this one entry and marks it stale so the full list is still fetched.
                    if (cache == null) {
                        cache = new LinkedHashMap<>();
                        cacheStale = true;
                    }

                    cache.put(category.getId(), category);
                    callback.onCategoryLoaded(category);
                }

                @Override
                public void onError(Exception exception) {
                    callback.onError(exception);
                }
            });
        }
    }

    /**
     * The caller gets the cache contents, not the raw list, so it sees only categories that have
     * videos, in server order.
     */
    private void fetchRemoteCategories(final CategoryListCallback callback) {
        remoteSource.loadCategories(new CategoryListCallback() {
            @Override
            public void onCategoriesLoaded(List<Category> categories) {
                Log.e(tag, "Videos were loaded successfully");

                cacheCategories(categories);
                callback.onCategoriesLoaded(new ArrayList<>(cache.values()));
            }

            @Override
            public void onError(Exception exception) {
                Log.e(tag, "Failed attempting to load videos from network", exception);

                callback.onError(exception);
            }
        });
    }

    /**
     * Used to force {@link #loadCategories(CategoryListCallback)} to retrieve
     * media from the remote data source.
     */
    public void invalidateCache() {
        cacheStale = true;
    }

    // ---------------------------------------------------------------------------------------
    // Caching
    // ---------------------------------------------------------------------------------------

    private void cacheCategories(List<Category> categories) {
        if (cache == null) {
            cache = new LinkedHashMap<>();
        }

        cache.clear();

        // Categories without videos are skipped
        for (Category category : categories) {
            if (category.getVideos() != null && !category.getVideos().isEmpty()) {
                cache.put(category.getId(), category);
            }
        }

        cacheStale = false;
    }

    private Category getCachedCategory(@NonNull String id) {
        Preconditions.requireNonNull(id);
        Category category = null;

        if (cache != null && !cache.isEmpty()) {
            category = cache.get(id);
        }

        return category;
    }
}
