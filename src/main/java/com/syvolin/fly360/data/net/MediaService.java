/*
 * Declares Retrofit reads of categories from the list endpoint, capped at five items; the call for
 * all categories also asks for owner data.
 */
package com.syvolin.fly360.data.net;

import com.syvolin.fly360.data.Category;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface MediaService {
    @GET("list?limit=5&include=owner")
    Call<List<Category>> getVideos();

    @GET("list/{categoryId}?limit=5")
    Call<Category> getVideo(@Path("categoryId") String categoryId);
}
