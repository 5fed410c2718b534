/*
 * Keeps the user session on the device: saveUser and clearCache forward to the UserSessionStore
 * given at construction.
 */
package com.syvolin.fly360.data.session;

import com.syvolin.fly360.UserSessionStore;
import com.syvolin.fly360.data.User;
import com.syvolin.fly360.data.source.UserDataSource;
import com.syvolin.fly360.utils.Preconditions;

public class UserSessionRepository implements UserDataSource {

    private static UserSessionRepository instance;
    private UserSessionStore api;

    public UserSessionRepository(UserSessionStore api) {
        // The store passed in is kept as returned by Preconditions.requireNonNull, and every save
        // and clear goes through it.
        this.api = Preconditions.requireNonNull(api);
    }

    /**
     * Creates the shared instance on the first call. Later calls return that instance and ignore
     * their api argument.
     */
    public static UserSessionRepository getInstance(UserSessionStore api) {
        if (instance == null) {
            instance = new UserSessionRepository(api);
        }
        return instance;
    }

    @Override
    public void login(User user, UserCallback callback) {

    }

    @Override
    public void fetchProfile(User user, UserCallback callback) {

    }

    @Override
    public void getUserById(String s, UserCallback callback) {

    }

    @Override
    public void updateUser(User user, UserCallback callback) {

    }

    @Override
    public void saveUser(User user) {
        // Persisting is delegated entirely to the store.
        api.saveUser(user);
    }

    @Override
    public void clearCache() {
        // Clearing the session is delegated to the store's clear.
        api.clear();
    }
}
