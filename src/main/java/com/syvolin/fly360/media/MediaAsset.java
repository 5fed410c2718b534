/*
 * Holds one asset's uuid, media type, format and url, parsed from a JSON array of objects.
 */
package com.syvolin.fly360.media;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaAsset {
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
	 * All four keys are required in each element. Any JSONException, such as malformed text, a
	 * missing key or a non-object element, throws away the items parsed so far. The result is then
	 * an empty list, never null.
	 */
	public static ArrayList<MediaAsset> fromJsonArray(String jsonData) {
		ArrayList<MediaAsset> assets = null;
		try {
			assets = new ArrayList<MediaAsset>();
			JSONArray jsonArray = new JSONArray(jsonData);
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				MediaAsset item = new MediaAsset();
				JSONObject object = jsonArray.getJSONObject(i);
				item.setFormat(object.getString(MediaAsset.formatKey));
				item.setMediaType(object.getString(MediaAsset.mediaTypeKey));
				item.setUrl(object.getString(MediaAsset.urlKey));
				item.setUuid(object.getString(MediaAsset.uuidKey));
				assets.add(item);
			}
		} catch (JSONException e) {
			assets = new ArrayList<MediaAsset>();
		}
		return assets;
	}
}
