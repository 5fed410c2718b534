/*
 * One list result of a user's videos: the total reported by the server, plus the items read from
 * results.
 */
package com.syvolin.fly360.data.net.response;

import com.syvolin.fly360.data.UserMedia;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserMediaListResponse {
    public final int total;
    @SerializedName("results")
    public final List<UserMedia> mediaList;

    public UserMediaListResponse(int total, List<UserMedia> mediaList) {
        this.total = total;
        this.mediaList = mediaList;
    }
}
