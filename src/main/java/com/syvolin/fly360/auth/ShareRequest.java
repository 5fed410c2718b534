/*
 * Bundles the media being shared (URL, title, message, link, thumbnail bytes and duration) with a
 * growable list of ShareData targets, which are added one at a time through addShare.
 */
package com.syvolin.fly360.auth;

import java.util.ArrayList;
import java.util.List;

public class ShareRequest {

    private String url = null;
    private String title = null;
    private String message = null;
    private String link = null;

    private byte[] thumbnail = null;
    private int duration = 0;

    private List<ShareData> shares;

    public ShareRequest(String url, String title, String message, String link, byte[] thumbnail, int duration) {
        this.url = url;
        this.title = title;
        this.message = message;
        this.link = link;
        this.thumbnail = thumbnail;
        this.duration = duration;
        // Starts empty so addShare can be called straight after construction without a null check.
        this.shares = new ArrayList<>();
    }

    public String getUrl()
    {
        return this.url;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getMessage()
    {
        return this.message;
    }

    public String getLink()
    {
        return this.link;
    }

    public byte[] getThumbnail() { return this.thumbnail; }

    public int getDuration() {
        return this.duration;
    }

    /**
     * Returns the live list, so changes the caller makes to it show up in this request.
     */
    public List<ShareData> getShares() { return this.shares; }

    public void addShare(ShareData shareData) {
        this.shares.add(shareData);
    }

}
