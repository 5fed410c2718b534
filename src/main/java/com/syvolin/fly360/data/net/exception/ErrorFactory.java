/*
 * Maps a failed Retrofit response, or a thrown call failure, onto the app's exception types;
 * callers receive these as return values, not as throws. Both methods are static and synchronized,
 * so they share one class lock.
 */
package com.syvolin.fly360.data.net.exception;

import com.syvolin.fly360.utils.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;

import retrofit2.Response;

public class ErrorFactory {

    public static synchronized Exception fromResponse(Response<?> response) {
        Preconditions.requireNonNull(response);
        Exception e;

        int statusCode = response.code();
        // The 401 check comes first, so that code becomes UnauthorizedError and never ClientError.
        if (statusCode == 401) {
            e = new UnauthorizedError();
        } else if (statusCode >= 400 &&  statusCode < 500) {
            // Any exception while reading or parsing the error body still yields a ClientError,
            // just with a null body.
            try {
                JsonElement body = new Gson().fromJson(response.errorBody().charStream(), JsonElement.class);
                e = new ClientError(statusCode, body);
            } catch (Exception ex) {
                e = new ClientError(statusCode, null);
            }
        } else if (statusCode >= 500 && statusCode < 600) {
            e = new ServerError(statusCode);
        } else {
            // Any other code, such as 2xx or 3xx, is wrapped as UnexpectedError, with the
            // response's text in the message.
            e = new UnexpectedError(new RuntimeException("Unexpected response " + response));
        }

        return e;
    }

    public static synchronized Exception fromThrowable(Throwable throwable) {
        Throwable t = Preconditions.requireNonNull(throwable);
        Exception e;

        if (t instanceof IOException) {
            e = new NetworkError(t);
        } else {
            e = new UnexpectedError(t);
        }

        return e;
    }
}
