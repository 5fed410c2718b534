/*
 * Holds a user's uuid, handle, join date, last login and avatar url, parsed from a JSON object.
 */
package com.syvolin.fly360.media;

import org.json.JSONException;
import org.json.JSONObject;

public final class User2 {
	private String uuid = null;
	private String handle = null;
	private String dateJoined = null;
	private String lastLogin = null;
	private String avatarImageUrl = null;
	
	private static String uuidKey = "uuid";
	private static String handleKey = "handle";
	private static String dateJoinedKey = "date_joined";
	private static String lastLoginKey = "last_login";
	private static String avatarImageUrlKey = "avatar_image_url";

	public void setAvatarImageUrl(String avatarImageUrl) {
		this.avatarImageUrl = avatarImageUrl;
	}

	public void setLastLogin(String lastLogin) {
		this.lastLogin = lastLogin;
	}

	public void setDateJoined(String dateJoined) {
		this.dateJoined = dateJoined;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}
	
	/**
	 * All five keys are required strings. Malformed text or any missing key makes this return
	 * null, never a partly filled user.
	 */
	public static User2 fromJson(String jsonData) {
		User2 user = null;
		try {
			user = new User2();
			JSONObject object = new JSONObject(jsonData);
			user.setUuid(object.getString(User2.uuidKey));
			user.setHandle(object.getString(User2.handleKey));
			user.setDateJoined(object.getString(User2.dateJoinedKey));
			user.setLastLogin(object.getString(User2.lastLoginKey));
			user.setAvatarImageUrl(object.getString(User2.avatarImageUrlKey));
		} catch (JSONException e) {
			user = null;
		}
		return user;
	}
}
