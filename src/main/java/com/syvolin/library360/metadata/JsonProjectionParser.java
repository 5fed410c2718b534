/*
 * Reads a JSON list of videos and their projection settings into plain hashtables. parse opens the
 * stream as UTF-8 and hands it to parseRoot, which finds the "list" key and passes its array to
 * parseItems; each element becomes one Hashtable of title, directoryURL, videoURL and a nested
 * Projection table built by parseProjection. Keys match without regard to case, but values are
 * stored under the fixed spellings written here, so callers must look them up exactly that way.
 * Unknown keys are skipped whole and do not stop parsing.
 */
package com.syvolin.library360.metadata;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class JsonProjectionParser {

    /**
     * Lenient mode accepts relaxed JSON such as unquoted names. The reader is closed in finally
     * even when parsing throws, and closing it also closes the given stream.
     */
    public ArrayList<Hashtable<String, Object>> parse(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        reader.setLenient(true);
        try {
            return parseRoot(reader);
        }
        finally{
            reader.close();
        }
    }

    /**
     * Expects the top level to be an object. Without a "list" key the result is an empty list; if
     * "list" appears twice, the later array replaces the earlier. Lenient mode is set again so the
     * method behaves the same when called directly with a reader.
     */
    public ArrayList<Hashtable<String, Object>> parseRoot(JsonReader reader) throws IOException {
        ArrayList<Hashtable<String, Object>> hashtables = new ArrayList<>();
        reader.setLenient(true);

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equalsIgnoreCase("list")) {
                hashtables = parseItems(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return hashtables;
    }

    /**
     * Each array element must be an object, and every one is added in order even when none of its
     * keys is recognised. For example [{"Title":"a"},{}] yields two tables, the first holding key
     * "title" and the second empty.
     */
    public ArrayList<Hashtable<String, Object>> parseItems(JsonReader reader) throws IOException {
        ArrayList<Hashtable<String, Object>> hashTables = new ArrayList<>();
        reader.setLenient(true);
        reader.beginArray();
            while (reader.hasNext()) {
                Hashtable<String, Object> hashtable = new Hashtable<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();

                    if (name.equalsIgnoreCase("title")) {
                        hashtable.put("title", reader.nextString());
                    } else if (name.equalsIgnoreCase("directoryURL")) {
                        hashtable.put("directoryURL", reader.nextString());
                    } else if (name.equalsIgnoreCase("videoURL")) {
                        hashtable.put("videoURL", reader.nextString());
                    } else if (name.equalsIgnoreCase("Projection")) {
                        // The Projection value must be a JSON object; it is stored as a nested
                        // Hashtable rather than a flat value.
                        hashtable.put("Projection", parseProjection(reader));
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                hashTables.add(hashtable);
            }
        reader.endArray();

        return hashTables;
    }

    /**
     * Numbers come back as Double, except mirrorCount as Integer and vfov, vfovMin and vfovMax
     * narrowed to Float, so callers must cast to the matching type. nextDouble also accepts a
     * quoted number; non-numeric text throws NumberFormatException.
     */
    public Hashtable<String, Object> parseProjection(JsonReader reader) throws IOException {
        Hashtable<String, Object> hashtable = new Hashtable<>();
        reader.setLenient(true);

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equalsIgnoreCase("type")) {
                hashtable.put("type", reader.nextString());
            } else if (name.equalsIgnoreCase("panMin")) {
                hashtable.put("panMin", reader.nextDouble());
            } else if (name.equalsIgnoreCase("panMax")) {
                hashtable.put("panMax", reader.nextDouble());
            } else if (name.equalsIgnoreCase("tiltMin")) {
                hashtable.put("tiltMin", reader.nextDouble());
            } else if (name.equalsIgnoreCase("tiltMax")) {
                hashtable.put("tiltMax", reader.nextDouble());
            } else if (name.equalsIgnoreCase("panRange")) {
                hashtable.put("panRange", reader.nextDouble());
            } else if (name.equalsIgnoreCase("tiltRange")) {
                hashtable.put("tiltRange", reader.nextDouble());
            } else if (name.equalsIgnoreCase("FishEyeFov")) {
                hashtable.put("FishEyeFov", reader.nextDouble());
            } else if (name.equalsIgnoreCase("fisheyeFocalLength")) {
                hashtable.put("fisheyeFocalLength", reader.nextDouble());
            } else if (name.equalsIgnoreCase("radialMapping")) {
                // String fields use nextString, which returns a JSON number as its text, but a
                // JSON null throws IllegalStateException.
                hashtable.put("radialMapping", reader.nextString());
            } else if (name.equalsIgnoreCase("centerRadius")) {
                hashtable.put("centerRadius", reader.nextString());
            } else if (name.equalsIgnoreCase("orientation")) {
                hashtable.put("orientation", reader.nextString());
            } else if (name.equalsIgnoreCase("orientationYPR")) {
                // orientationYPR is stored under "orientation", so when both keys appear,
                // whichever comes later in the object wins.
                hashtable.put("orientation", reader.nextString());
            } else if (name.equalsIgnoreCase("centerX")) {
                hashtable.put("centerX", reader.nextDouble());
            } else if (name.equalsIgnoreCase("centerY")) {
                hashtable.put("centerY", reader.nextDouble());
            } else if (name.equalsIgnoreCase("radiusX")) {
                hashtable.put("radiusX", reader.nextDouble());
            } else if (name.equalsIgnoreCase("radiusY")) {
                hashtable.put("radiusY", reader.nextDouble());
            } else if (name.equalsIgnoreCase("innerRadius")) {
                hashtable.put("innerRadius", reader.nextDouble());
            } else if (name.equalsIgnoreCase("outerRadius")) {
                hashtable.put("outerRadius", reader.nextDouble());
            } else if (name.equalsIgnoreCase("innerAngle")) {
                hashtable.put("innerAngle", reader.nextDouble());
            } else if (name.equalsIgnoreCase("outerAngle")) {
                hashtable.put("outerAngle", reader.nextDouble());
            } else if (name.equalsIgnoreCase("mirrorCount")) {
                // nextInt throws NumberFormatException for a value with a fraction, such as 2.5.
                hashtable.put("mirrorCount", reader.nextInt());
            } else if (name.equalsIgnoreCase("isFlipped")) {
                hashtable.put("isFlipped", reader.nextString());
            } else if (name.equalsIgnoreCase("vfovMin")) {
                hashtable.put("vfovMin", (float) reader.nextDouble());
            } else if (name.equalsIgnoreCase("vfovMax")) {
                hashtable.put("vfovMax", (float) reader.nextDouble());
            } else if (name.equalsIgnoreCase("roi")) {
                hashtable.put("roi", reader.nextString());
            } else if (name.equalsIgnoreCase("vfov")) {
                hashtable.put("vfov", (float) reader.nextDouble());
            } else if(name.equalsIgnoreCase("hfovMin")){
                hashtable.put("hfovMin", reader.nextDouble());
            } else if (name.equalsIgnoreCase("hfovMax")) {
                hashtable.put("hfovMax", reader.nextDouble());
            } else if (name.equalsIgnoreCase("constraints")){
                // constraints is an object with the same field set, parsed recursively into a
                // nested table, and it may itself hold constraints.
                hashtable.put("constraints", parseProjection(reader));
            }else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return hashtable;
    }
}
