/*
 * Reads a GPS-status reply and maps its integer state to a FlyDeviceGPSStatus, keeping the result
 * in this instance for getStatus.
 */
package com.syvolin.fly360.http.settings;

import android.util.JsonReader;
import android.util.Log;

import com.syvolin.fly360.FlyDevice.FlyDeviceGPSStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GpsStatusParser {

	/**
	 * Stays OFF when the reply has no state key.
	 */
	private FlyDeviceGPSStatus status = FlyDeviceGPSStatus.OFF;
	
	public FlyDeviceGPSStatus getStatus() {
		return status;
	}

	public void setStatus(FlyDeviceGPSStatus status) {
		this.status = status;
	}

	public void parse(String jsonString) throws IOException {
		
		Log.v("FlyDeviceGPSStatusParser", "Parsing gps status: " + jsonString);
		
	  InputStream in = new ByteArrayInputStream(jsonString.getBytes());
      JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
      
      try {
    	  readStatus(reader);
      } finally {
    	  reader.close();
      }
	}
	
      private void readStatus(JsonReader reader) throws IOException {
    	  reader.setLenient(true);
    	  
  		  reader.beginObject();
  		  while (reader.hasNext()) {
  		      String name = reader.nextName();

		      if (name.equalsIgnoreCase("state")) {
		        int state = reader.nextInt();
		        // 0 maps to OFF, 1 to ON and 2 to FIXED. Any other integer, for example 5 or -1,
		        // also gives OFF. A non-integer state makes nextInt throw.
		        switch(state) {
		        case 0:
		        	setStatus(FlyDeviceGPSStatus.OFF);
		        	break;
		        	
		        case 1:
		        	setStatus(FlyDeviceGPSStatus.ON);
		        	break;
		        	
		        case 2:
		        	setStatus(FlyDeviceGPSStatus.FIXED);
		        	break;

		        default:
		        	setStatus(FlyDeviceGPSStatus.OFF);
		        }
		      } else   {
		        reader.skipValue();
		      }
  		  }
		  reader.endObject();
		  
      }
    	  
}
