/*
 * Stores the signed-in user's session in the app's default SharedPreferences, one string key per
 * field, and rebuilds a User from those keys. A lazily created singleton holds the preferences,
 * saveUser and getUser write and read the session, and clear removes every key. The auth token,
 * user id and username are required; getUser returns null unless all three are stored. A social
 * token is kept alongside, and on read Facebook is checked before Twitter. Writes use apply(), so
 * they take effect in memory at once and reach disk asynchronously.
 */
package com.syvolin.fly360;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvolin.fly360.data.User;
import com.syvolin.fly360.utils.Preconditions;

public class UserSessionStore {
    /**
     * Created by the first getInstance call. Later calls return the same instance whatever context
     * they pass.
     */
    private static UserSessionStore INSTANCE = null;

    private SharedPreferences preferences;

    private UserSessionStore(Context context){
        Preconditions.requireNonNull(context, "context cannot be null!");
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static UserSessionStore getInstance(Context context){
        if(INSTANCE == null)
            INSTANCE = new UserSessionStore(context);

        return INSTANCE;
    }

    /**
     * Needs a stored auth token, a non-blank user id and a username, and otherwise returns null. A
     * stored id that is empty or whitespace, such as "  ", also wipes the whole session through
     * clear(). Email, avatar URL and info are optional.
     */
    public synchronized User getUser(){
        User user = new User();

        String authTokenString = getAuthToken();
        if (authTokenString != null) {
            // We have AuthToken
            user.setAuthToken(authTokenString);

            String userId = getUserId();
            if (userId != null) {
                if (userId.trim().isEmpty()) {
                    clear();
                    user = null;
                } else {
                    user.setId(userId);

                    String username = getUsername();
                    if (username != null) {
                        user.setUsername(username);

                        String email = getEmail();
                        if (email != null) {
                            user.setEmail(email);
                        }

                        String avatarUrl = getAvatarUrl();
                        if (avatarUrl != null) {
                            user.setAvatarUrl(avatarUrl);
                        }

                        String info = getInfo();
                        if (info != null) {
                            user.setInfo(info);
                        }

                        // When both a Facebook and a Twitter token are stored, Facebook wins and
                        // the Twitter pair is ignored. The Twitter secret is read as stored and
                        // may be null.
                        String fbToken = getFacebookToken();
                        if (fbToken != null) {
                            //We have facebook token, this is facebook user
                            user.setAccessTokenProvider("facebook");
                            user.setAccessToken(fbToken);
                        } else {
                            String twToken = getTwitterToken();
                            if (twToken != null) {
                                //We have twitter token, this is twitter user
                                user.setAccessTokenProvider("twitter");
                                user.setAccessToken(twToken);
                                user.setAccessTokenSecret(getTwitterSecretToken());
                            }
                        }
                    } else {
                        user = null;
                    }
                }
            } else {
                user = null;
            }

        } else {

            user = null;
        }
        return user;
    }

    /**
     * The auth token, id and username each pass through Preconditions.requireNonNull. Optional
     * fields are written only when non-null, and nothing is cleared first, so an email, avatar or
     * info stored for an earlier user remains unless clear() ran before.
     */
    public synchronized void saveUser(User user){
        Preconditions.requireNonNull(user, "user cannot be null");

        setAuthToken(user.getAuthToken());
        setUserId(user.getId());
        setUsername(user.getUsername());

        if (user.getEmail() != null) {
            setEmail(user.getEmail());
        }

        if (user.getAvatarUrl() != null) {
            setAvatarUrl(user.getAvatarUrl());
        }

        if (user.getInfo() != null) {
            setInfo(user.getInfo());
        }

        // Provider "none" stores no token. Any provider other than "facebook" or "twitter" also
        // stores nothing.
        if (!"none".equals(user.getAccessTokenProvider())) {
            switch (user.getAccessTokenProvider()) {
                case "facebook" :
                    setFacebookToken(user.getAccessToken());
                    break;

                case "twitter" :
                    setTwitterToken(user.getAccessToken());
                    setTwitterSecretToken(user.getAccessTokenSecret());
                    break;
            }
        }
    }

    /**
     * Removes every session key, both social tokens included. Each clear helper removes its key
     * only if it is present.
     */
    public synchronized void clear(){
        clearAuthToken();
        clearUserId();
        clearUsername();
        clearEmail();
        clearAvatarUrl();
        clearInfo();
        clearAuthToken();
        clearFacebookToken();
        clearTwitterToken();
        clearTwitterSecretToken();
    }

    /**
     * Each session field has a private getter, setter and clear helper that share one preference
     * key. The setters check for null, so removing a field goes through its clear helper.
     */
    private String getUserId(){
        return preferences.getString("waUUID", null);
    }

    private void setUserId(String userId){
        Preconditions.requireNonNull(userId, "userId cannot be null!");
        preferences.edit().putString("waUUID", userId).apply();
    }

    private void clearUserId(){
        if(preferences.contains("waUUID")){
            preferences.edit().remove("waUUID").apply();
        }
    }

    private String getUsername() {
        return preferences.getString("waHandle", null);
    }

    private void setUsername(String username) {
        Preconditions.requireNonNull(username, "username cannot be null!");
        preferences.edit().putString("waHandle", username).apply();
    }

    private void clearUsername(){
        if(preferences.contains("waHandle")){
            preferences.edit().remove("waHandle").apply();
        }
    }

    private String getEmail() {
        return preferences.getString("waEmailAdd", null);

    }

    private void setEmail(String email) {
        Preconditions.requireNonNull(email, "email cannot be null!");
        preferences.edit().putString("waEmailAdd", email).apply();
    }

    private void clearEmail() {
        if (preferences.contains("waEmailAdd")) {
            preferences.edit().remove("waEmailAdd").apply();
        }
    }

    private String getInfo() {
        return preferences.getString("waInfo", null);
    }

    private void setInfo(String info) {
        Preconditions.requireNonNull(info, "info cannot be null!");
        preferences.edit().putString("waInfo", info).apply();
    }

    private void clearInfo() {
        if (preferences.contains("waInfo")) {
            preferences.edit().remove("waInfo").apply();
        }
    }

    private String getAvatarUrl() {
        return preferences.getString("waAvatarURL", null);
    }

    private void setAvatarUrl(String avatarUrl) {
        Preconditions.requireNonNull(avatarUrl, "avatarUrl cannot be null!");
        preferences.edit().putString("waAvatarURL", avatarUrl).apply();
    }

    private void clearAvatarUrl() {
        if (preferences.contains("waAvatarURL")) {
            preferences.edit().remove("waAvatarURL").apply();
        }
    }

    private String getAuthToken(){
        return preferences.getString("waToken", null);
    }

    private void setAuthToken(String authToken){
        Preconditions.requireNonNull(authToken, "authToken cannot be null!");
        preferences.edit().putString("waToken", authToken).apply();
    }

    private void clearAuthToken(){
        if(preferences.contains("waToken")){
            preferences.edit().remove("waToken").apply();
        }
    }

    /**
     * The social token accessors are public, so other classes can read or replace one provider's
     * token without a full saveUser.
     */
    public synchronized String getFacebookToken(){
        return preferences.getString("waFacebookToken", null);
    }

    public synchronized void setFacebookToken(String accessToken) {
        Preconditions.requireNonNull(accessToken, "accessToken cannot be null!");
        preferences.edit().putString("waFacebookToken", accessToken).apply();
    }

    public synchronized void clearFacebookToken(){
        if(preferences.contains("waFacebookToken")){
            preferences.edit().remove("waFacebookToken").apply();
        }
    }

    public synchronized String getTwitterToken(){
        return preferences.getString("waTwitterToken", null);
    }

    public synchronized void setTwitterToken(String accessToken) {
        Preconditions.requireNonNull(accessToken, "accessToken cannot be null!");
        preferences.edit().putString("waTwitterToken", accessToken).apply();
    }

    public void clearTwitterToken(){
        if(preferences.contains("waTwitterToken")){
            preferences.edit().remove("waTwitterToken").apply();
        }
    }

    public synchronized String getTwitterSecretToken(){
        return preferences.getString("waTwitterSecretToken", null);
    }

    public synchronized void setTwitterSecretToken(String accessTokenSecret) {
        Preconditions.requireNonNull(accessTokenSecret, "accessTokenSecret cannot be null!");
        preferences.edit().putString("waTwitterSecretToken", accessTokenSecret).apply();
    }

    public synchronized void clearTwitterSecretToken(){
        if(preferences.contains("waTwitterSecretToken")){
            preferences.edit().remove("waTwitterSecretToken").apply();
        }
    }

    /**
     * True whenever a Facebook token is stored, whether or not the rest of the session exists.
     */
    public synchronized boolean hasFacebookToken(){
        return getFacebookToken() != null;
    }

    /**
     * Twitter counts only when both the token and its secret are stored. getUser, by contrast,
     * needs only the token to choose Twitter.
     */
    public synchronized boolean hasTwitterTokens(){
        return (getTwitterToken() != null) && (getTwitterSecretToken() != null);
    }
}
