/*
 * Fetches video categories from the remote API and hands each result to the caller's callback
 * instead of returning it. Both load methods build a fresh ApiClient per call, bound to the active
 * network when the OS can provide one. Each then enqueues an asynchronous Retrofit request, and
 * the request ends in either a success callback or onError. A single eagerly created instance is
 * shared through getInstance, and the class keeps no state between calls.
 */
package com.syvolin.fly360.data.remote;

import android.net.Network;
import android.os.Build;
import android.util.Log;

import com.syvolin.fly360.ApiClient;
import com.syvolin.fly360.data.Category;
import com.syvolin.fly360.data.net.exception.ErrorFactory;
import com.syvolin.fly360.data.source.CategoryDataSource;
import com.syvolin.library360.utils.FlyConnectionUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * CategoryRemoteSource fetches categories details from a remote server.
 */
public class CategoryRemoteSource implements CategoryDataSource {

    private static final String TAG = CategoryRemoteSource.class.getSimpleName();
    /**
     * Created when the class is initialised, so getInstance needs no locking and every caller
     * receives this same object.
     */
    private static CategoryRemoteSource instance = new CategoryRemoteSource();

    private CategoryRemoteSource() {
        // This class is not publicly instantiable
    }

    public static CategoryRemoteSource getInstance() {
        return instance;
    }

    @Override
    public void loadCategories(final CategoryListCallback callback) {
        ApiClient client = null;
        // android.net.Network exists only from API 21 (Lollipop), so the active network is looked
        // up only there. On older releases, or when no network is active, client stays null and
        // the fallback below applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Network network = FlyConnectionUtils.getActiveNetwork();
            if (network != null) {
                client = new ApiClient(network);
            }
        }

        if (client == null) {
            // A null network argument builds a client with no specific network; this is reached
            // before Lollipop or when getActiveNetwork returned null.
            client = new ApiClient(null);
        }

        client.getMediaService().getVideos().enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                // isSuccessful is false for an HTTP status outside 200 to 299. For example, a 404
                // goes to onError through ErrorFactory.fromResponse, and the return keeps
                // onCategoriesLoaded from also firing.
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Failed attempting to fetch videos from the network");
                    callback.onError(ErrorFactory.fromResponse(response));
                    return;
                }

                Log.d(TAG, "Videos were fetched successfully");
                callback.onCategoriesLoaded(response.body());
            }

            @Override
            public void onFailure(Call<List<Category>> call, Throwable throwable) {
                Log.e(TAG, "Failed attempting to fetch videos from the network");
                callback.onError(ErrorFactory.fromThrowable(throwable));
            }
        });
    }

    @Override
    public void loadCategory(String categoryId, final CategoryCallback callback) {
        // Chooses the client exactly as loadCategories does.
        ApiClient client = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Network network = FlyConnectionUtils.getActiveNetwork();
            if (network != null) {
                client = new ApiClient(network);
            }
        }

        if (client == null) {
            client = new ApiClient(null);
        }

        // Only the endpoint differs: one category is fetched by categoryId, which is passed
        // through without any check.
        client.getMediaService().getVideo(categoryId).enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call, Response<Category> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Failed attempting to fetch videos for a specified category");
                    callback.onError(ErrorFactory.fromResponse(response));
                    return;
                }

                Log.d(TAG, "Videos were fetched successfully");
                callback.onCategoryLoaded(response.body());
            }

            @Override
            public void onFailure(Call<Category> call, Throwable throwable) {
                Log.e(TAG, "Failed attempting to fetch videos for a specified category");
                callback.onError(ErrorFactory.fromThrowable(throwable));
            }
        });
    }

}
