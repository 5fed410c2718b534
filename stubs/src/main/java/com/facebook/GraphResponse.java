// Stand-in for the Facebook SDK's GraphResponse (not served here): the raw body the Graph stand-in
// answered, or only an error when no Graph server answers.
package com.facebook;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GraphResponse {

    private final HttpURLConnection connection;
    private final JSONObject json;
    private final FacebookRequestError error;
    private final String rawResponse;

    GraphResponse(FacebookRequestError error) {
        this(null, null, null, error);
    }

    GraphResponse(HttpURLConnection connection, JSONObject json, String rawResponse, FacebookRequestError error) {
        this.connection = connection;
        this.json = json;
        this.error = error;
        this.rawResponse = rawResponse;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /** null when no server answered. */
    public String getRawResponse() {
        return rawResponse;
    }

    /** null without a body. */
    public JSONObject getJSONObject() {
        return json;
    }

    /** null when no connection was made. */
    public HttpURLConnection getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return "{Response: " + rawResponse + ", error: " + error + "}";
    }
}
