/*
 * Shared OkHttp media types for JSON, JPEG and MP4 content, parsed once when the class loads.
 */
package com.syvolin.fly360.utils;

import okhttp3.MediaType;

public final class MediaTypes {
    public static final MediaType JSON_TYPE = MediaType.parse("application/json");
    public static final MediaType JPEG_TYPE = MediaType.parse("image/jpeg");
    public static final MediaType MP4_TYPE = MediaType.parse("video/mp4");
}
