// Stand-in for the Facebook SDK's ShareVideoContent (not served here): a video with title and
// description.
package com.facebook.share.model;

/**
 * The SDK class offers getters for title, description and video, and a preview photo setter; this
 * stub only stores the three fields.
 */
public final class ShareVideoContent extends ShareContent {

    private final String contentTitle;
    private final String contentDescription;
    private final ShareVideo video;

    private ShareVideoContent(Builder builder) {
        this.contentTitle = builder.contentTitle;
        this.contentDescription = builder.contentDescription;
        this.video = builder.video;
    }

    public static final class Builder {

        private String contentTitle;
        private String contentDescription;
        private ShareVideo video;

        public Builder setContentTitle(String title) {
            this.contentTitle = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            this.contentDescription = description;
            return this;
        }

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
