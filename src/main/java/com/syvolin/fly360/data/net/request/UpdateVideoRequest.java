/*
 * Mutable update body holding a video's title and description.
 */
package com.syvolin.fly360.data.net.request;

public class UpdateVideoRequest {
    public String title;
    public String description;
}
