/*
 * Converts RecordingSettings to and from JSON with Gson. Both directions register
 * CameraProfileAdapter, so a profile written by toJson reads back through parseProfile as the same
 * value string.
 */
package com.syvolin.fly360.http.settings;

import com.syvolin.fly360.http.model.FlyCameraProfile;
import com.syvolin.fly360.http.model.RecordingSettings;

public class ProfileJson {

	public static RecordingSettings parseProfile(String json) {
		com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
		gsonBuilder.registerTypeAdapter(FlyCameraProfile.class, new CameraProfileAdapter());
		return gsonBuilder.create().fromJson(json, RecordingSettings.class);
	}
	
	public static String toJson(RecordingSettings settings) {
		com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
		gsonBuilder.registerTypeAdapter(FlyCameraProfile.class, new CameraProfileAdapter());
		return gsonBuilder.create().toJson(settings, RecordingSettings.class);
	}
	
}
