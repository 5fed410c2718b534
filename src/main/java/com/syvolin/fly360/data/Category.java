/*
 * Groups a list of NetMedia videos under an id and a title, read from the JSON keys uuid and
 * title. The object is passed through Parcel by writing the two strings followed by a typed list
 * of videos, and it is rebuilt with NetMedia.CREATOR, so each video follows its own Parcel order
 * inside that list.
 */
package com.syvolin.fly360.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A category is a grouping of videos in the video library.
 */
public class Category implements Parcelable {
    @SerializedName("uuid")
    private final String id;

    @SerializedName("title")
    private final String name;

    /**
     * The list given to the constructor is stored as is, and getVideos returns that same
     * reference, so every holder shares one list.
     */
    private List<NetMedia> videos;

    public Category(String id, String name, List<NetMedia> videos) {
        super();
        this.id = id;
        this.name = name;
        this.videos = videos;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<NetMedia> getVideos() {
        return videos;
    }

    @Override
    public String toString() {
        return "Category{" +
                "name='" + name + '\'' +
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
        dest.writeString(name);
        // writeTypedList writes the list size and then each element's fields without class names.
        // A null list is written as a size of -1 and comes back as null from createTypedArrayList.
        dest.writeTypedList(videos);
    }

    public static final Parcelable.Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    protected Category(Parcel source) {
        id = source.readString();
        name = source.readString();
        // This reads in the order writeToParcel wrote, and it must use NetMedia.CREATOR because a
        // typed list carries no class names.
        videos = source.createTypedArrayList(NetMedia.CREATOR);
    }
}
