/*
 * Prepares a POST that sends a clip's uuid, message and rating as a JSON body to the
 * videos/breakshare path, authorized with the session user's token. The static builder returns the
 * key-value map that the request task's parameter parsing reads into its fields.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.util.Log;

import com.syvolin.fly360.UserSessionStore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class BreakShareRequest extends WebAsyncRequest
{
	private static final String TAG = "FlyBreakShareRequest";
	public BreakShareRequest(Context c) {
		super(c);
	}

	/**
	 * Creates the HTTP Request parameters
	 * @param fs UserSessionStore object
	 * @param uuid Clip uuid
	 * @return HashMap key value pairs to be used for the HTTP Request Parameters
	 */
	public static HashMap< String, Object > buildParams (UserSessionStore fs, String uuid, String message, String rating)
	{
		ArrayList< FlyParcelableNameValuePair> headers = new ArrayList< FlyParcelableNameValuePair>();
		headers.add(new FlyParcelableNameValuePair("Content-Type", "application/json") );
		// The token is read from the session's user when the map is built, so the session must
		// already hold a user at that point.
		headers.add(new FlyParcelableNameValuePair("Authorization", "Token " + fs.getUser().getAuthToken() ));

		HashMap< String, Object > reqParams = new HashMap< String, Object >();
		reqParams.put("HTTP_REQUEST_HEADERS_KEY", headers);
		reqParams.put("HTTP_REQUEST_PATH_KEY", "videos/breakshare");
		reqParams.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.POST);

		JSONObject json = new JSONObject();
		try {
			json.put("uuid", uuid);
			json.put("message", message);
			json.put("rating", rating);
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}

		// The body is stored as a string because parseParameters reads this key with a String
		// cast.
		reqParams.put("HTTP_REQUEST_JSON_KEY", json.toString());

		return reqParams;
	}

}
