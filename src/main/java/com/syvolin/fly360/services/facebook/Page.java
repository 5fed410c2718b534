/*
 * Holds one page entry from the Graph response: Gson fills the three fields through their
 * SerializedName keys, and Parcelable lets the pages travel to clients inside a Bundle.
 */
package com.syvolin.fly360.services.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Page implements Parcelable {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    public Page() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three strings are written in a fixed order that the private Parcel constructor reads
        // back the same way.
        dest.writeString(this.accessToken);
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    /**
     * Must read in the same order writeToParcel writes. Swapping two lines would silently put an
     * id into name.
     */
    private Page(Parcel in) {
        this.accessToken = in.readString();
        this.id = in.readString();
        this.name = in.readString();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Page{" +
                "accessToken='" + accessToken + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * Android looks up this static field to rebuild Page objects and arrays from a parcel.
     */
    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel source) {
            return new Page(source);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
