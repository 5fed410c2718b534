/*
 * Builds a ProfileInfo from JSON with Gson, using CameraProfileAdapter so FlyCameraProfile fields
 * are read from plain strings.
 */
package com.syvolin.fly360.http.settings;

import com.syvolin.fly360.http.model.FlyCameraProfile;
import com.syvolin.fly360.http.model.ProfileInfo;

public class DeviceInfoResponseParser {

	public static ProfileInfo parse(String json) {
		com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
		gsonBuilder.registerTypeAdapter(FlyCameraProfile.class, new CameraProfileAdapter());
		return gsonBuilder.create().fromJson(json, ProfileInfo.class);
	}
	
}
