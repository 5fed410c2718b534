/*
 * Gson model for recording settings: the profile plus boxed chapter duration and file-size limits,
 * which stay null until they are set or read from JSON.
 */
package com.syvolin.fly360.http.model;

import com.google.gson.annotations.SerializedName;

public class RecordingSettings {

    @SerializedName("profile")
    private FlyCameraProfile profile;

    @SerializedName("maxChapterDuration")
    private Integer maxChapterDuration;

    @SerializedName("maxChapterFileSize")
    private Integer maxChapterFileSize;

    public FlyCameraProfile getProfile() {
        return profile;
    }

    public void setProfile(FlyCameraProfile profile) {
        this.profile = profile;
    }

    public Integer getMaxChapterDuration() {
        return maxChapterDuration;
    }

    public void setMaxChapterDuration(int maxChapterDuration) {
        this.maxChapterDuration = maxChapterDuration;
    }

    /**
     * Has no matching getter here; the int is boxed into the Integer field.
     */
    public void setMaxChapterFileSize(int maxChapterFileSize){
        this.maxChapterFileSize = maxChapterFileSize;
    }
}
