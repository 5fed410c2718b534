/*
 * Reads capacity and available from a storage reply and returns a table of two formatted strings:
 * used space and total space, each scaled down by one million.
 */
package com.syvolin.fly360.http.settings;

import android.util.JsonReader;

import com.syvolin.fly360.utils.FormatUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Hashtable;

public class StorageInfoParser {
	
	public static Hashtable<String, Object> parse(String jsonString) throws IOException {
	  InputStream in = new ByteArrayInputStream(jsonString.getBytes());
      JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
      
      try {
    	  return readStorage(reader);
      } finally {
    	  reader.close();
      }
	}
	
      public static Hashtable<String, Object> readStorage(JsonReader reader) throws IOException {
    	  
    	  Hashtable<String, Object> data = new Hashtable<String, Object>();
    	  
    	  long capacity = 0; 
    	  long available = 0;
    	  reader.setLenient(true);
    	  
  		  reader.beginObject();
  		  
  		  while (reader.hasNext()) {
  		      String name = reader.nextName();
  		  
		      if (name.equalsIgnoreCase("capacity")) {
		        capacity = reader.nextLong();
		      } else if(name.equalsIgnoreCase("available")) {
		        available = reader.nextLong();
		      } else if(name.equalsIgnoreCase("sdstatus")) { 
		    	  // sdstatus is read only to move past it; a non-numeric value still throws.
		    	  reader.nextLong();
		      } else {
		        reader.skipValue();
		      }
  		  }
		  reader.endObject();
		  
          // values are reported divided by one million
          float total_used = (float)((capacity - available)/1e6);
          
          NumberFormat formatter = FormatUtils.getNumberFormat();
          
          data.put("storageUsedBytes", formatter.format(total_used));
          // The total is rebuilt as used plus available in float, so very large values can lose
          // precision against capacity/1e6.
          data.put("storageTotalBytes", formatter.format(total_used + (float)(available/1e6)));
          
    	  return data;
      }
}
