/*
 * Holds metadata for one photo or video recording and lets it pass between Android components as a
 * Parcelable. writeToParcel and the private parcel constructor must use exactly the same field
 * order: path, name, duration, creation time, location, rotation, tag, then the type ordinal.
 * thumbnailPath and selected are not written, so a copy rebuilt from a parcel has a null
 * thumbnailPath and selected set to true. Android uses CREATOR to rebuild instances and typed
 * arrays.
 */
package com.syvolin.fly360;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a media file
 */
public class FlyMedia implements Parcelable {
    public enum Type {
        Photo, Video
    }

    private String filePath = null;
    private String fileName = null;
    private double duration = 0;
    private Type mediaType;
    private String createdAt = null;
    private String location = null;
    private String thumbnailPath = null;
    private int rotation = 0;
    private String tag = null;
    private boolean selected = true;

    /**
     * A newly constructed item is a Video until setMediaType says otherwise.
     */
    public FlyMedia() {
        mediaType = Type.Video;
    }

    /**
     * Constructor to use when re-constructing object from a parcel
     */
    private FlyMedia(Parcel parcel) {
        filePath = parcel.readString();
        fileName = parcel.readString();
        duration = parcel.readDouble();
        createdAt = parcel.readString();
        location = parcel.readString();
        rotation = parcel.readInt();
        tag = parcel.readString();
        // The ordinal is read last because it is written last. With the two constants, 0 gives
        // Photo and 1 gives Video, while any other value such as 2 leaves mediaType null.
        int index = parcel.readInt();
        if (index >= 0 && index < Type.values().length) {
            mediaType = Type.values()[index];
        }
    }

    /**
     * Get media type
     */
    public Type getMediaType() {
        return mediaType;
    }

    public void setMediaType(Type mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Get file path to the thumbnail
     */
    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * Get file path to the recording.
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Get name of the recording file
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Get duration of the recording
     */
    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * Get timestamp at which recording was created
     */
    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(fileName);
        dest.writeDouble(duration);
        dest.writeString(createdAt);
        dest.writeString(location);
        dest.writeInt(rotation);
        dest.writeString(tag);
        // Photo is written as 0 and Video as 1, so reordering the Type constants changes how
        // existing parcels decode.
        dest.writeInt(mediaType.ordinal());
    }

    public static final Parcelable.Creator<FlyMedia> CREATOR = new Parcelable.Creator<FlyMedia>() {
        @Override
        public FlyMedia createFromParcel(Parcel source) {
            return new FlyMedia(source);
        }

        @Override
        public FlyMedia[] newArray(int size) {
            return new FlyMedia[size];
        }
    };
}
