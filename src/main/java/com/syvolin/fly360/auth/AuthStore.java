/*
 * Persists and reads authentication values in the app's default SharedPreferences. The constructor
 * binds the preferences from the given Context. Each getter reads its key again, caches the result
 * in the matching field and returns it, giving an empty string when the key is absent.
 */
package com.syvolin.fly360.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvolin.fly360.handlers.HTTPRequestLauncher;

/**
 * Handles persisting authentication across app sessions.
 */
public class AuthStore {

    /**
     * Static, so every AuthStore shares one preferences object, and each constructor call
     * reassigns it.
     */
    private static SharedPreferences preferences = null;
    private Context context = null;
    private HTTPRequestLauncher handler = null;

    private String userId = "";
    private String userName = "";
    private String userEmail = "";
    private String token = "";
    private String uuid = "";
    private String userAvatar = "";
    private String userNickname = "";

    private boolean loggedIn = false;

    private String twitterToken = "";
    private String twitterSecretToken = "";
    private String facebookToken = "";

    public AuthStore(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Reads through to preferences on every call, so a value written elsewhere is seen without
     * recreating this object.
     */
    public String getUuid() {
        this.uuid = this.preferences.getString("waUUID", "");
        return this.uuid;
    }

    public String getToken() {
        this.token = this.preferences.getString("waToken", "");
        return this.token;
    }

    public String getTwitterToken() {
        this.twitterToken = this.preferences.getString("waTwitterToken", "");
        return this.twitterToken;
    }

    public String getTwitterSecretToken() {
        this.twitterSecretToken = this.preferences.getString("waTwitterSecretToken", "");
        return this.twitterSecretToken;
    }

    public String getFacebookToken() {
        this.facebookToken = this.preferences.getString("waFacebookToken", "");
        return this.facebookToken;
    }

    /**
     * True only when a non-empty UUID is stored; an absent key reads as "" and gives false.
     */
    public boolean hasUuid(){
        String uuid = this.preferences.getString("waUUID", "");
        return !uuid.isEmpty();
    }

    public boolean setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("waFacebookToken", facebookToken);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // and the method returns true in every case.
        editor.apply();
        return true;
    }
}
