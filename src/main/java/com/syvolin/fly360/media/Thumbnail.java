/*
 * Holds one thumbnail's uuid, media type, format and url, parsed from a JSON array of objects.
 */
package com.syvolin.fly360.media;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Thumbnail {
	private String uuid;
	private String mediaType;
	private String format;
	private String url;

	private static String uuidKey = "uuid";
	private static String mediaTypeKey = "media_type";
	private static String formatKey = "format";
	private static String urlKey = "url";

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Every element needs all four keys. On any JSONException the partial results are dropped and
	 * an empty list is returned.
	 */
	public static ArrayList<Thumbnail> fromJsonArray(String jsonData) {
		ArrayList<Thumbnail> thumbnails = null;
		try {
			thumbnails = new ArrayList<Thumbnail>();
			JSONArray jsonArray = new JSONArray(jsonData);
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				Thumbnail item = new Thumbnail();
				JSONObject object = jsonArray.getJSONObject(i);
				item.setFormat(object.getString(Thumbnail.formatKey));
				item.setMediaType(object.getString(Thumbnail.mediaTypeKey));
				item.setUrl(object.getString(Thumbnail.urlKey));
				item.setUuid(object.getString(Thumbnail.uuidKey));
				thumbnails.add(item);
			}
		} catch (JSONException e) {
			thumbnails = new ArrayList<Thumbnail>();
		}
		return thumbnails;
	}
}
