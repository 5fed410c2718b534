/*
 * Declares how to list, load, update and delete a user's media, with results reported through one
 * of three callbacks: a whole list, a single item, or a bare deletion notice. Each callback also
 * has onError. UserMediaRepository implements this interface and also holds another implementation
 * as the remote source it wraps.
 */
package com.syvolin.fly360.data.source;

import com.syvolin.fly360.data.User;
import com.syvolin.fly360.data.UserMedia;

import java.util.List;

/**
 * The data source that provides access to media (or a video) that belongs to an user.
 */
public interface UserMediaDataSource {

    interface UserMediaListCallback {
        void onMediaListLoaded(List<UserMedia> mediaList);
        void onError(Exception exception);
    }

    interface UserMediaCallback {
        void onMediaLoaded(UserMedia media);
        void onError(Exception exception);
    }

    interface UserMediaDeleteCallback {
        void onDeleted();
        void onError(Exception exception);
    }

    void loadMediaList(User user, UserMediaListCallback callback);

    void loadMedia(String id, UserMediaCallback callback);

    /**
     * The callback receives the media as the source returns it, and that returned object, not the
     * argument, is what the repository caches.
     */
    void updateMedia(UserMedia media, User user, UserMediaCallback callback);

    void deleteMedia(String id, User user, UserMediaDeleteCallback callback);
}
