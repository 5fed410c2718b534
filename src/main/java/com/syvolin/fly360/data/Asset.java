/*
 * Holds one media file record and lets it cross Android Parcel boundaries. Gson fills id and type
 * from the JSON keys uuid and media_type, and fills url and format from keys of the same name.
 * writeToParcel and the private Parcel constructor move the same four strings in the same fixed
 * order, so any change to one must be made to the other.
 */
package com.syvolin.fly360.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An asset is a media file.
 */
public class Asset implements Parcelable {
    @SerializedName("uuid")
    private String id;

    @SerializedName("media_type")
    private String type;

    private String url;
    private String format;

    public Asset(String id, String type, String url, String format) {
        super();
        this.id = id;
        this.type = type;
        this.url = url;
        this.format = format;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return "Asset{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", url='" + url + '\'' +
                ", format='" + format + '\'' +
                '}';
    }

    // ---------------------------------------------------------------------------------
    // Parcelable functionality implementation
    // ---------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        // Zero means the flattened form holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, type, url, format, and the Parcel constructor reads in that same order.
        // All four fields are strings, so swapping two lines here would not fail; it would
        // silently put values into the wrong fields.
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeString(format);
    }

    /**
     * Android's Parcel looks up this static CREATOR field by name to rebuild Asset objects.
     * createFromParcel hands the Parcel to the private constructor, and newArray only allocates an
     * empty array of the requested size.
     */
    public static final Parcelable.Creator<Asset> CREATOR = new Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel source) {
            return new Asset(source);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    private Asset(Parcel source) {
        id = source.readString();
        type = source.readString();
        url = source.readString();
        format = source.readString();
    }
}
