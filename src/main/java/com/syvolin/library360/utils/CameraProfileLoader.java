package com.syvolin.library360.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.syvolin.library360.metadata.JsonProjectionParser;
import com.syvolin.library360.metadata.XmpMetadataParser;
import com.syvolin.library360.projection.ProjectionList;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Loads the projection settings (the camera profile) of a photo or video. They are read from the
 * XMP metadata the camera writes into the file; without them the projection is guessed from the
 * content's size and taken from the camera profiles the library ships in assets/camera_profiles.json.
 * Every table handed out is a fresh one, filled in by ProjectionList.
 */
public class CameraProfileLoader
{
	private static final String TAG = CameraProfileLoader.class.getSimpleName();

	/**
	 * The shipped profile list, read by JsonProjectionParser.
	 */
	private static final String PROFILES_ASSET = "camera_profiles.json";

	/**
	 * Position of the camera's own profile in the shipped list; it is the default profile.
	 */
	private static final int DEFAULT_PROFILE = 1;

	/**
	 * Relative tolerance used when comparing a content's aspect ratio to 2:1 and 1:1.
	 */
	private static final double ASPECT_TOLERANCE = 0.01;

	/**
	 * Returns the projection of the content at path: the one in its XMP metadata, otherwise the
	 * profile of the projection guessed from requestedWidth x requestedHeight (or, when no size is
	 * given, from the size of a local file). Returns null when neither is available.
	 */
	public static Hashtable<String, Object> loadProjections(String tag, Context context, String path, int requestedWidth, int requestedHeight)
	{
		Log.i(tag, "loadProjections() path:" + path + " size:" + requestedWidth + "x" + requestedHeight);
		if(path == null)
		{
			return null;
		}

		Hashtable<String, Object> projection = null;
		Hashtable<String, Object> metadata = parseXmp(readXmp(path));
		if(metadata != null)
		{
			// unknown projection types give null and are guessed like content without metadata
			projection = new ProjectionList(metadata).build();
		}

		if(projection == null)
		{
			int width = requestedWidth;
			int height = requestedHeight;
			if((width <= 0 || height <= 0) && path.startsWith("/"))
			{
				Point resolution = LibraryCommonUtils.getContentResolution(path);
				if(resolution != null)
				{
					width = resolution.x;
					height = resolution.y;
				}
			}
			if(width <= 0 || height <= 0)
			{
				Log.i(tag, "loadProjections() no projection metadata and no size for:" + path);
				return null;
			}
			String guessed = guessProjection(width, height);
			Log.i(tag, "loadProjections() no projection metadata, guessed:" + guessed);
			projection = getProjectionForType(context, guessed);
		}
		return projection;
	}

	/**
	 * Returns all shipped camera profiles, in the order of the profile file.
	 */
	public static ArrayList<Hashtable<String, Object>> loadProjections(String tag, Context context)
	{
		Log.i(tag, "loadProjections() from " + PROFILES_ASSET);
		return loadProfiles(context);
	}

	/**
	 * Returns the camera's default profile.
	 */
	public static Hashtable<String, Object> loadDefaultProjections(Context context)
	{
		return loadProfiles(context).get(DEFAULT_PROFILE);
	}

	/**
	 * Returns the first shipped profile of type equirectangular.
	 */
	public static Hashtable<String, Object> getEquirectangularProjectionList(Context context)
	{
		for(Hashtable<String, Object> profile : loadProfiles(context))
		{
			if("equirectangular".equals(profile.get("type")))
			{
				return profile;
			}
		}
		throw new IllegalStateException(PROFILES_ASSET + " holds no equirectangular profile");
	}

	/**
	 * Returns the projection for flat content, which needs no profile settings.
	 */
	public static Hashtable<String, Object> getPlanarProjectionList()
	{
		Hashtable<String, Object> params = new Hashtable<>();
		params.put("type", "planar");
		return new ProjectionList(params).build();
	}

	/**
	 * Guesses the projection from the content size: 2:1 is equirectangular, square is the radial
	 * picture of the camera's lens, anything else is planar.
	 */
	public static String guessProjection(int width, int height)
	{
		if(width <= 0 || height <= 0)
		{
			return "planar";
		}
		double aspect = (double)width / height;
		if(Math.abs(aspect - 2.0) <= 2.0 * ASPECT_TOLERANCE)
		{
			return "equirectangular";
		}
		if(Math.abs(aspect - 1.0) <= ASPECT_TOLERANCE)
		{
			return "radial";
		}
		return "planar";
	}

