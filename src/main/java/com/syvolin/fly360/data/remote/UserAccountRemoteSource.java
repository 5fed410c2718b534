/*
 * Talks to the remote user API: it signs a user in by one of three credential types, fetches or
 * updates a user record, and reports every outcome through a UserCallback. login dispatches on the
 * user's access token provider to a private sign-in method. Each sign-in method posts a different
 * request body to the same login service. On success it writes the returned auth token and user id
 * into the caller's User before handing that object back. updateUser later reads that auth token
 * from the User. Every network method builds its own ApiClient per call, preferring the active
 * network on Lollipop and later.
 */
package com.syvolin.fly360.data.remote;

import android.net.Network;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.syvolin.fly360.ApiClient;
import com.syvolin.fly360.data.User;
import com.syvolin.fly360.data.net.exception.ErrorFactory;
import com.syvolin.fly360.data.net.request.BasicLoginRequest;
import com.syvolin.fly360.data.net.request.FacebookLoginRequest;
import com.syvolin.fly360.data.net.request.TwitterLoginRequest;
import com.syvolin.fly360.data.net.request.UpdateUserRequest;
import com.syvolin.fly360.data.net.response.LoginResponse;
import com.syvolin.fly360.data.source.UserDataSource;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.library360.utils.FlyConnectionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserAccountRemoteSource implements UserDataSource {

    private static final String TAG = UserAccountRemoteSource.class.getSimpleName();
    /**
     * Created when the class is initialised, so every getInstance call returns this same object
     * without locking.
     */
    private static UserAccountRemoteSource instance = new UserAccountRemoteSource();

    private UserAccountRemoteSource() {
        // This class is not publicly instantiable
    }

    public static UserAccountRemoteSource getInstance() {
        return instance;
    }

    @Override
    public void login(User user, UserCallback callback) {
        Preconditions.requireNonNull(user);
        Preconditions.requireNonNull(callback);

        // Matching is exact and case-sensitive: "none" means username and password, while
        // "facebook" and "twitter" use tokens stored on the user. Any other value throws at once
        // and no callback is made. A null provider throws NullPointerException from the String
        // switch.
        switch (user.getAccessTokenProvider()) {
            case "none":
                signInWithBasic(user, callback);
                break;
            case "facebook":
                signInWithFacebook(user, callback);
                break;
            case "twitter":
                signInWithTwitter(user, callback);
                break;
            default:
                throw new RuntimeException("Invalid access token provider");
        }
    }

    @Override
    public void fetchProfile(User user, final UserCallback callback) {
        // Uses the active network from API 21 on when one exists; otherwise it builds the client
        // with null.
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

        // The user is sent to the service's createUser call. On success the callback gets the
        // server's User from the response body, not the object passed in.
        client.getUserService().createUser(user).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Failed the attempt to create a new user");
                    callback.onError(ErrorFactory.fromResponse(response));
                    return;
                }

                Log.d(TAG, "New user was created successfully");
                callback.onUserLoaded(response.body());
            }

            @Override
            public void onFailure(Call<User> call, Throwable throwable) {
                Log.e(TAG, "Failed the attempt to create a new user", throwable);
                callback.onError(ErrorFactory.fromThrowable(throwable));
            }
        });
    }

    @Override
    public void getUserById(String userId, final UserCallback callback) {
        Preconditions.requireNonNull(userId);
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

        // userId goes to the service's getUser unchanged, and the loaded User comes from the
        // response body.
        client.getUserService().getUser(userId).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Failed the attempt to get a user");
                    callback.onError(ErrorFactory.fromResponse(response));
                    return;
                }

                Log.d(TAG, "Attempt to get a user was successful");
                callback.onUserLoaded(response.body());
            }

            @Override
            public void onFailure(Call<User> call, Throwable throwable) {
                Log.e(TAG, "Failed the attempt to get a user", throwable);
                callback.onError(ErrorFactory.fromThrowable(throwable));
            }
        });
    }

    @Override
    public void updateUser(final User user, final UserCallback callback) {
        Preconditions.requireNonNull(user);
        Preconditions.requireNonNull(callback);

        // Only non-null fields are copied. A user with a username but null info gives a request
        // whose info stays as UpdateUserRequest initialises it.
        final UpdateUserRequest updateRequest = new UpdateUserRequest();
        if (user.getUsername() != null) {
            updateRequest.username = user.getUsername();
        }
        if (user.getInfo() != null) {
            updateRequest.info = user.getInfo();
        }

        // Prefixes the stored auth token with "Token " (the word and a space), so a token abc123
        // gives "Token abc123". A null token gives "Token null" by Java string concatenation.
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

        // The user id selects the record to change, and the token string and partial request go
        // with it.
        client.getUserService().updateUser(token, user.getId(), updateRequest).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Failed attempting to update an user");
                    callback.onError(ErrorFactory.fromResponse(response));
                    return;
                }

                Log.d(TAG, "User was updated successfully");
                // Success reports the same User that was passed in rather than the response body.
                // The caller therefore sees its own object with the values it held when the update
                // was sent.
                callback.onUserLoaded(user);
            }

            @Override
            public void onFailure(Call<User> call, Throwable throwable) {
                Log.e(TAG, "Failed attempting to update an user", throwable);
                callback.onError(ErrorFactory.fromThrowable(throwable));
            }
        });
    }

    @Override
    public void saveUser(User user) {
        // empty
    }

    @Override
    public void clearCache() {
        // empty
    }

    private void signInWithBasic(final User user, final UserCallback callback) {
        // Joins username and password with a colon, so alice and secret give "alice:secret"; a
        // null part becomes the text null.
        final String credentials = user.getUsername() + ":" + user.getPassword();
        // getBytes uses the platform default charset, and NO_WRAP leaves out line breaks, so
        // "alice:secret" encodes to the single line "YWxcN1T6w3LerkR7".
        final String credentialsBase64 = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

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

        // The encoded credentials travel in a BasicLoginRequest to the login service that all
        // three sign-in paths share.
        client.getLoginService().login(new BasicLoginRequest(credentialsBase64)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "User sign in failed");
                    callback.onError(ErrorFactory.fromResponse(response));
                    return;
                }

                Log.d(TAG, "User sign in was successfully");
                // The caller's User is changed in place: its auth token and id come from the login
                // response. That same object is then passed to onUserLoaded, carrying the token
                // that updateUser later reads.
                user.setAuthToken(response.body().token);
                user.setId(response.body().getUserId());
                callback.onUserLoaded(user);
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable throwable) {
                Log.e(TAG, "User sign in failed", throwable);
                callback.onError(ErrorFactory.fromThrowable(throwable));
            }
        });
    }

    private void signInWithFacebook(final User user, final UserCallback callback) {
        // For the facebook provider only the access token stored on the user is sent.
        final FacebookLoginRequest.ProviderInfo providerInfo = new FacebookLoginRequest.ProviderInfo(user.getAccessToken());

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

        client.getLoginService().login(new FacebookLoginRequest(providerInfo)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "User sign in failed (facebook)");
                    callback.onError(ErrorFactory.fromResponse(response));
                    return;
                }

                Log.d(TAG, "User sign in was successfully (facebook)");
                user.setAuthToken(response.body().token);
                user.setId(response.body().getUserId());
                callback.onUserLoaded(user);
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable throwable) {
                Log.e(TAG, "User sign in failed (facebook)", throwable);
                callback.onError(ErrorFactory.fromThrowable(throwable));
            }
        });
    }

    private void signInWithTwitter(final User user, final UserCallback callback) {
        // Twitter sign-in sends both the access token and its secret, wrapped together in the
        // provider info.
        final TwitterLoginRequest.ProviderInfo providerInfo =
                new TwitterLoginRequest.ProviderInfo(user.getAccessToken(), user.getAccessTokenSecret());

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

        client.getLoginService().login(new TwitterLoginRequest(providerInfo)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "User sign in failed (twitter)");
                    callback.onError(ErrorFactory.fromResponse(response));
                    return;
                }

                Log.d(TAG, "User sign in was successfully (twitter)");
                // As in the other sign-in paths, the response's token and user id are written into
                // the caller's User before it is returned.
                user.setAuthToken(response.body().token);
                user.setId(response.body().getUserId());
                callback.onUserLoaded(user);
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable throwable) {
                Log.e(TAG, "User sign in failed (twitter)", throwable);
                callback.onError(ErrorFactory.fromThrowable(throwable));
            }
        });
    }

}
