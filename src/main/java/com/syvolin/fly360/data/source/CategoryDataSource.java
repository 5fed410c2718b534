package com.syvolin.fly360.data.source;

import android.support.annotation.NonNull;

import com.syvolin.fly360.data.Category;

import java.util.List;

/**
 * The interface that provides access to category data.
 */
public interface CategoryDataSource {
    /**
     * Loads all available categories from the data source.
     *
     * @param callback receives the loaded categories or the error
     */
    void loadCategories(@NonNull CategoryListCallback callback);

    /**
     * Loads category data from the data source.
     *
     * @param id id of the category
     * @param callback receives the loaded category or the error
     */
    void loadCategory(@NonNull String id, @NonNull CategoryCallback callback);

    /**
     * Receives a single category; onError gets the failure from the source.
     */
    interface CategoryCallback {
        void onCategoryLoaded(Category category);
        void onError(Exception exception);
    }

    /**
     * Receives the category list, possibly filtered by the implementation; onError gets the
     * failure.
     */
    interface CategoryListCallback {
        void onCategoriesLoaded(List<Category> categories);
        void onError(Exception exception);
    }
}
