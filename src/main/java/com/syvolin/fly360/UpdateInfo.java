/*
 * Holds one update entry read from JSON with Gson, plus two path fields the app fills in locally,
 * and can write the entry back to JSON. parseUpdateList reads a JSON array and orders it newest
 * first by comparing release date strings.
 */
package com.syvolin.fly360;

import android.text.Html;
import android.text.Spanned;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class UpdateInfo {
    @SerializedName("type")
    private String type;

    @SerializedName("version")
    private String version;

    @SerializedName("dsa_signature")
    private String dsaSignature;

    @SerializedName("release_notes_url")
    private String releaseNotesUrl;

    @SerializedName("required")
    private boolean required = false;

    @SerializedName("url")
    private String url;

    @SerializedName("release_date")
    private String releaseDate;

    private String downloadPath;
    private String localPath;

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public String getDsaSignature() {
        return dsaSignature;
    }

    public String getReleaseNotesUrl() {
        return releaseNotesUrl;
    }

    public boolean isRequired() {
        return required;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String toJson() {
        Gson gson = new Gson();
        String json = gson.toJson(this);

        return json;
    }

    public Spanned getVersionSpanned() {
        // The version text is parsed as HTML inside bold tags, so any markup it contains is
        // interpreted rather than shown literally.
        Spanned version = Html.fromHtml("<b>" + getVersion() + "</b>");

        return version;
    }

    public static UpdateInfo fromJson(String json) {
        Gson gson = new Gson();
        UpdateInfo info = gson.fromJson(json, UpdateInfo.class);

        return info;
    }

    /**
     * Builds a new list from the parsed array and sorts it in place before returning it.
     */
    public static ArrayList<UpdateInfo> parseUpdateList(String json) {
        ArrayList<UpdateInfo> updates = new ArrayList<>();

        Gson gson = new Gson();
        UpdateInfo[] updateEntries = gson.fromJson(json, UpdateInfo[].class);

        updates.addAll(Arrays.asList(updateEntries));
        // Newest release date first
        Collections.sort(updates, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareReleaseDates((UpdateInfo) o1, (UpdateInfo) o2);
            }

            public int compareReleaseDates(UpdateInfo o1, UpdateInfo o2) {
                // The arguments are swapped to sort in descending order. This is plain String
                // ordering, so it follows date order only when every date string uses the same
                // fixed-width layout with the largest unit first.
                int compare = o2.releaseDate.compareTo(o1.releaseDate);

                return compare;
            }
        });

        return updates;
    }

    @Override
    public String toString() {
        // Used for logging. It covers every JSON field but not the two local paths.
        return "Type: " + this.getType() +
                " Version: " + this.getVersion() +
                " DSA Signature: " + this.getDsaSignature() +
                " Release Notes URL: " + this.getReleaseNotesUrl() +
                " Required: " + this.isRequired() +
                " URL: " + this.getUrl() +
                " Release Date: " + releaseDate;
    }
}
