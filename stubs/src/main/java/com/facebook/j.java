// Stand-in for the Facebook SDK's GraphResponse under its mangled name (not served here). It extends
// GraphResponse so a request can answer callbacks of both names with one response.
package com.facebook;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class j extends GraphResponse {

    private final HttpURLConnection connection;
    private final JSONObject json;

    j(FacebookRequestError error) {
        this(null, null, null, error);
    }

    j(HttpURLConnection connection, JSONObject json, String rawResponse, FacebookRequestError error) {
        super(error, rawResponse);
        this.connection = connection;
        this.json = json;
    }

    /** getJSONObject: null without a body. */
    public JSONObject b() {
        return json;
    }

    /** getConnection: null when no connection was made. */
    public HttpURLConnection c() {
        return connection;
    }
}
