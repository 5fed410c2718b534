/*
 * Contract between a category screen and its presenter. The view reports whether it is active and
 * shows categories, loading or a no-internet state. The presenter handles selection, search and
 * stopping. A listener receives the chosen term or an error message.
 */
package com.syvolin.fly360.fragments;

import com.syvolin.fly360.data.Category;
import com.syvolin.fly360.utils.CompletionListener;
import com.syvolin.fly360.utils.ResultCallback;

import java.util.List;

public interface CategoryContract
{
    interface CategoryView extends ResultCallback<CategoryPresenter>
    {
        boolean isActive();

        void showCategories(List<Category> categories);

        void showLoading(boolean isLoading);

        void showNoInternet();
    }

    interface CategoryPresenter extends CompletionListener
    {
        void selectCategory(Category category);

        void setLoadingState(final boolean isActive, final boolean isLoading);

        void searchCategory(String query);

        void stop();
    }

    interface CategoryListener
    {
        void onCategorySelected(String term);

        void onCategoryError(String error);
    }
}
