/*
 * Reads an activation reply and keeps one flag. The value of a case-insensitive IsActivated key is
 * taken as true only when it reads exactly "1"; every other key is skipped.
 */
package com.syvolin.fly360.http.settings;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ActivationParser {
	
	private boolean activated = false;
	private boolean checked = false;
	
	public boolean getActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public void parse(String jsonString) throws IOException {
	  InputStream in = new ByteArrayInputStream(jsonString.getBytes());
      JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
      
      try {
    	  readFrom(reader);
      } finally {
    	  reader.close();
      }
	}
	
      private void readFrom(JsonReader reader) throws IOException {
    	  reader.setLenient(true);

  		  reader.beginObject();
  		  while (reader.hasNext()) {
  		      String name = reader.nextName();
  		      
  		      if (name.equalsIgnoreCase("IsActivated")) {
  		    	JsonToken token = reader.peek();
  		    	// A JSON number 1 comes back from nextString as "1", so it gives true. The string
  		    	// "true", or any other text, gives false. A boolean or any other token is skipped
  		    	// and forces false. If the key is missing, the previous value stays.
  		    	if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
  		    		setActivated(parseFlag(reader.nextString()));
  		    	} else {
  		    		reader.skipValue();
  		    		setActivated(false);
  		    	}
  		      } else {
  		        reader.skipValue();
  		      }
  		  }
		  reader.endObject();
      }

    private static boolean parseFlag(String flag) {
    	return "1".equalsIgnoreCase(flag);
    }
	
}
