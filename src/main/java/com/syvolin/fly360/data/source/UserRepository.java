/*
 * Coordinates user operations between a remote source that does the network calls and a local
 * source that only receives clearCache and saveUser. Login takes two remote calls: the user
 * returned by login goes to syncUser, which fetches the profile by that user's id, copies four
 * fields onto it, replaces the local copy, and then calls back. updateUser also replaces the local
 * copy, while fetchProfile and getUserById pass results straight through. saveUser and clearCache
 * do nothing in this class.
 */
package com.syvolin.fly360.data.source;

import android.support.annotation.NonNull;
import android.util.Log;

import com.syvolin.fly360.data.User;
import com.syvolin.fly360.utils.Preconditions;

/**
 * The main entry point for accessing user data.
 */
public class UserRepository implements UserDataSource {
    private static UserRepository instance;
    private static final String tag = UserRepository.class.getSimpleName();

    // remote api
    private final UserDataSource remoteSource;

    // local source
    private final UserDataSource localSource;

    private UserRepository(@NonNull UserDataSource remote, @NonNull UserDataSource local) {
        super();
        remoteSource = Preconditions.requireNonNull(remote);
        localSource = Preconditions.requireNonNull(local);
    }

    /**
     * Both arguments are ignored once an instance exists, so the sources chosen on the first call
     * stay in use.
     */
    public static UserRepository getInstance(@NonNull UserDataSource remote,
                                             @NonNull UserDataSource local) {
        if (instance == null) {
            instance = new UserRepository(remote, local);
        }

        return instance;
    }

    @Override
    public void login(@NonNull User user, final @NonNull UserCallback callback) {
        Preconditions.requireNonNull(user);
        Preconditions.requireNonNull(callback);

        remoteSource.login(user, new UserCallback() {
            @Override
            public void onUserLoaded(User user) {
                Log.v(tag, "Access token was gotten successfully");
                Log.d(tag, "Attempt to get the user data");

                // The user passed on here is the one returned by login, not the argument, and
                // syncUser reads its getId. The login result must therefore carry an id.
                syncUser(user, callback);
            }

            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }
        });
    }

    @Override
    public void fetchProfile(@NonNull User user, final @NonNull UserCallback callback) {
        Preconditions.requireNonNull(user);
        Preconditions.requireNonNull(callback);

        // Unlike updateUser and login, the fetched profile is not written to the local source.
        remoteSource.fetchProfile(user, new UserCallback() {
            @Override
            public void onUserLoaded(User user) {
                callback.onUserLoaded(user);
            }

            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }
        });
    }

    @Override
    public void getUserById(@NonNull String userId, final @NonNull UserCallback callback) {
        Preconditions.requireNonNull(userId);
        Preconditions.requireNonNull(callback);

        remoteSource.getUserById(userId, new UserCallback() {
            @Override
            public void onUserLoaded(User user) {
                Log.d(tag, "User data loaded successfully");

                callback.onUserLoaded(user);
            }

            @Override
            public void onError(Exception exception) {
                Log.e(tag, "Failed the attempt to get user data", exception);
                callback.onError(exception);
            }
        });
    }

    @Override
    public void updateUser(@NonNull User user, final @NonNull UserCallback callback) {
        Preconditions.requireNonNull(user);
        Preconditions.requireNonNull(callback);

        remoteSource.updateUser(user, new UserCallback() {
            @Override
            public void onUserLoaded(User user) {
                Log.d(tag, "User was updated successfully");
                // The local copy is replaced before the caller is told, so the caller's callback
                // runs with the local source already holding the new user.
                replaceCachedUser(user);

                callback.onUserLoaded(user);
            }

            @Override
            public void onError(Exception exception) {
                Log.e(tag, "Failed attempting to update an user", exception);
                callback.onError(exception);
            }
        });
    }

    /**
     * saveUser and clearCache on the repository itself have no effect. Local writes happen only
     * through replaceCachedUser.
     */
    @Override
    public void saveUser(User user) { }

    @Override
    public void clearCache() { }

    private void syncUser(@NonNull final User user, final @NonNull UserCallback callback) {
        Preconditions.requireNonNull(user);
        Preconditions.requireNonNull(callback);

        // A failure in this second request reaches the same callback as a login failure, so the
        // caller gets a single onError either way.
        remoteSource.getUserById(user.getId(), new UserCallback() {
            @Override
            public void onUserLoaded(User u) {
                // Only username, email, info and avatar URL are copied from the fetched user. All
                // other fields keep the values from the login result, and that login object is
                // what gets cached and returned.
                user.setUsername(u.getUsername());
                user.setEmail(u.getEmail());
                user.setInfo(u.getInfo());
                user.setAvatarUrl(u.getAvatarUrl());

                replaceCachedUser(user);

                callback.onUserLoaded(user);
            }

            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }
        });
    }

    private void replaceCachedUser(@NonNull User u) {
        // The clear runs first and the save second, so the clear cannot wipe the user that has
        // just been saved.
        localSource.clearCache();
        localSource.saveUser(u);
    }
}
