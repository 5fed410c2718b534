/*
 * Loads the category list from the repository into the view and reloads it when connectivity
 * events arrive on the default EventBus. onFinished registers the presenter and loads, and stop
 * unregisters it, so the two calls have to be paired: the bus keeps a reference to every
 * registered subscriber. The loading flag is set only by an available-network event and cleared by
 * either repository callback, which keeps repeated events from starting overlapping reloads. An
 * empty list and a load error both end in the no-internet view.
 */
package com.syvolin.fly360.presenters;

import android.net.Network;
import android.util.Log;

import com.syvolin.fly360.data.Category;
import com.syvolin.fly360.data.source.CategoryDataSource;
import com.syvolin.fly360.data.source.CategoryRepository;
import com.syvolin.fly360.fragments.CategoryContract;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.FlyConnectivityEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoryListPresenter implements CategoryContract.CategoryPresenter {

    private static final String TAG = CategoryListPresenter.class.getSimpleName();

    private CategoryContract.CategoryListener navigator;
    private CategoryRepository repository;

    private final CategoryContract.CategoryView view;

    private boolean firstLoad = true;
    private boolean loading = false;

    public CategoryListPresenter(CategoryRepository repository, CategoryContract.CategoryView view) {
        this.repository = Preconditions.requireNonNull(repository);
        this.view = Preconditions.requireNonNull(view);

        this.view.onResult(this);
    }

    @Override
    public void onFinished() {
        EventBus.getDefault().register(this);
        Log.d(TAG, "start() { mFirstLoad = " + String.valueOf(firstLoad) + " }");
        // The first start passes true twice, invalidating the cache and showing the spinner; every
        // later start passes false and reloads quietly from whatever the repository holds.
        setLoadingState(firstLoad, firstLoad);
        firstLoad = false;
    }

    @Override
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    public void setNavigator(CategoryContract.CategoryListener navigator) {
        this.navigator = Preconditions.requireNonNull(navigator);
    }

    @Override
    public void setLoadingState(boolean forceUpdate, final boolean showLoading) {
        Log.d(TAG, "loadVideos() { forceUpdate = " + String.valueOf(forceUpdate) + " }");

        // Invalidating first makes the repository fetch fresh data instead of answering from its
        // cache.
        if (forceUpdate) {
            repository.invalidateCache();
        }

        if (showLoading) {
            view.showLoading(true);
        }

        repository.loadCategories(new CategoryDataSource.CategoryListCallback() {
            @Override
            public void onCategoriesLoaded(List<Category> categories) {
                // Cleared before the active check, like in onError, so a late result still allows
                // the next connectivity-triggered reload.
                loading = false;
                if (!view.isActive()) {
                    // Fragment is not inflated.
                    return;
                }
                if (showLoading) {
                    view.showLoading(false);
                }
                showCategories(categories);
            }

            @Override
            public void onError(Exception exc) {
                // loading is reset when a load finishes, whether or not the view is active.
                loading = false;
                if (!view.isActive()) {
                    // Fragment is not inflated.
                    return;
                }
                if (showLoading) {
                    view.showLoading(false);
                }

                view.showNoInternet();
            }
        });
    }

    @Override
    public void selectCategory(Category category) {
        Log.d(TAG, "openCategory() { category = " + category.getName() + " }");

        // Only the category id is passed on, not the object.
        this.navigator.onCategorySelected(category.getId());
    }

    @Override
    public void searchCategory(String url) {
        Log.d(TAG, "openVideo() { url = " + url + " }");

        this.navigator.onCategoryError(url);
    }

    /**
     * Called by the EventBus when the connectivity state changes.
     *
     * @param event ConnectivityEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFlyConnectivityEvent(FlyConnectivityEvent event) {
        Log.d(TAG, "ConnectivityEvent received: " + event.getType().name());

        // Events that arrive while the fragment is not inflated are dropped, not queued, so no
        // reload happens for them later.
        if (!view.isActive()) {
            // Fragment is not inflated.
            return;
        }
        Network network = FlyConnectionUtils.getActiveNetwork();
        switch (event.getType()) {
            case INTERNET_UNAVAILABLE_STATUS:
                // The event is checked against the current active network, so an unavailable event
                // is ignored if a network is active by the time it is handled.
                if (network == null) {
                    loading = false;
                    view.showNoInternet();
                }
                break;
            case INTERNET_AVAILABLE_STATUS:
                // With loading already true, for example two available events in a row before the
                // first load returns, the second event does nothing.
                if ((network != null) && !loading) {
                    loading = true;

                    // Forces a cache invalidation and a spinner, as on the first start.
                    setLoadingState(true, true);
                }
                break;
        }
    }

    private void showCategories(List<Category> categories) {
        // An empty list is shown as the no-internet state, the same view an error produces.
        if (categories.isEmpty()) {
            // Show a error state
            view.showNoInternet();
        } else {
            view.showCategories(categories);
        }
    }
}
