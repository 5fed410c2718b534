/*
 * Lets Gson read a FlyCameraProfile from a single JSON string through FlyCameraProfile.fromValue,
 * and write it back as the primitive from getValue.
 */
package com.syvolin.fly360.http.settings;

import com.syvolin.fly360.http.model.FlyCameraProfile;
import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CameraProfileAdapter implements JsonDeserializer, JsonSerializer<FlyCameraProfile> {

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		return readProfile(json, typeOfT, context);
	}

	public FlyCameraProfile readProfile(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		// json must be a primitive here; getAsString on an object or array throws.
		return FlyCameraProfile.fromValue(json.getAsString());
	}
	
	@Override
	public JsonElement serialize(FlyCameraProfile src, Type typeOfSrc,
			JsonSerializationContext context) {
		return new JsonPrimitive(src.getValue());
	}
	
}
