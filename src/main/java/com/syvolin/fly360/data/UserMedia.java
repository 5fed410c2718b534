/*
 * Describes a video that belongs to the user. Besides the fields of a network video, it carries a
 * raw creation string, an integer upload state, and two Asset lists. Title and description are its
 * only settable fields, so a caller can change them on an existing object before passing it to an
 * update call. The Parcel form is eight fields in a fixed order, and both Asset lists are rebuilt
 * with Asset.CREATOR.
 */
package com.syvolin.fly360.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Contains data related to a video that belongs to an user.
 */
public class UserMedia implements Parcelable {
    @SerializedName("uuid")
    private String id;
    private String title;

    @SerializedName("formatted_duration")
    private String duration;

    /**
     * The created value is kept as the raw string from JSON and is never parsed.
     */
    @SerializedName("created")
    private String createdAt;

    @SerializedName("description")
    private String description;

    /**
     * The upload state is stored as the raw integer, and this class gives none of its values a
     * meaning.
     */
    @SerializedName("upload_state")
    private int uploadState;

    private List<Asset> assets;
    private List<Asset> thumbnails;

    public UserMedia(String id,
                     String title,
                     String duration,
                     String createdAt,
                     String description,
                     int uploadState,
                     List<Asset> assets,
                     List<Asset> thumbnails) {
        super();
        this.id = id;
        this.title = title;
        this.duration = duration;
        this.createdAt = createdAt;
        this.description = description;
        this.uploadState = uploadState;
        this.assets = assets;
        this.thumbnails = thumbnails;
    }

    @Override
    public String toString() {
        return "UserMedia{" +
                "title='" + title + '\'' +
                ", duration='" + duration + '\'' +
                ", createdAt='" + createdAt + '\'' +
                '}';
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title and description setters change this object in place. Any holder of the same
     * reference, such as a repository cache, sees the change at once.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getUploadState() {
        return uploadState;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public List<Asset> getThumbnails() {
        return thumbnails;
    }

    // ---------------------------------------------------------------------------------
    // Parcelable functionality implementation
    // ---------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(duration);
        dest.writeString(createdAt);
        dest.writeString(description);
        // The integer sits between the strings and the lists. The Parcel constructor must read it
        // at exactly this point, or every value after it would be misread.
        dest.writeInt(uploadState);
        dest.writeTypedList(assets);
        dest.writeTypedList(thumbnails);
    }

    public static final Parcelable.Creator<UserMedia> CREATOR = new Creator<UserMedia>() {
        @Override
        public UserMedia createFromParcel(Parcel source) {
            return new UserMedia(source);
        }

        @Override
        public UserMedia[] newArray(int size) {
            return new UserMedia[size];
        }
    };

    private UserMedia(Parcel source) {
        id = source.readString();
        title = source.readString();
        duration = source.readString();
        createdAt = source.readString();
        description = source.readString();
        uploadState = source.readInt();
        // createTypedArrayList returns null for a list that was null when written. So, unlike
        // NetMedia, assets and thumbnails can still be null after unparceling.
        assets = source.createTypedArrayList(Asset.CREATOR);
        thumbnails = source.createTypedArrayList(Asset.CREATOR);
    }
}
