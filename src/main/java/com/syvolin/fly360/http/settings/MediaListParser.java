/*
 * Parses a paged media-list reply into a MediaListResponse. readPage walks the top-level object,
 * and readMediaItems turns each element of the items array into a FlyMedia. readDurations collects
 * a numeric array. Top-level keys are matched case-sensitively; item keys are not.
 */
package com.syvolin.fly360.http.settings;

import android.util.JsonReader;
import android.util.JsonToken;

import com.syvolin.fly360.FlyMedia;
import com.syvolin.fly360.http.model.MediaListResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MediaListParser {
	
	public static MediaListResponse parse(String jsonString) throws IOException {
          InputStream in = new ByteArrayInputStream(jsonString.getBytes());
          JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
          try {
                return readPage(reader);
          } finally {
                reader.close();
          }
        }
        public static MediaListResponse readPage(JsonReader reader) throws IOException {
            MediaListResponse page = new MediaListResponse();
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("items")) {
                    page.setMedia(readMediaItems(reader));
                } else if (name.equals("itemCount")) {
                    // The itemCount value is stored with setPageIndex, and offset goes to
                    // setPageSize at 779.
                    page.setPageIndex(reader.nextInt());
                } else if (name.equals("offset")) {
                     page.setPageSize(reader.nextInt());
                 } else {
                 	reader.skipValue();
                 }
            }
            reader.endObject();
          return page;
        }
        public static ArrayList<FlyMedia> readMediaItems(JsonReader reader) throws IOException {
            ArrayList<FlyMedia> items = new ArrayList<FlyMedia>();
            reader.setLenient(true);
            
            // If items is not an array, for example null or an object, it is skipped and an empty
            // list is returned.
            if (!reader.peek().equals(JsonToken.BEGIN_ARRAY)) {
            	reader.skipValue();
            } else {
	            reader.beginArray();
	            while (reader.hasNext())   {
	                
	            	// A fresh FlyMedia per element means keys absent from an item stay at that
	            	// object's defaults.
	            	FlyMedia item = new FlyMedia();
	            	
	                reader.beginObject();
	                while (reader.hasNext()) {
	                    String name = reader.nextName();
	                    if (name.equalsIgnoreCase("id"))   {
	                        item.setFilePath( reader.nextString() );
	                    } else if (name.equalsIgnoreCase("name"))  {
	                        item.setFileName( reader.nextString() );
	                    } else if (name.equalsIgnoreCase("type")) {
	                    	// Only "photo", in any case, gives Photo. Every other string,
	                    	// including unknown words, gives Video. An item without a type key
	                    	// keeps FlyMedia's default.
	                    	if ("photo".equalsIgnoreCase(reader.nextString())) {
	                    	  item.setMediaType(FlyMedia.Type.Photo);
		                  } else {
		                      item.setMediaType(FlyMedia.Type.Video);
		                  }
	                    } else if (name.equalsIgnoreCase("durationSeconds")) {
	                    	item.setDuration(reader.nextDouble());
	                    } else if (name.equalsIgnoreCase("duration")) {
	                    	// When duration is an array, its last number is cut to an int by
	                    	// intValue and passed to setRotation. For example, [12.0, 90.7] gives
	                    	// 90. An empty array changes nothing, and a non-array value is
	                    	// skipped.
	                    	if (reader.peek().equals(JsonToken.BEGIN_ARRAY)) {
	                    	  List<Double> durations = readDurations(reader);
	                    	  if (!durations.isEmpty()) {
	                    	    item.setRotation(durations.get(durations.size() - 1).intValue());
	                    	  }
	                    	} else {
	                    	  reader.skipValue();
	                    	}
	                    } else if (name.equalsIgnoreCase("download")) {
	                    	item.setCreatedAt(reader.nextString());
	                    } else if (name.equalsIgnoreCase("modified")) {
	                    	item.setTag(reader.nextString());
	                    } else if (name.equalsIgnoreCase("proxy")) {
	                    	item.setThumbnailPath( reader.nextString() );
	                    } else if (name.equalsIgnoreCase("thumbnails")) {
	                    	item.setLocation(reader.nextString());
	                    } else {
	                      reader.skipValue();
	                    }
	                }
	                reader.endObject();

	                // without an id, use the file name up to the first dot
	                if(item.getFilePath() == null){
	                    // For example, "IMG_001.jpg" gives "IMG_001" and a name with no dot is
	                    // used whole. A name starting with a dot gives "", and a null file name
	                    // throws NullPointerException.
	                    item.setFilePath( item.getFileName().split("\\.")[0] );
	                }
	                items.add( item );
	            }
	            reader.endArray();
            }
            return items;
        }
                
        /**
         * The next token must be an array, and every element must be numeric or nextDouble throws.
         */
        public static List<Double> readDurations(JsonReader reader) throws IOException {
        	List<Double> durations = new ArrayList<Double>();
        	reader.beginArray();
        	while (reader.hasNext()) {
        		durations.add(Double.valueOf(reader.nextDouble()));
        	}
        	reader.endArray();
        	return durations;
        }
}
