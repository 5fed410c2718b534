/*
 * Holds one page of media items together with its page index and page size.
 */
package com.syvolin.fly360.http.model;

import com.syvolin.fly360.FlyMedia;

import java.util.ArrayList;

public class MediaListResponse {
    /**
     * Starts as an empty list, so getMedia returns a non-null list until setMedia replaces it.
     */
    private ArrayList<FlyMedia> media = new ArrayList<>(0);
    private int pageIndex;
    private int pageSize;

    public ArrayList<FlyMedia> getMedia() {
        return media;
    }

    public void setMedia(ArrayList<FlyMedia> media) {
        this.media = media;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
