/*
 * Describes a video from the network library: its id, title, formatted duration, description,
 * owner, and two Asset lists holding the media files and the thumbnails. Gson fills it from JSON,
 * and Parcel carries it between components. Unlike Category and UserMedia, it writes the Owner
 * with writeParcelable and the Asset lists with writeList, and both of these store a class name
 * per value. Reading them back therefore needs class loaders rather than a CREATOR.
 */
package com.syvolin.fly360.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Synonymous to a video.
 */
public class NetMedia implements Parcelable {
    @SerializedName("uuid")
    private String id;

    private String title;

    /**
     * The duration arrives already formatted as a string and is never parsed into a number here.
     */
    @SerializedName("formatted_duration")
    private String duration;

    @SerializedName("description")
    private String description;
    /**
     * owner, assets and thumbnails have no annotation, so Gson matches them to JSON keys spelled
     * exactly like the field names.
     */
    private Owner owner;
    private List<Asset> assets;
    private List<Asset> thumbnails;

    public NetMedia(String id, String title, String duration, String description, Owner owner,
                    List<Asset> assets, List<Asset> thumbnails) {

        super();
        this.id = id;
        this.title = title;
        this.duration = duration;
        this.description = description;
        this.owner = owner;
        this.assets = assets;
        this.thumbnails = thumbnails;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    public String getDescription() {
        return description;
    }

    public Owner getOwner() {
        return owner;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public List<Asset> getThumbnails() {
        return thumbnails;
    }

    @Override
    public String toString() {
        return "NetMedia{" +
                "title='" + title + '\'' +
                ", duration='" + duration + '\'' +
                '}';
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
        dest.writeString(description);
        // writeParcelable stores the Owner's class name followed by its data. readParcelable then
        // needs a class loader that can find Owner, and a null owner round-trips as null.
        dest.writeParcelable(owner, flags);
        // writeList tags each element with its type, so each Asset is written together with its
        // class name. This makes the output larger than writeTypedList would.
        dest.writeList(assets);
        dest.writeList(thumbnails);
    }

    public static final Parcelable.Creator<NetMedia> CREATOR = new Creator<NetMedia>() {
        @Override
        public NetMedia createFromParcel(Parcel source) {
            return new NetMedia(source);
        }

        @Override
        public NetMedia[] newArray(int size) {
            return new NetMedia[size];
        }
    };

    private NetMedia(Parcel source) {
        id = source.readString();
        title = source.readString();
        duration = source.readString();
        description = source.readString();
        owner = source.readParcelable(Owner.class.getClassLoader());
        // readList appends into a list that already exists, so a new empty list is created first.
        // As a result, assets and thumbnails are never null after unparceling, even when they were
        // null before.
        assets = new ArrayList<>();
        source.readList(assets, Asset.class.getClassLoader());
        thumbnails = new ArrayList<>();
        source.readList(thumbnails, Asset.class.getClassLoader());
    }
}
