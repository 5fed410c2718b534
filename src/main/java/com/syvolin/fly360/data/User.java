/*
 * Holds one account's fields: seven have JSON names given by SerializedName, and four session
 * fields are skipped by Gson. The same object also travels as a Parcelable, and unlike the JSON
 * form the Parcel carries all eleven fields, session ones included. writeToParcel and the private
 * Parcel constructor must list the fields in the same order, because a Parcel holds bare values
 * without names.
 */
package com.syvolin.fly360.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The app's user account: what the cloud service sends and takes as JSON (uuid, handle, email,
 * password, opt_in, public_profile, avatar_image_url), plus the session fields that stay on the
 * phone (transient, so Gson never sends them): the service's auth token and, for a social sign-in,
 * the provider ("none", "facebook" or "twitter") and its access token and secret.
 */
public class User implements Parcelable {
    @SerializedName("uuid")
    private String id;

    @SerializedName("handle")
    private String username;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    /**
     * A Boolean, not a boolean, so it stays null until setOptions is called, and Gson's default
     * settings leave null fields out of the JSON.
     */
    @SerializedName("opt_in")
    private Boolean options;

    @SerializedName("public_profile")
    private String info;

    @SerializedName("avatar_image_url")
    private String avatarUrl;

    private transient String authToken;
    /**
     * Starts as "none" for a User built with the no-arg constructor; the Parcel constructor
     * replaces it with whatever was written.
     */
    private transient String accessTokenProvider = "none";
    private transient String accessToken;
    private transient String accessTokenSecret;

    public User() {
        super();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Whether the user opted in to news from the service when signing up.
     */
    public void setOptions(boolean optIn) {
        // The argument is boxed, so after this call options is never null.
        this.options = optIn;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAccessTokenProvider() {
        return accessTokenProvider;
    }

    public void setAccessTokenProvider(String accessTokenProvider) {
        this.accessTokenProvider = accessTokenProvider;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    public void setAccessTokenSecret(String accessTokenSecret) {
        this.accessTokenSecret = accessTokenSecret;
    }

    @Override
    public String toString() {
        // Prints only the id, the username and the provider, so the password and the tokens stay
        // out of any log of this string.
        return "User{" +
                "id='" + id + '\'' +
                ", username='" + username + '\'' +
                ", provider='" + accessTokenProvider + '\'' +
                '}';
    }

    // ---------------------------------------------------------------------------------
    // Parcelable functionality implementation
    // ---------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match User(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(email);
        dest.writeString(password);
        // writeValue, not a primitive write, because options may be null; it records the value's
        // type along with the value so readValue can restore it.
        dest.writeValue(options);
        dest.writeString(info);
        dest.writeString(avatarUrl);
        // Session fields follow the JSON ones, so a User passed between components through a
        // Parcel keeps its auth token and provider tokens.
        dest.writeString(authToken);
        dest.writeString(accessTokenProvider);
        dest.writeString(accessToken);
        dest.writeString(accessTokenSecret);
    }

    public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Private: only CREATOR builds a User from a Parcel.
     */
    private User(Parcel source) {
        id = source.readString();
        username = source.readString();
        email = source.readString();
        password = source.readString();
        // Must mirror the writeValue call above; it returns null when null was written.
        options = (Boolean) source.readValue(Boolean.class.getClassLoader());
        info = source.readString();
        avatarUrl = source.readString();
        authToken = source.readString();
        // Reads back exactly what was written, so a provider written as null stays null here and
        // the "none" default does not apply.
        accessTokenProvider = source.readString();
        accessToken = source.readString();
        accessTokenSecret = source.readString();
    }
}
