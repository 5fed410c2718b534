package com.syvolin.fly360;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvolin.fly360.activities.FlySignInActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Input for the account tests, put into the cloud stand-in over its HTTP API as another client of
 * the service would (so no test changes the seeded users and videos): new users, their logins and
 * an uploaded video; and a wait for the app's cloud calls, whose answers arrive on the main looper.
 */
public final class CloudAccounts {
    private static int counter;

    private CloudAccounts() {
    }

    /** A handle no other test in this run uses. */
    public static synchronized String uniqueHandle(String prefix) {
        return prefix + System.nanoTime() % 100000 + "_" + ++counter;
    }

    /** Creates a user (POST users) and logs in (POST logins); returns {id, token}. */
    public static String[] newUser(String handle, String password) throws IOException {
        call("POST", "users", null, "{\"handle\":\"" + handle + "\",\"email\":\"" + handle
                + "@example.com\",\"password\":\"" + password + "\"}");
        String basic = java.util.Base64.getEncoder().encodeToString((handle + ":" + password).getBytes(StandardCharsets.UTF_8));
        JsonObject login = json(call("POST", "logins", null, "{\"type\":\"basic\",\"value\":\"" + basic + "\"}"));
        String href = login.getAsJsonObject("account").get("href").getAsString();
        return new String[]{href.substring(href.lastIndexOf('/') + 1), login.get("token").getAsString()};
    }

    /**
     * Uploads a video for the token's user as the app's upload does (POST videos, the file and a
     * thumbnail to their presigned URLs), using a sample the stand-in serves, and waits until the
     * stand-in has encoded it; returns its id.
     */
    public static String newVideo(String token, String title) throws Exception {
        JsonObject video = json(call("POST", "videos", token, "{\"title\":\"" + title
                + "\",\"description\":\"\",\"media_type\":\"video/mp4\",\"tags\":\"\"}"));
        String id = video.get("uuid").getAsString();
        put(video.get("presigned_url").getAsString(), download("files/sample_3s.mp4"));
        JsonObject thumbnail = json(call("POST", "videos/" + id + "/thumbnails", token,
                "{\"media_type\":\"image/jpeg\",\"format\":\"th300158\"}"));
        put(thumbnail.get("presigned_url").getAsString(), download("files/ridge_th300158.jpg"));
        long end = System.currentTimeMillis() + 30000;
        while (json(call("GET", "videos/" + id, token, null)).get("upload_state").getAsInt() != 5) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The stand-in did not encode " + id);
            }
            Thread.sleep(100);
        }
        return id;
    }

    /** A video's JSON as the stand-in holds it, or null when it has none with this id. */
    public static JsonObject video(String token, String id) throws IOException {
        String body = call("GET", "videos/" + id, token, null);
        return body == null ? null : json(body);
    }

    /** Signs in on the sign-in screen, as the user does, and waits until the screen is done. */
    public static void signIn(String username, String password) throws InterruptedException {
        FlySignInActivity screen = Robolectric.buildActivity(FlySignInActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.username_edit_text)).setText(username);
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
        waitFor(screen::isFinishing);
    }

    /** Clears the session the program keeps (it outlives a test) and the sign-in services' logins. */
    public static void signOut() {
        ServiceLocator.getDataStore(RuntimeEnvironment.getApplication()).clear();
        com.facebook.login.LoginManager.getInstance().logOut();
        com.twitter.sdk.android.Twitter.logOut();
    }

    /** Runs the main looper until the condition holds, failing after 30 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the cloud");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    private static JsonObject json(String body) {
        return new JsonParser().parse(body).getAsJsonObject();
    }

    /** One call to the stand-in; the body of a 2xx answer, null for a 404, else an error. */
    private static String call(String method, String path, String token, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(FlyAppTest.cloudUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Token " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() == 404) {
            return null;
        }
        if (c.getResponseCode() / 100 != 2) {
            throw new IOException(method + " " + path + ": " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] download(String path) throws IOException {
        try (InputStream in = new URL(FlyAppTest.cloudUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    private static void put(String url, byte[] data) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        if (c.getResponseCode() / 100 != 2) {
            throw new IOException("PUT " + url + ": " + c.getResponseCode());
        }
    }
}
