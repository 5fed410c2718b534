/*
 * Declares Retrofit calls for user accounts: creating one from a full User body, reading one by id
 * without credentials, and updating handle and profile text under a caller-supplied Authorization
 * header.
 */
package com.syvolin.fly360.data.net;

import com.syvolin.fly360.data.User;
import com.syvolin.fly360.data.net.request.UpdateUserRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface UserService {
    @POST("users")
    Call<User> createUser(@Body User user);

    @GET("users/{id}")
    Call<User> getUser(@Path("id") String id);

    @PUT("users/{id}")
    Call<User> updateUser(@Header("Authorization") String auth, @Path("id") String id, @Body UpdateUserRequest updateUserRequest);
}
