/*
 * Declares one Retrofit call that posts an email address to passwordReset and hands back the raw,
 * unparsed response body.
 */
package com.syvolin.fly360.data.net;

import com.syvolin.fly360.data.net.request.PassResetRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PasswordService {
    @POST("passwordReset")
    Call<ResponseBody> login(@Body PassResetRequest request);
}
