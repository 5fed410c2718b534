/*
 * Holds a 4xx status code and its parsed JSON error body, which can be read back as a map from
 * field name to message.
 */
package com.syvolin.fly360.data.net.exception;

import android.support.v4.util.ArrayMap;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;

public class ClientError extends Exception {
    private final int statusCode;
    private final JsonElement body;

    public ClientError(int statusCode, JsonElement body) {
        super();
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * Builds a new map on each call. The map is empty when the body is null or is not a JSON
     * object. Each value goes through getAsString, so it must be a JSON primitive; for example,
     * {"email":"taken"} gives email mapped to taken.
     */
    public Map<String, String> getErrors() {
        Map<String, String> errors;
        if (body == null) {
            errors = new ArrayMap<>(0);
        } else {
            errors = new ArrayMap<>();
            if (body.isJsonObject()) {
                final Set<Map.Entry<String, JsonElement>> entries = body.getAsJsonObject().entrySet();
                for (Map.Entry<String, JsonElement> entry : entries) {
                    errors.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return errors;
    }
}
