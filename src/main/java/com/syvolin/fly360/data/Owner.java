/*
 * Holds a single name and carries it between components as a Parcelable, writing and reading just
 * that one string.
 */
package com.syvolin.fly360.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The owner of a shared video, as the cloud service sends it inside a NetMedia ("owner": {"name"}).
 */
public class Owner implements Parcelable {
    private String name;

    public Owner(String name) {
        super();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Owner{" +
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
        // The only value written, so the Parcel constructor below reads exactly one string; any
        // new field must be written and read in the same order.
        dest.writeString(name);
    }

    public static final Parcelable.Creator<Owner> CREATOR = new Creator<Owner>() {
        @Override
        public Owner createFromParcel(Parcel source) {
            // Goes through the private constructor, the only way code outside this class can
            // rebuild an Owner from a Parcel.
            return new Owner(source);
        }

        @Override
        public Owner[] newArray(int size) {
            return new Owner[size];
        }
    };

    private Owner(Parcel source) {
        name = source.readString();
    }
}
