/*
 * Carries an upload request's settings from UploadRequest to UploadService inside an Intent extra,
 * where UploadTask.configure copies them into a task.
 */
package com.syvolin.fly360.services.upload;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadTaskParameters implements Parcelable {

    /**
     * The request's UUID, set by the Builder and used by the service as the key for the task and
     * its state events.
     */
    private String id;

    private String videoName;

    private String description;

    private String filePath;

    private String thumbFilePath;

    /**
     * An attempt limit that UploadTask reports through getMaxAttempts. Its default of 3 comes from
     * the Builder.
     */
    private int maxRetries;

    private boolean resumable;

    public UploadTaskParameters(){
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings may be null, such as a missing description, because Parcel.writeString accepts null.
     * The boolean goes out as a single byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.videoName);
        dest.writeString(this.description);
        dest.writeString(this.filePath);
        dest.writeString(this.thumbFilePath);
        dest.writeInt(this.maxRetries);
        dest.writeByte(this.resumable ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any nonzero byte reads back as
     * true.
     */
    private UploadTaskParameters(Parcel in) {
        this.id = in.readString();
        this.videoName = in.readString();
        this.description = in.readString();
        this.filePath = in.readString();
        this.thumbFilePath = in.readString();
        this.maxRetries = in.readInt();
        this.resumable = in.readByte() != 0;
    }

    /**
     * Used by Intent.getParcelableExtra in UploadService to rebuild the parameters. Without it the
     * extra cannot be unparcelled.
     */
    public static final Parcelable.Creator<UploadTaskParameters> CREATOR = new Parcelable.Creator<UploadTaskParameters>() {
        @Override
        public UploadTaskParameters createFromParcel(Parcel source) {
            return new UploadTaskParameters(source);
        }

        @Override
        public UploadTaskParameters[] newArray(int size) {
            return new UploadTaskParameters[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbFilePath() {
        return thumbFilePath;
    }

    public void setThumbFilePath(String thumbFilePath) {
        this.thumbFilePath = thumbFilePath;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public boolean isResumable() {
        return resumable;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }
}
