/*
 * Builds one media item from a JSON object. The required string keys are read with getString, so a
 * missing one makes fromJson return null. The owner, upload state and upload state text are
 * optional. Assets and thumbnails are parsed by MediaAsset and Thumbnail from their arrays.
 */
package com.syvolin.fly360.media;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaItem {
	private String uuid;
	private String title;
	private String tags;
	private String status;
	private String description;
	private String created;
	private String modified;
	private String ownerId;
	private String slug;
	private String formattedDuration;
	/**
	 * Defaults to -1 when the key is absent, the same value UploadState.fromValue maps to UNKNOWN.
	 */
	private int uploadState;
	private String uploadStateDisplay;
	/**
	 * Stays null when the owner key is absent or its object fails to parse.
	 */
	private User2 owner;
	private ArrayList<Thumbnail> thumbnails;
	private ArrayList<MediaAsset> assets;
	
	private static String uuidKey = "uuid";
	private static String titleKey = "title";
	private static String tagsKey = "tags";
	private static String statusKey = "status";
	private static String descriptionKey = "description";
	private static String createdKey = "created";
	private static String modifiedKey = "modified";
	private static String ownerIdKey = "owner_id";
	private static String ownerKey = "owner";
	private static String slugKey = "slug";
	private static String assetsKey = "assets";
	private static String thumbnailsKey = "thumbnails";
	private static String uploadStateKey = "upload_state";
	private static String uploadStateDisplayKey = "upload_state_display";
	private static String formattedDurationKey = "formatted_duration";

	public User2 getOwner() {
		return owner;
	}

	public void setOwner(User2 owner) {
		this.owner = owner;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public ArrayList<MediaAsset> getAssets() {
		return assets;
	}

	public void setAssets(ArrayList<MediaAsset> assets) {
		this.assets = assets;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	public ArrayList<Thumbnail> getThumbnails() {
		return thumbnails;
	}

	public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
		this.thumbnails = thumbnails;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	private void setFormattedDuration(String formattedDuration) {
		this.formattedDuration = formattedDuration;
	}

	/**
	 * Returns null rather than a partly filled item on any JSONException.
	 */
	public static MediaItem fromJson(String jsonData) {
		MediaItem item = null;
		try {
			item = new MediaItem();
			JSONObject jsonObject = new JSONObject(jsonData);
			item.setUuid(jsonObject.getString(MediaItem.uuidKey));
			item.setTitle(jsonObject.getString(MediaItem.titleKey));
			item.setTags(jsonObject.getString(MediaItem.tagsKey));
			item.setStatus(jsonObject.getString(MediaItem.statusKey));
			item.setDescription(jsonObject.getString(MediaItem.descriptionKey));
			item.setCreated(jsonObject.getString(MediaItem.createdKey));
			item.setModified(jsonObject.getString(MediaItem.modifiedKey));
			item.setOwnerId(jsonObject.getString(MediaItem.ownerIdKey));
			// The owner's JSON text is passed to User2.fromJson. That method returns null instead
			// of throwing, so a bad owner leaves owner null but the item still parses.
			if (jsonObject.has(MediaItem.ownerKey)) {
				item.setOwner(User2.fromJson(jsonObject.getString(MediaItem.ownerKey)));
			}
			item.setSlug(jsonObject.getString(MediaItem.slugKey));
			item.setFormattedDuration(jsonObject.getString(MediaItem.formattedDurationKey));

			item.uploadState = jsonObject.optInt(MediaItem.uploadStateKey, -1);
			// optString yields an empty string, not null, when the key is absent.
			item.uploadStateDisplay = jsonObject.optString(MediaItem.uploadStateDisplayKey);

			// Each array is turned back into text and parsed again. A missing assets or thumbnails
			// key throws and nulls the whole item, while a bad element inside only produces an
			// empty list.
			item.setAssets(MediaAsset.fromJsonArray(jsonObject.getJSONArray(MediaItem.assetsKey).toString()));
			item.setThumbnails(Thumbnail.fromJsonArray(jsonObject
					.getJSONArray(MediaItem.thumbnailsKey).toString()));
		} catch (JSONException e) {
			item = null;
		}
		return item;
	}
}
