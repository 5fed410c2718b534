/*
 * Converts a JSON object with optional hours, minutes and seconds into milliseconds. Keys are
 * matched case-sensitively, and a missing key counts as zero.
 */
package com.syvolin.fly360.http.settings;

import android.util.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DurationParser {
	
	public static long parse(String jsonString) throws IOException {
	  InputStream in = new ByteArrayInputStream(jsonString.getBytes());
      JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
      
      try {
    	  return readMillis(reader);
      } finally {
    	  reader.close();
      }
	}
	
      public static long readMillis(JsonReader reader) throws IOException {
    	  long seconds = 0; 
    	  long minutes = 0;
    	  long hours = 0;
    	  
    	  reader.setLenient(true);
  		  reader.beginObject();
  		  while (reader.hasNext()) {
  		      String name = reader.nextName();
  		      
		      if (name.equals("hours")) {
		    	hours = reader.nextLong();
		      } else if (name.equals("minutes")) {
			    minutes = reader.nextLong();
		      } else if (name.equals("seconds")) {
				seconds = reader.nextLong();
		      } else {
			    reader.skipValue();
		      }
  		  }
		  reader.endObject();
          // For example, hours 1, minutes 2 and seconds 3 give (3600 + 120 + 3) × 1000 =
          // 3,723,000. An empty object gives 0, and negative parts are summed as they are.
          return ((hours * 60 * 60 + minutes * 60 + seconds) * 1000);
      }

}
