/*
 * Collects the settings of one HTTP request and starts FlyHTTPRequestService with them as intent
 * extras. The service's answer comes back through a ResultReceiver and is forwarded to the
 * caller's Handler as a Message. Camera requests also carry the camera host IP, read once when the
 * launcher is created; without it the request is logged and never started.
 */
package com.syvolin.fly360.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

import com.syvolin.fly360.http.FlyParcelableNameValuePair;
import com.syvolin.fly360.services.FlyHTTPRequestService;
import com.syvolin.library360.utils.FlyConnectionUtils;

import java.util.ArrayList;

public class HTTPRequestLauncher {
    private int requestId;
    private boolean isCameraRequest = false;
    private String path = "";
    /**
     * -1 means no timeout extra is sent; only positive values are passed on.
     */
    private int timeOut = -1;
    private ArrayList<FlyParcelableNameValuePair> parameters = null;
    private ArrayList<FlyParcelableNameValuePair> headers = null;
    private String outputFilename = "";
    private String outputPath = "";
    private FlyHTTPRequestService.HTTPMethod method;
    /**
     * Read once at construction, so a later change of the camera host is not seen by this
     * launcher.
     */
    private String flyHostIp = FlyConnectionUtils.getCameraHost();
    private Handler resultHandler = null;
    private Context context = null;
    private String jsonBody = "";

    public void setJsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
    }

    public HTTPRequestLauncher(Context context, Handler handler, boolean isCameraRequest, String path, FlyHTTPRequestService.HTTPMethod method) {
        // Defaults the timeout to -1, which the next constructor turns into a request ID of -1 as
        // well.
        this(context, handler, isCameraRequest, path, method, -1);
    }

    public HTTPRequestLauncher(Context context, Handler handler, boolean isCameraRequest, String path, FlyHTTPRequestService.HTTPMethod method, int timeOut) {
        // Passes -1 as the request ID, so results from this form carry arg2 of -1.
        this(context, handler, isCameraRequest, path, method, -1, timeOut);
    }

    public HTTPRequestLauncher(Context context, Handler handler, boolean isCameraRequest, String path, FlyHTTPRequestService.HTTPMethod method, int requestId, int timeOut) {
        this.context = context;
        this.resultHandler = handler;
        this.isCameraRequest = isCameraRequest;
        this.path = path;
        this.method = method;
        this.timeOut = timeOut;
        this.parameters = new ArrayList();
        this.headers = new ArrayList();
        this.requestId = requestId;
    }

    public void addHeader(String header, String value) {
        this.headers.add(new FlyParcelableNameValuePair(header, value));
    }

    public void execute() {
        // Built on resultHandler, so results arrive on that handler's thread.
        ResultReceiver resultReceiver = new ResultReceiver(this.resultHandler) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (HTTPRequestLauncher.this.resultHandler != null) {
                    // The message carries what 0, arg1 the service's result code, arg2 this
                    // launcher's request ID and obj the result string from the bundle.
                    Message msg = HTTPRequestLauncher.this.resultHandler.obtainMessage(0, resultCode, HTTPRequestLauncher.this.requestId, resultData.getString("BUNDLE_RESULT_KEY"));
                    msg.sendToTarget();
                }

            }
        };

        Intent serviceIntent = new Intent(this.context, FlyHTTPRequestService.class);
        serviceIntent.putExtra("HTTP_REQUEST_ID_EXTRA", this.requestId);
        serviceIntent.putExtra("HTTP_REQUEST_IS_CAMERA_REQUEST_EXTRA", this.isCameraRequest);
        serviceIntent.putExtra("HTTP_REQUEST_PATH_EXTRA", this.path);
        serviceIntent.putExtra("HTTP_REQUEST_METHOD_EXTRA", this.method);
        serviceIntent.putExtra("HTTP_REQUEST_RESULT_RECEIVER_EXTRA", resultReceiver);
        serviceIntent.putExtra("HTTP_REQUEST_JSON_EXTRA", this.jsonBody);
        // Camera requests go to the camera's host; one without a host IP is logged and never
        // started.
        if (this.isCameraRequest) {
            if (this.flyHostIp != null && !this.flyHostIp.isEmpty()) {
                serviceIntent.putExtra("HTTP_REQUEST_FLY_HOST_IP_EXTRA", this.flyHostIp);
            } else {

                Log.e("FlyHTTPRequestServiceHandler", "Cannot execute: Must specify the Fly IP when sending a fly request");
                return;

            }
        }

        // The lists are created in the constructor, so both extras are always added, even when
        // empty.
        if (this.headers != null) {
            serviceIntent.putParcelableArrayListExtra("HTTP_REQUEST_HEADERS_EXTRA", this.headers);
        }

        if (this.parameters != null) {
            serviceIntent.putParcelableArrayListExtra("HTTP_REQUEST_PARAMETERS_EXTRA", this.parameters);
        }

        if (this.timeOut > 0) {
            serviceIntent.putExtra("HTTP_REQUEST_TIME_OUT_EXTRA", this.timeOut);
        }

        // Empty output name or path is left out, so the service only gets the extras that were
        // set.
        if (this.outputFilename != null && !this.outputFilename.isEmpty()) {
            serviceIntent.putExtra("HTTP_REQUEST_OUTPUT_FILENAME_EXTRA", this.outputFilename);
        }

        if (this.outputPath != null && !this.outputPath.isEmpty()) {
            serviceIntent.putExtra("HTTP_REQUEST_OUTPUT_PATH_EXTRA", this.outputPath);
        }

        Log.d("FlyHTTPRequestServiceHandler", "starting HTTPRequest intent service");
        this.context.startService(serviceIntent);
    }
}
