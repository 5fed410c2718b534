/*
 * Wraps a remote UserMediaDataSource with an in-memory map from media id to media, kept in
 * insertion order. A full list load replaces the whole map and clears the stale flag. Single loads
 * and updates add or overwrite one entry, and a delete removes one. clearCache only sets the flag,
 * so the next loadMediaList goes to the remote source while loadMedia keeps answering from the
 * map. Each success callback runs after the map has been changed.
 */
package com.syvolin.fly360.data.source;

import android.support.annotation.NonNull;
import android.util.Log;

import com.syvolin.fly360.data.User;
import com.syvolin.fly360.data.UserMedia;
import com.syvolin.fly360.utils.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Access point for loading media that's owned by an user.
 */
public class UserMediaRepository implements UserMediaDataSource {
    /**
     * getInstance builds the repository only while this is null. On later calls the remote passed
     * in is ignored and the first one stays in use.
     */
    public static UserMediaRepository instance;

    private static final String tag = UserMediaRepository.class.getSimpleName();

    private UserMediaDataSource remoteSource;
    /**
     * The cache stays null until the first successful remote result. Once it exists, an empty map
     * still counts as loaded.
     */
    private Map<String, UserMedia> cache;
    private boolean cacheStale = false;

    private UserMediaRepository(@NonNull UserMediaDataSource remote) {
        remoteSource = Preconditions.requireNonNull(remote);
    }

    public static UserMediaRepository getInstance(@NonNull UserMediaDataSource remote) {
        if (instance == null) {
            instance = new UserMediaRepository(remote);
        }

        return instance;
    }

    @Override
    public void loadMediaList(@NonNull User user,
                              final @NonNull UserMediaListCallback callback) {
        Preconditions.requireNonNull(user);
        Preconditions.requireNonNull(callback);

        // An empty map that is not stale counts as a hit. For example, if the remote returns zero
        // items, cacheMedia leaves an empty map with the flag cleared, and the next call returns
        // an empty list without a network request.
        if (cache != null && !cacheStale) {
            callback.onMediaListLoaded(new ArrayList<>(cache.values()));
        } else {
            remoteSource.loadMediaList(user, new UserMediaListCallback() {
                @Override
                public void onMediaListLoaded(List<UserMedia> mediaList) {
                    Log.d(tag, "Videos were fetched successfully remote data source");

                    // The map is filled before the callback so that the caller receives it in map
                    // order. Repeated ids collapse into one entry: for ids a, b, a the caller gets
                    // two items, with the second a in the first position.
                    cacheMedia(mediaList);
                    callback.onMediaListLoaded(new ArrayList<>(cache.values()));
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(tag, "Failed the attempt to fetch videos from remote data source", ex);
                    callback.onError(ex);
                }
            });
        }
    }

    @Override
    public void loadMedia(@NonNull String id, final @NonNull UserMediaCallback callback) {
        Preconditions.requireNonNull(id);
        Preconditions.requireNonNull(callback);

        // This lookup ignores cacheStale, so after clearCache an entry still in the map is
        // returned without a remote call.
        UserMedia cachedMedia =  getCachedMedia(id);
        if (cachedMedia != null) {
            callback.onMediaLoaded(cachedMedia);
        } else {
            remoteSource.loadMedia(id, new UserMediaCallback() {
                @Override
                public void onMediaLoaded(UserMedia media) {
                    if (cache == null) {
                        cache = new LinkedHashMap<>();
                    }
                    // Adding a single item leaves cacheStale as it was.
                    cache.put(media.getId(), media);

                    callback.onMediaLoaded(media);
                }

                @Override
                public void onError(Exception exception) {
                    callback.onError(exception);
                }
            });
        }
    }

    @Override
    public void updateMedia(@NonNull UserMedia media,
                            @NonNull User user,
                            final @NonNull UserMediaCallback callback) {
        Preconditions.requireNonNull(media);
        Preconditions.requireNonNull(user);
        Preconditions.requireNonNull(callback);

        remoteSource.updateMedia(media, user, new UserMediaCallback() {
            @Override
            public void onMediaLoaded(UserMedia media) {
                Log.d(tag, "Video was updated successfully");

                if (cache == null) {
                    cache = new LinkedHashMap<>();
                }
                // The entry is keyed by the id of the returned media, and it replaces any earlier
                // object stored for that id.
                cache.put(media.getId(), media);
                callback.onMediaLoaded(media);
            }

            @Override
            public void onError(Exception ex) {
                Log.e(tag, "Failed attempting to update a video", ex);
                callback.onError(ex);
            }
        });
    }

    @Override
    public void deleteMedia(@NonNull final String id,
                            @NonNull User user,
                            final @NonNull UserMediaDeleteCallback callback) {
        Preconditions.requireNonNull(id);
        Preconditions.requireNonNull(user);
        Preconditions.requireNonNull(callback);

        remoteSource.deleteMedia(id, user, new UserMediaDeleteCallback() {
            @Override
            public void onDeleted() {
                Log.d(tag, "The video was deleted successfully");

                // If no cache exists yet, there is nothing to remove, and the caller is still told
                // of the deletion.
                if (cache != null) {
                    cache.remove(id);
                }

                callback.onDeleted();
            }

            @Override
            public void onError(Exception ex) {
                Log.e(tag, "Failed attempting to delete a video", ex);
                callback.onError(ex);
            }
        });
    }

    /**
     * Forces the next {@link #loadMediaList(User, UserMediaListCallback)} to use the remote source.
     */
    public void clearCache() {
        // The entries stay in place, and only loadMediaList checks the flag.
        cacheStale = true;
    }

    private void cacheMedia(List<UserMedia> mediaList) {
        if (cache == null) {
            cache = new LinkedHashMap<>();
        }

        // Clearing first drops any id that is missing from the new list. For example, a map
        // holding a and b becomes a alone after a list that contains only a.
        cache.clear();
        for (UserMedia media : mediaList) {
            cache.put(media.getId(), media);
        }

        cacheStale = false;
    }

    private UserMedia getCachedMedia(@NonNull String id) {
        Preconditions.requireNonNull(id);

        UserMedia cachedMedia = null;
        // When the cache is null or empty, the lookup is skipped and null is returned, which tells
        // loadMedia to ask the remote source.
        if (cache != null && !cache.isEmpty()) {
            cachedMedia = cache.get(id);
        }

        return cachedMedia;
    }
}
