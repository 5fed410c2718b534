/*
 * Declares Retrofit calls that list, read, update and delete a user's videos. Callers pass the
 * full Authorization header value themselves, and the read of a single video sends none.
 */
package com.syvolin.fly360.data.net;

import com.syvolin.fly360.data.UserMedia;
import com.syvolin.fly360.data.net.request.UpdateVideoRequest;
import com.syvolin.fly360.data.net.response.UserMediaListResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserMediaService {

    /**
     * Filters by the owner query value and lists newest first, because the minus sign reverses the
     * ordering on created; the wrapper also carries a total.
     */
    @GET("videos?ordering=-created")
    Call<UserMediaListResponse> getVideos(@Header("Authorization") String authorization,
                                          @Query("owner") String id);

    @GET("videos/{videoId}")
    Call<UserMedia> getVideo(@Path("videoId") String videoId);

    @PUT("videos/{videoId}")
    Call<UserMedia> updateVideo(@Header("Authorization") String auth, @Path("videoId") String videoId, @Body UpdateVideoRequest data);

    @DELETE("videos/{videoId}")
    Call<ResponseBody> deleteVideo(@Header("Authorization") String auth, @Path("videoId") String videoId);
}
