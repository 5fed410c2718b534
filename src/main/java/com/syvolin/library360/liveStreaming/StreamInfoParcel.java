/*
 * Holds the settings for one stream (resolution, bitrate, text fields, privacy, direction,
 * projection, endpoints and source details) so they can be put in a Bundle and sent to the
 * streaming service. The two public constructors fill different subsets of fields and leave the
 * rest at their defaults or null. Every field is written and read back in one fixed order,
 * including priority and the three source fields that no constructor sets.
 */
package com.syvolin.library360.liveStreaming;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamInfoParcel implements Parcelable
{
	/**
	 * Bundle.getParcelable uses this to rebuild instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<StreamInfoParcel> CREATOR = new Parcelable.Creator<StreamInfoParcel>()
	{
		@Override
		public StreamInfoParcel createFromParcel(Parcel pc) 
	    { 
			return new StreamInfoParcel(pc); 
	    }
		@Override
		public StreamInfoParcel[] newArray(int size) 
	    { 
			return new StreamInfoParcel[size]; 
	    } 
	};	
	
	/*
	 * Stream sizes per resolution (see StreamerService.computeStreamWidth):
	 * 240p: 360° -- 480x240     //   standard 16:9 -- 426x240
	 * 360p: 360° -- 720x360     //   standard 16:9 -- 640x360
	 * 480p: 360° -- 960x480     //   standard 16:9 -- 854x480
	 * 720p: 360° -- 1440x720    //   standard 16:9 -- 1280x720
	 * 1080p: 360° -- 2160x1080  //   standard 16:9 -- 1920x1080
	 * 1440p: 360° -- 2880x1440  //   standard 16:9 -- 2560x1440
	 * 
	 */
	
	private int resolution = 1440;
	
	private int bitrate = 1;	//bitrate used for the RTMP stream
	private String title = null;
	private String description = null;
	/**
	 * The defaults for privacy, direction and projection are replaced by whatever each constructor
	 * receives, including null.
	 */
	private String privacy = "unlisted";
	private String direction = "UP";
	private String projection = "360";
	private String url = null;
	private String id = null;
	private String backupUrl, thumbnailUrl;
	int priority = 0;
	
	private String sourceId;
	private String sourceName;
	private String sourceType;
	
	/**
	 * Sets the endpoint url and id for a stream that already exists; title, description, backupUrl
	 * and thumbnailUrl stay null.
	 */
	public StreamInfoParcel(int res, int bitrate, String privacy, String direction, String projection, String url, String id, int qualityPosition)
	{
		this.resolution = res;
		this.bitrate = bitrate;
		this.privacy = privacy;
		this.direction = direction;
		this.projection = projection;
		this.url = url;
		this.id = id;
	}
	/**
	 * Used before an endpoint exists: url and id stay null, while priUrl and priThumb are kept as
	 * backupUrl and thumbnailUrl.
	 */
	public StreamInfoParcel(int res, int bitrate, String title, String desc, String privacy, String direction, String proj, String priUrl, String priThumb)
	{
		this.resolution = res;
		this.bitrate = bitrate;
		this.title = title;
		this.description = desc;
		this.privacy = privacy;
		this.direction = direction;
		this.projection = proj;
		this.backupUrl = priUrl;
		this.thumbnailUrl = priThumb;
	}
	
	
	/**
	 * Reads two ints, nine strings, one int and three strings, mirroring writeToParcel; reordering
	 * either side would shift every later field.
	 */
	private StreamInfoParcel(Parcel pc) 
	{
		resolution = pc.readInt();
		bitrate = pc.readInt();
		title = pc.readString();
		description = pc.readString();
		privacy = pc.readString();
		direction = pc.readString();
		projection = pc.readString();
		url = pc.readString();
		id = pc.readString();
		backupUrl = pc.readString();
		thumbnailUrl = pc.readString();
		priority = pc.readInt();
		sourceId = pc.readString();
		sourceName = pc.readString();
		sourceType = pc.readString();
		
		android.util.Log.d("StreamInfoParcel", "Create stream info from parcel. resolution: " + resolution + " bitrate: " + bitrate + 
				" privacy: " + privacy + " projection: " + projection + " url: " + url + " id: " + id);
	}	
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public String getPrivacy()
	{
		return privacy;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getDirection()
	{
		return direction;
	}
	
	public String getProjection()
	{
		return projection;
	}
	
	public int getResolution()
	{
		return resolution;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getUrl()
	{
		return url;
	}
	public String getBackupUrl() {
		return backupUrl;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	@Override
	public int describeContents() 
	{
		 return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(resolution);
		dest.writeInt(bitrate);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(privacy);
		dest.writeString(direction);
		dest.writeString(projection);
		dest.writeString(url);
		dest.writeString(id);
		dest.writeString(backupUrl);
		dest.writeString(thumbnailUrl);
		// priority has no getter but is still carried, so a round trip keeps it.
		dest.writeInt(priority);
		dest.writeString(sourceId);
		dest.writeString(sourceName);
		dest.writeString(sourceType);
	};
	
}
