/*
 * Declares the user operations that report results through UserCallback: login, profile fetch,
 * lookup by id, and update. It also declares saveUser and clearCache, which take no callback and
 * return nothing; UserRepository calls these two on its local source.
 */
package com.syvolin.fly360.data.source;

import com.syvolin.fly360.data.User;

/**
 * The data source that has access to an user's data.
 */
public interface UserDataSource {
    interface UserCallback {
        void onUserLoaded(User user);
        void onError(Exception exception);
    }

    void login(User user, UserCallback callback);
    void fetchProfile(User user, UserCallback callback);
    void getUserById(String id, UserCallback callback);
    void updateUser(User user, UserCallback callback);
    void saveUser(User user);
    void clearCache();
}
