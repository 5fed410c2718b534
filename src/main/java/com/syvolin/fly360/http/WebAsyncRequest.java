/*
 * Runs requests against the cloud API host rather than a camera, executing each one with the HTTP
 * client and passing the response to the base class's handling. runRequest runs the base flow and
 * then returns the stored result, which is an error code when execution failed.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.util.Log;

import com.syvolin.fly360.ApiClient;

import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

public class WebAsyncRequest extends FlyAsyncRequest {
    public WebAsyncRequest(Context context) {
        super(context);
        host = ApiClient.cloud("https://api.vendor.example/");
    }

    @Override
    protected String runRequest(HashMap<String, Object>... params) {
        super.runRequest(params);
        return getResult();
    }

    @Override
    protected void executeRequest(HttpRequestBase request) {
        super.executeRequest(request);

        String string = null;
        try {
            // The method and URI are captured first so that the error log can name the request
            // that failed.
            string = request.getMethod() + " " + request.getURI();
            request.setProtocolVersion(HttpVersion.HTTP_1_1);
            Log.i("FlyWebAsyncRequest", "Request is: " + string);
            setResponse(httpClient.execute(request));
            Log.i("FlyWebAsyncRequest", "Get http response: " + getResponse());
            handleResponse(getResponse());
        } catch (UnknownHostException e) {
            // An unknown host gets its own result code, separate from other failures. Both failure
            // paths shut down the connection manager and cancel the task.
            httpClient.getConnectionManager().shutdown();
            setResult("HTTP_REQUEST_UNKNOWN_HOST_ERROR");
            Log.e("FlyWebAsyncRequest", "Request timeout UnknownHostException", e);
            cancel(true);
        } catch (Exception e) {
            httpClient.getConnectionManager().shutdown();
            setResult("HTTP_REQUEST_UNKNOWN_ERROR");
            Log.e("FlyWebAsyncRequest", "Exception with request: " + string, e);
            cancel(true);
        } finally {
            try {
                // The client is closed after every request, whether it succeeded or failed, so it
                // is not reused for a later call.
                httpClient.close();
            } catch (IOException e) {
                Log.e("FlyWebAsyncRequest", "Error closing connection", e);
            }
        }
    }
}
