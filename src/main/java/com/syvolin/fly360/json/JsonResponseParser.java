/*
 * Reads one top-level JSON object from a stream and keeps only three known keys in a Hashtable.
 * Every other field is skipped. Missing keys are simply absent from the result.
 */
package com.syvolin.fly360.json;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class JsonResponseParser {
    public static Hashtable<String, Object> parseStream(InputStream in) throws IOException {
        // The bytes are decoded as UTF-8, and the finally block closes the reader even when
        // parsing throws.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return parseJson(reader);
        } finally {
            reader.close();
        }
    }

    public static Hashtable<String, Object> parseJson(JsonReader reader) throws IOException {
        Hashtable<String, Object> responseDataList = new Hashtable<>();

        // Lenient mode accepts JSON that goes beyond the strict standard.
        reader.setLenient(true);

        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            // Key names match regardless of case but are stored in lowercase, so "UUID" is stored
            // as "uuid". A repeated key keeps its last value.
            if (name.equalsIgnoreCase("presigned_url")) {
                String presignedUrl = reader.nextString();
                responseDataList.put("presigned_url", presignedUrl);
            } else if (name.equalsIgnoreCase("uuid")) {
                String uuid = reader.nextString();
                responseDataList.put("uuid", uuid);
            } else if (name.equalsIgnoreCase("non_field_errors")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    String nonFieldErrors = reader.nextString();
                    // Each array element overwrites the previous one, so ["a","b"] leaves "b".
                    responseDataList.put("non_field_errors", nonFieldErrors);
                }
                reader.endArray();
            } else {
                // Values of unknown keys are skipped whole, including nested objects, so the
                // reader stays in step.
                reader.skipValue();
            }
        }
        return responseDataList;
    }
}
