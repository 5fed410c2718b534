// Stand-in for the Facebook SDK's GraphRequest (not served here): an executed request goes to the Graph
// stand-in that the fly360.facebook.graph.url setting (a system property) names, with its parameters
// and access token as form fields, and answers on the main thread through its callback; without the
// setting no Graph server is reachable and the answer is an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final JSONObject graphObject;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this(accessToken, graphPath, null, parameters, httpMethod, callback);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Bundle parameters,
                         HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.graphObject = graphObject;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    /**
     * The graphObject is kept only for toString and is never sent, whereas the SDK adds its fields
     * to the POST body.
     */
    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
        return new GraphRequest(accessToken, graphPath, graphObject, null, HttpMethod.POST, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final String base = System.getProperty("fly360.facebook.graph.url");
        if (base == null) {
            deliver(new GraphResponse(new FacebookRequestError(-1, null,
                    "No Facebook Graph server is reachable here: " + httpMethod + " " + graphPath)));
            return;
        }
        new Thread(() -> deliver(send(base)), "graph-request").start();
    }

    private void deliver(final GraphResponse response) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse send(String base) {
        try {
            StringBuilder form = new StringBuilder("access_token=").append(encode(accessToken == null ? "" : accessToken.getToken()));
            for (String key : parameters.keySet()) {
                // Values such as byte arrays or bitmaps go as their String.valueOf text here; the
                // SDK uploads them as attachments.
                form.append('&').append(encode(key)).append('=').append(encode(String.valueOf(parameters.get(key))));
            }
            String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
            HttpURLConnection connection;
            if (httpMethod == HttpMethod.GET) {
                connection = (HttpURLConnection) new URL(base + path + (path.contains("?") ? "&" : "?") + form).openConnection();
            } else {
                connection = (HttpURLConnection) new URL(base + path).openConnection();
                connection.setRequestMethod(httpMethod.name());
                connection.setDoOutput(true);
                // Parameters go url-encoded here, whereas the SDK sends POST bodies as multipart
                // form data.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String body;
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                body = bytes.toString("UTF-8");
            }
            JSONObject json = new JSONObject(body);
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                return new GraphResponse(connection, null, body, new FacebookRequestError(error.optInt("code"), error.optString("type"), error.optString("message")));
            }
            return new GraphResponse(connection, json, body, null);
        } catch (IOException | JSONException e) {
            return new GraphResponse(new FacebookRequestError(-1, null, e.toString()));
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    @Override
    public String toString() {
        return "{Request: accessToken: " + accessToken + ", graphPath: " + graphPath
                + ", graphObject: " + graphObject + ", httpMethod: " + httpMethod
                + ", parameters: " + parameters + "}";
    }
}
