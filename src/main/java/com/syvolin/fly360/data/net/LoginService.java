/*
 * Declares three Retrofit login overloads that all POST to logins. The body's Java type picks the
 * overload, and each body carries its own type field, so the one endpoint can tell the login kinds
 * apart.
 */
package com.syvolin.fly360.data.net;

import com.syvolin.fly360.data.net.request.BasicLoginRequest;
import com.syvolin.fly360.data.net.request.FacebookLoginRequest;
import com.syvolin.fly360.data.net.request.TwitterLoginRequest;
import com.syvolin.fly360.data.net.response.LoginResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LoginService {
    @POST("logins")
    Call<LoginResponse> login(@Body BasicLoginRequest request);

    @POST("logins")
    Call<LoginResponse> login(@Body TwitterLoginRequest request);

    @POST("logins")
    Call<LoginResponse> login(@Body FacebookLoginRequest request);
}
