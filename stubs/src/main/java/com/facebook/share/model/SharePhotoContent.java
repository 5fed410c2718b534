// Stand-in for the Facebook SDK's SharePhotoContent (not served here): the photos to share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK class offers getPhotos(); this stub keeps the list with no getter.
 */
public final class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> photos;

    private SharePhotoContent(Builder builder) {
        this.photos = new ArrayList<>(builder.photos);
    }

    public static final class Builder {

        private final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
