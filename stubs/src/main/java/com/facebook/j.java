// Stand-in for the Facebook SDK's GraphResponse under its mangled name (not served here). It extends
// GraphResponse so a request can answer callbacks of both names with one response.
package com.facebook;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class j extends GraphResponse {

    j(FacebookRequestError error) {
        super(error);
    }

    /** getJSONObject: there is no response body. */
    public JSONObject b() {
        return null;
    }

    /** getConnection: no connection was made. */
    public HttpURLConnection c() {
        return null;
    }
}
