/*
 * Reads and edits a user's uploaded media on the remote API and returns results through callbacks
 * rather than return values. Listing, updating and deleting need the User, whose stored auth token
 * is sent as a "Token ..." string; loading a single item needs only its id. Each method checks its
 * arguments, builds a new ApiClient for the active network when API 21 or later provides one, and
 * enqueues an asynchronous Retrofit call. A non-2xx response or a transport failure goes to
 * onError through ErrorFactory, and any other result goes to the matching success callback.
 */
package com.syvolin.fly360.data.remote;

import android.net.Network;
import android.os.Build;
import android.util.Log;

import com.syvolin.fly360.ApiClient;
import com.syvolin.fly360.data.User;
import com.syvolin.fly360.data.UserMedia;
import com.syvolin.fly360.data.net.exception.ErrorFactory;
import com.syvolin.fly360.data.net.request.UpdateVideoRequest;
import com.syvolin.fly360.data.net.response.UserMediaListResponse;
import com.syvolin.fly360.data.source.UserMediaDataSource;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.library360.utils.FlyConnectionUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserMediaRemoteSource implements UserMediaDataSource {

    private static final String TAG = UserMediaRemoteSource.class.getSimpleName();
    /**
     * Created at class initialisation, so getInstance always returns this one object.
     */
    private static UserMediaRemoteSource instance = new UserMediaRemoteSource();

    private UserMediaRemoteSource() {
        // This class is not publicly instantiable
    }

    public static UserMediaRemoteSource getInstance() {
        return instance;
    }

    @Override
    public void loadMediaList(User user, final UserMediaListCallback callback) {
        Preconditions.requireNonNull(user);
        Preconditions.requireNonNull(callback);

        // A stored token abc123 becomes "Token abc123"; a null token would become "Token null".
        final String token = "Token " + user.getAuthToken();

        ApiClient client = null;
        // android.net.Network is available only from API 21. Older releases, or no active network,
        // fall through to a client built with null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Network network =  FlyConnectionUtils.getActiveNetwork();
            if (network != null) {
                client = new ApiClient(network);
            }
        }

        if (client == null) {
            client = new ApiClient(null);
        }

        // The list is requested by the user's id, and only the mediaList field of the wrapper
        // response reaches the callback.
        client.getUserMediaService().getVideos(token, user.getId()).enqueue(new Callback<UserMediaListResponse>() {
            @Override
            public void onResponse(Call<UserMediaListResponse> call, Response<UserMediaListResponse> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Failed the attempt to fetch the videos");
                    callback.onError(ErrorFactory.fromResponse(response));
                    return;
                }

                Log.d(TAG, "Videos were fetched successfully");
                callback.onMediaListLoaded(response.body().mediaList);
            }

            @Override
            public void onFailure(Call<UserMediaListResponse> call, Throwable throwable) {
                Log.e(TAG, "Failed the attempt to fetch the videos", throwable);
                callback.onError(ErrorFactory.fromThrowable(throwable));
            }
        });
    }

    @Override
    public void loadMedia(String mediaId, final UserMediaCallback callback) {
        Preconditions.requireNonNull(mediaId);
        Preconditions.requireNonNull(callback);

        ApiClient client = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Network network =  FlyConnectionUtils.getActiveNetwork();
            if (network != null) {
                client = new ApiClient(network);
            }
        }

        if (client == null) {
            client = new ApiClient(null);
        }

        // No token is built here; a single item is fetched by mediaId alone.
        client.getUserMediaService().getVideo(mediaId).enqueue(new Callback<UserMedia>() {
            @Override
            public void onResponse(Call<UserMedia> call, Response<UserMedia> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Failed attempting to fetch a video");
                    callback.onError(ErrorFactory.fromResponse(response));
                    return;
                }

                Log.d(TAG, "Video was fetched successfully");
                callback.onMediaLoaded(response.body());
            }

            @Override
            public void onFailure(Call<UserMedia> call, Throwable throwable) {
                Log.e(TAG, "Failed attempting to fetch a video", throwable);
                callback.onError(ErrorFactory.fromThrowable(throwable));
            }
        });
    }

    @Override
    public void updateMedia(UserMedia userMedia, User user, final UserMediaCallback callback) {
        Preconditions.requireNonNull(userMedia);
        Preconditions.requireNonNull(user);
        Preconditions.requireNonNull(callback);

        // A null title or description is not copied. Editing only the title sends a request whose
        // description stays as UpdateVideoRequest initialises it.
        final UpdateVideoRequest updateRequest = new UpdateVideoRequest();
        if (userMedia.getTitle() != null) {
            updateRequest.title = userMedia.getTitle();
        }
        if (userMedia.getDescription() != null) {
            updateRequest.description = userMedia.getDescription();
        }

        final String token = "Token " + user.getAuthToken();
        ApiClient client = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Network network =  FlyConnectionUtils.getActiveNetwork();
            if (network != null) {
                client = new ApiClient(network);
            }
        }

        if (client == null) {
            client = new ApiClient(null);
        }

        // The media id names the item to change. On success the callback receives the server's
        // UserMedia from the response body.
        client.getUserMediaService().updateVideo(token, userMedia.getId(), updateRequest).enqueue(new Callback<UserMedia>() {
            @Override
            public void onResponse(Call<UserMedia> call, Response<UserMedia> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Failed attempting to update a video");
                    callback.onError(ErrorFactory.fromResponse(response));
                    return;
                }

                Log.d(TAG, "Video was updated successfully");
                callback.onMediaLoaded(response.body());
            }

            @Override
            public void onFailure(Call<UserMedia> call, Throwable throwable) {
                Log.e(TAG, "Failed attempting to update a video", throwable);
                callback.onError(ErrorFactory.fromThrowable(throwable));
            }
        });
    }

    @Override
    public void deleteMedia(String mediaId, User user, final UserMediaDeleteCallback callback) {
        Preconditions.requireNonNull(mediaId);
        Preconditions.requireNonNull(user);
        Preconditions.requireNonNull(callback);

        // Same token format as the other calls: "Token " followed by the user's stored auth token.
        final String token = "Token " + user.getAuthToken();
        ApiClient client = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Network network =  FlyConnectionUtils.getActiveNetwork();
            if (network != null) {
                client = new ApiClient(network);
            }
        }

        if (client == null) {
            client = new ApiClient(null);
        }

        // The raw ResponseBody is ignored; any 2xx status counts as deleted and triggers
        // onDeleted, which carries no data.
        client.getUserMediaService().deleteVideo(token, mediaId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Failed attempting to delete a video");
                    callback.onError(ErrorFactory.fromResponse(response));
                    return;
                }

                Log.d(TAG, "Video was deleted successfully");
                callback.onDeleted();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                Log.e(TAG, "Failed attempting to delete a video", throwable);
                callback.onError(ErrorFactory.fromThrowable(throwable));
            }
        });
    }

}
