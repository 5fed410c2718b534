// Stand-in for the Facebook SDK's GraphRequest (not served here): no Graph server is reachable, so an
// executed request answers on the main thread with an error response through its callback.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    /** Callback under its mangled name. */
    public interface b {
        void a(j response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final JSONObject graphObject;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private final b mangledCallback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this(accessToken, graphPath, null, parameters, httpMethod, callback, null);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Bundle parameters,
                         HttpMethod httpMethod, Callback callback, b mangledCallback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.graphObject = graphObject;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
        this.mangledCallback = mangledCallback;
    }

    /** newPostRequest */
    public static GraphRequest a(AccessToken accessToken, String graphPath, JSONObject graphObject, b callback) {
        return new GraphRequest(accessToken, graphPath, graphObject, null, HttpMethod.POST, null, callback);
    }

    /** setParameters */
    public void a(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final j response = new j(new FacebookRequestError(-1, null,
                "No Facebook Graph server is reachable here: " + httpMethod + " " + graphPath));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
            if (mangledCallback != null) {
                mangledCallback.a(response);
            }
        });
    }

    /** executeAsync */
    public void j() {
        executeAsync();
    }

    @Override
    public String toString() {
        return "{Request: accessToken: " + accessToken + ", graphPath: " + graphPath
                + ", graphObject: " + graphObject + ", httpMethod: " + httpMethod
                + ", parameters: " + parameters + "}";
    }
}
