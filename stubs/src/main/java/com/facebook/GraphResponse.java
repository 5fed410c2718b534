// Stand-in for the Facebook SDK's GraphResponse (not served here): the raw body the Graph stand-in
// answered, or only an error when no Graph server answers.
package com.facebook;

public class GraphResponse {

    private final FacebookRequestError error;
    private final String rawResponse;

    GraphResponse(FacebookRequestError error) {
        this(error, null);
    }

    GraphResponse(FacebookRequestError error, String rawResponse) {
        this.error = error;
        this.rawResponse = rawResponse;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /** getError */
    public FacebookRequestError a() {
        return error;
    }

    /** getRawResponse: null when no server answered. */
    public String getRawResponse() {
        return rawResponse;
    }

    /** getRawResponse */
    public String d() {
        return getRawResponse();
    }

    @Override
    public String toString() {
        return "{Response: " + rawResponse + ", error: " + error + "}";
    }
}
