/*
 * Carries one download's media id, source URL and output file name, checked when built, and lets
 * Android pass it between components as a Parcelable through writeToParcel and CREATOR.
 */
package com.syvolin.fly360.services.download;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A single download request containing all the necessary data to perform a download action.
 */
public class DownloadRequest implements Parcelable {
    private String mediaId;
    private URL url;
    private String outputFilename;

    /**
     * Checks run in the order mediaId, url, outputFilename, so with several bad arguments only the
     * first is reported; a string with no protocol, such as "example", makes URL throw
     * MalformedURLException, which is rethrown as IllegalArgumentException.
     */
    public DownloadRequest(String mediaId, String url, String outputFilename) {
        super();
        if (mediaId == null) {
            throw new NullPointerException("mediaId cannot be null!");
        }
        this.mediaId = mediaId;
        if (url == null) {
            throw new NullPointerException("url cannot be null!");
        }
        try {
            this.url = new URL(url);
        } catch (MalformedURLException malformedURLException) {
            throw new IllegalArgumentException("url has to be a valid URL specification");
        }
        if (outputFilename == null) {
            throw new NullPointerException("outputFilename cannot be null!");
        }
        this.outputFilename = outputFilename;
    }

    @Override
    public int describeContents() {
        // Zero, as no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the read order in the private Parcel constructor, since a
        // Parcel is read back sequentially.
        parcel.writeString(mediaId);
        parcel.writeSerializable(url);
        parcel.writeString(outputFilename);
    }

    /**
     * Skips the null and URL checks of the public constructor and takes whatever values the parcel
     * holds.
     */
    private DownloadRequest(Parcel parcel) {
        mediaId = parcel.readString();
        url = (URL) parcel.readSerializable();
        outputFilename = parcel.readString();
    }

    public String getMediaId() {
        return mediaId;
    }

    public URL getUrl() {
        return url;
    }

    public String getOutputFilename() {
        return outputFilename;
    }

    @Override
    public String toString() {
        return "DownloadRequest{" +
                "mMediaId='" + mediaId + '\'' +
                ", mUrl=" + url +
                ", mOutputFilename=" + outputFilename +
                '}';
    }

    public static final Parcelable.Creator<DownloadRequest> CREATOR
            = new Parcelable.Creator<DownloadRequest>() {
        public DownloadRequest createFromParcel(Parcel in) {
            return new DownloadRequest(in);
        }

        public DownloadRequest[] newArray(int size) {
            return new DownloadRequest[size];
        }
    };
}
