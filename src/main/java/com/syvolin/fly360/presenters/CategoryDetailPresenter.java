/*
 * Loads one category from the repository and shows its title and video list in the view, clearing
 * the view when the id is blank, the category is null or loading fails. The constructor hands
 * itself to the view through onResult, and loading starts only when onFinished is called. Media
 * taps are forwarded to the navigator, so setNavigator has to be called before downloadMedia or
 * previewMedia, or the navigator call throws NullPointerException.
 */
package com.syvolin.fly360.presenters;

import android.util.Log;

import com.syvolin.fly360.data.Asset;
import com.syvolin.fly360.data.Category;
import com.syvolin.fly360.data.NetMedia;
import com.syvolin.fly360.data.source.CategoryDataSource;
import com.syvolin.fly360.data.source.CategoryRepository;
import com.syvolin.fly360.fragments.NetMediaContract;
import com.syvolin.fly360.utils.Preconditions;

public class CategoryDetailPresenter implements NetMediaContract.NetMediaPresenter {

    private static final String TAG = CategoryDetailPresenter.class.getSimpleName();

    private final CategoryRepository repository;
    private final NetMediaContract.NetMediaView view;

    private String categoryId;
    private NetMediaContract.NetMediaListener navigator;

    public CategoryDetailPresenter(String categoryId, CategoryRepository repository, NetMediaContract.NetMediaView view) {
        this.categoryId = categoryId;
        this.repository = Preconditions.requireNonNull(repository);
        this.view = Preconditions.requireNonNull(view);

        this.view.onResult(this);
    }

    @Override
    public void onFinished() {
        Log.d(TAG, "start()");
        loadCategory();
    }

    private void loadCategory() {
        Log.d(TAG, "openCategory()");

        // A null, empty or all-whitespace id such as "  " never reaches the repository; the view
        // is cleared and no spinner is shown.
        if (null == categoryId || categoryId.trim().isEmpty()) {
            view.clearMedia();
            return;
        }

        view.showLoading(true);

        repository.loadCategory(categoryId, new CategoryDataSource.CategoryCallback() {
            @Override
            public void onCategoryLoaded(Category category) {
                // The callback can arrive after the view went away; then the spinner is left as is
                // and nothing is drawn.
                if (!view.isActive()) {
                    // Fragment is not inflated.
                    return;
                }

                view.showLoading(false);

                if (category == null) {
                    view.clearMedia();
                } else {
                    showCategory(category);
                }
            }

            @Override
            public void onError(Exception exc) {
                if (!view.isActive()) {
                    // Fragment is not inflated.
                    return;
                }
                view.showLoading(false);
                view.clearMedia();
            }
        });
    }

    private void showCategory(Category category) {
        view.showTitle(category.getName());
        view.showMediaList(category.getVideos());
    }

    public void setNavigator(NetMediaContract.NetMediaListener navigator) {
        this.navigator = Preconditions.requireNonNull(navigator);
    }

    @Override
    public void downloadMedia(NetMedia netMedia) {
        // Takes the URL of the first asset only; an empty asset list makes get(0) throw
        // IndexOutOfBoundsException, and the element must be an Asset for the cast to hold.
        String url = ((Asset) netMedia.getAssets().get(0)).getUrl();

        Log.d(TAG, "openVideo() { url = " + url + " }");
        // The navigator receives the URL here, not the media object, through onCategoryError.
        this.navigator.onCategoryError(url);
    }

    @Override
    public void previewMedia(NetMedia netMedia) {
        String url = ((Asset) netMedia.getAssets().get(0)).getUrl();

        Log.d(TAG, "shareVideo() { url = " + url + " }");
        // Unlike downloadMedia, the whole media object is passed on; the URL goes only into the
        // log line above.
        this.navigator.onMediaSelected(netMedia);
    }

    public String getCategoryId() {
        return categoryId;
    }
}
