/*
 * Holds a name string and a value string that can be written to and rebuilt from an Android
 * Parcel, which lets lists of them be put in Intents or Bundles. writeToParcel and the private
 * Parcel constructor must keep the same name-then-value order.
 */
package com.syvolin.fly360.http;

import android.os.Parcel;
import android.os.Parcelable;

public class FlyParcelableNameValuePair implements Parcelable
{
	String name;
	String value;

	public FlyParcelableNameValuePair(String n, String v)
	{
		name = n;
		value = v;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(value);
	}

	public static final Parcelable.Creator<FlyParcelableNameValuePair> CREATOR = new Parcelable.Creator<FlyParcelableNameValuePair>()
	{
		@Override
		public FlyParcelableNameValuePair createFromParcel(Parcel in)
		{
			return new FlyParcelableNameValuePair(in);
		}

		@Override
		public FlyParcelableNameValuePair[] newArray(int size) {
			return new FlyParcelableNameValuePair[size];
		}
	};

	private FlyParcelableNameValuePair (Parcel in)
	{
		name = in.readString();
		value = in.readString();
	}
}
