// Stand-in for the Facebook SDK's GraphResponse (not served here): a response that carries only an
// error, because no Graph server answers here.
package com.facebook;

public class GraphResponse {

    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /** getError */
    public FacebookRequestError a() {
        return error;
    }

    /** getRawResponse: there is no response body. */
    public String getRawResponse() {
        return null;
    }

    /** getRawResponse */
    public String d() {
        return getRawResponse();
    }

    @Override
    public String toString() {
        return "{Response: no connection, error: " + error + "}";
    }
}