	/**
	 * Returns the projection type ("radial", "equirectangular", ...) of the content at path, that
	 * of the default profile when it can't be told.
	 */
	public static String getProjectionType(Context context, String path)
	{
		Hashtable<String, Object> projection = loadProjections(TAG, context, path, 0, 0);
		if(projection == null)
		{
			projection = loadDefaultProjections(context);
		}
		return (String)projection.get("type");
	}

	/**
	 * Returns the content duration in seconds given by the time ranges of the projection: the end
	 * of the last range. defaultValue when there are none.
	 */
	public static double getDuration(Hashtable<String, Object> params, double defaultValue)
	{
		if(params == null || !(params.get("timeRanges") instanceof List))
		{
			return defaultValue;
		}
		double end = 0.0;
		boolean found = false;
		for(Object item : (List)params.get("timeRanges"))
		{
			if(item instanceof Hashtable)
			{
				Object start = ((Hashtable)item).get("startTime");
				Object duration = ((Hashtable)item).get("duration");
				if(start instanceof Number && duration instanceof Number)
				{
					end = Math.max(end, ((Number)start).doubleValue() + ((Number)duration).doubleValue());
					found = true;
				}
			}
		}
		return found ? end : defaultValue;
	}

	private static Hashtable<String, Object> getProjectionForType(Context context, String type)
	{
		switch(type)
		{
			case "equirectangular":
				return getEquirectangularProjectionList(context);
			case "planar":
				return getPlanarProjectionList();
			default:
				return loadDefaultProjections(context);
		}
	}

	/**
	 * Reads and fills in the shipped profiles. The file is part of the library, so failing to read
	 * it is an error of the build, not of the content.
	 */
	private static ArrayList<Hashtable<String, Object>> loadProfiles(Context context)
	{
		ArrayList<Hashtable<String, Object>> items;
		try(InputStream in = context.getAssets().open(PROFILES_ASSET))
		{
			items = new JsonProjectionParser().parse(in);
		}
		catch(IOException | RuntimeException e)
		{
			throw new IllegalStateException("Can't read camera profiles from " + PROFILES_ASSET, e);
		}

		ArrayList<Hashtable<String, Object>> profiles = new ArrayList<>();
		for(Hashtable<String, Object> item : items)
		{
			Hashtable<String, Object> params = (Hashtable<String, Object>)item.get("Projection");
			if(params == null)
			{
				params = new Hashtable<>();
			}
			profiles.add(new ProjectionList(params).build());
		}
		if(profiles.size() <= DEFAULT_PROFILE)
		{
			throw new IllegalStateException(PROFILES_ASSET + " holds no default profile");
		}
		return profiles;
	}

	/**
	 * Returns the XMP packet of a video or a local photo, or null.
	 */
	private static String readXmp(String path)
	{
		String contentType = LibraryCommonUtils.getContentType(path);
		if(contentType.equals("video"))
		{
			return Mp4MetadataReader.getXmpData(path);
		}
		if(contentType.equals("photo") && path.startsWith("/"))
		{
			try
			{
				return Sanselan.getXmpXml(new File(path));
			}
			catch(ImageReadException | IOException e)
			{
				Log.e(TAG, "Can't read XMP data of:" + path, e);
			}
		}
		return null;
	}

	/**
	 * Returns the first entry of the XMP packet that names a projection type, or null.
	 */
	private static Hashtable<String, Object> parseXmp(String xmp)
	{
		if(xmp == null)
		{
			return null;
		}
		try
		{
			ArrayList<Hashtable<String, Object>> entries = new XmpMetadataParser().parse(xmp);
			if(entries != null)
			{
				for(Hashtable<String, Object> entry : entries)
				{
					if(entry.containsKey("type"))
					{
						return entry;
					}
				}
			}
		}
		catch(XmlPullParserException | IOException | RuntimeException e)
		{
			Log.e(TAG, "Can't parse XMP data", e);
		}
		return null;
	}
}
