// Stand-in for the Facebook SDK's SharePhoto (not served here): an image file to share.
package com.facebook.share.model;

import android.net.Uri;

/**
 * The SDK class also has getters and bitmap and caption setters; this stub only stores the two
 * fields.
 */
public final class SharePhoto {

    private final Uri imageUrl;
    private final boolean userGenerated;

    private SharePhoto(Builder builder) {
        this.imageUrl = builder.imageUrl;
        this.userGenerated = builder.userGenerated;
    }

    public static final class Builder {

        private Uri imageUrl;
        private boolean userGenerated;

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            this.userGenerated = userGenerated;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
