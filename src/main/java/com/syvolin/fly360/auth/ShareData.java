/*
 * Describes one share target and can only be built through the three static factories. Each
 * factory fixes the provider string and fills just the fields that provider uses, leaving the rest
 * null.
 */
package com.syvolin.fly360.auth;

public class ShareData {
    private String provider;
    private String title;
    private String caption;
    private String link;
    private String extra;

    /**
     * Private so instances come only from the factories, which keeps the provider and its set of
     * fields consistent.
     */
    private ShareData() {}

    /**
     * The publisher the share is being made to.
     * @return twitter, facebook or breakcom
     */
    public String getProvider() {
        return provider;
    }

    public String getTitle() { return title; }

    public String getCaption() { return caption; }

    public String getLink() {
        return link;
    }

    public String getExtra() {
        return extra;
    }

    public static ShareData forFacebook(String title, String link) {
        ShareData share = new ShareData();
        share.provider = "facebook";
        share.title = title;
        share.link = link;
        return share;
    }

    public static ShareData forTwitter(String title, String caption, String link) {
        ShareData share = new ShareData();
        share.provider = "twitter";
        share.title = title;
        share.caption = caption;
        share.link = link;
        return share;
    }

    /**
     * Only link and extra are set here; title and caption stay null.
     */
    public static ShareData forBreakcom(String link, String extra) {
        ShareData share = new ShareData();
        share.provider = "breakcom";
        share.link = link;
        share.extra = extra;
        return share;
    }
}
