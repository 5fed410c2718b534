/*
 * Carries an event's url, id, name, category and description between processes as a Parcelable.
 * The Parcel constructor reads fields back in exactly the order writeToParcel writes them, so both
 * must change together.
 */
package com.syvolin.library360.liveStreaming;

import android.os.Parcel;
import android.os.Parcelable;

public class EventDataParcel implements Parcelable
{
	public static final Parcelable.Creator<EventDataParcel> CREATOR = new Parcelable.Creator<EventDataParcel>()
	{
		@Override
		public EventDataParcel createFromParcel(Parcel pc) 
	    { 
			return new EventDataParcel(pc); 
	    }
		@Override
		public EventDataParcel[] newArray(int size) 
	    { 
			return new EventDataParcel[size]; 
	    } 
	};
	
	String url;
	String id;
	String name;
	String description;
	String category;
	/**
	 * Static, so one value is shared by every instance: the three-argument constructor resets it
	 * to 0 and each unparcel overwrites it.
	 */
	static int invert = 0;
	
	public EventDataParcel(String url, String id, String name) 
	{
		this.url = url;
		this.id = id;
		this.name = name;
		invert = 0;
	}	
	
	public EventDataParcel(Parcel pc) 
	{
		url = pc.readString();
		id = pc.readString();
		name = pc.readString();
		category = pc.readString();
		description = pc.readString();
		// Travels as decimal text, e.g. 1 is written as "1" and parsed back here with
		// Integer.valueOf.
		invert = Integer.valueOf(pc.readString());
		
		android.util.Log.d("EventDataParcel", "Create event from parcel. Id: " + id + " url: " + url + " invert: " + invert);
	}	
	
	public String getId()
	{
		return id;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	@Override
	public int describeContents() 
	{
		 return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(url);
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(category);
		dest.writeString(description);
		dest.writeString("" + invert);
	}
}
