package com.syvolin.fly360.http.settings;

import com.syvolin.fly360.http.model.FlyCameraProfile;
import com.google.gson.JsonParseException;
import com.google.gson.i;
import com.google.gson.j;
import com.google.gson.k;
import com.google.gson.n;
import com.google.gson.o;
import com.google.gson.p;

import java.lang.reflect.Type;

/**
 * A FlyCameraProfile appears in JSON as its getValue() result and is rebuilt with
 * FlyCameraProfile.fromValue. Both sides must use the same representation.
 */
public class CameraProfileAdapter implements j, p<FlyCameraProfile> {

	@Override
	public Object b(k json, Type typeOfT, i context)
			throws JsonParseException {
		return readProfile(json, typeOfT, context);
	}

	public FlyCameraProfile readProfile(k json, Type typeOfT, i context) {
		return FlyCameraProfile.fromValue(json.b());
	}
	
	@Override
	public k a(FlyCameraProfile src, Type typeOfSrc,
			o context) {
		return new n(src.getValue());
	}
	
}
