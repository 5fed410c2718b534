/*
 * Polls the device for its GPS state. The reply body is parsed with GpsStatusParser, and the
 * shared device's status is updated only when it differs. A local broadcast announces that change.
 */
package com.syvolin.fly360.http.settings;

import android.content.Context;
import android.util.Log;

import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.http.DeviceRequest;

import java.io.IOException;
import java.util.HashMap;

public class GpsStatusRequest extends DeviceRequest {

	public GpsStatusRequest(Context context) {
		super(context);
		setBaseUrl("https://");
	}

	@Override
	public boolean buildGetRequest() {
		return true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(HashMap<String, Object>... reqParams) {
		return runRequest((HashMap[]) reqParams);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResult( (String) result );
	}

	@Override
	protected void onResponseStart() {
	}

	@Override
	protected void handleResult(String result) {
		super.handleResult(result);
	}

	@Override
	protected void onCancelled() {
		super.cancel( true );
	}

	@Override
	protected void onBodyReceived(String body) {
		 GpsStatusParser parser = new GpsStatusParser();
		 try {
			parser.parse(body);
			// The broadcast goes out only on a real change, so repeated polls with the same state
			// stay silent.
			if (device.getGpsStatus() != parser.getStatus()) {
			  Log.d("FlyDeviceGPSStatusRequest", "HTTP channel: gps status changed");
			  device.setGpsStatus(parser.getStatus());
			  FlyDeviceManager.sendBroadcast(context, "FLY_HTTP_GPS_STATUS_CHANGED_ACTION" );
			}
			// result is set to SUCCESS only after parsing ends without an exception.
			result = "SUCCESS";
		} catch (IOException e) {
			e.printStackTrace();
			// Any parse or runtime failure cancels the task instead of reporting a result.
			cancel( true );
		} catch (Exception e) {
			e.printStackTrace();
			cancel( true );
		}
	}

	@Override
	protected String runRequest(HashMap<String, Object>... params) {
		return super.runRequest(params);
	}
	
}
