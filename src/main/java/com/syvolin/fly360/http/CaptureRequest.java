/*
 * Sends a capture command to the camera and, on success, broadcasts a finished action carrying the
 * device id; a server error cancels the task. onBodyReceived marks any received body as success,
 * whatever its content.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class CaptureRequest extends DeviceRequest
{

    public CaptureRequest(Context context)
    {
        super(context);
    }

    @Override
    protected void onPostExecute(String result)
    {
        handleResult((String)result);
    }

    @Override
    public boolean buildGetRequest()
    {
        // Returning true lets HttpManager run this request even while the device is recording,
        // since it cancels only requests that return false here.
        return true;
    }

    @Override
    protected void onBodyReceived(String line)
    {
        // Set before handleResult reads it, so any received body leads to the finished broadcast.
        result = "SUCCESS";

        int code = getResponseCode();
        if(code == 201)
        {

        }
    }

    @Override
    protected void onResponseStart()
    {
        super.onResponseStart();
    }

    @Override
    protected void handleResult(String result)
    {
        super.handleResult(result);

        if(result.equals("SUCCESS"))
        {
            Intent intent = new Intent("BROADCAST_CAPTURE_REQUEST_FINISHED_ACTION");
            intent.putExtra("FLY_DEVICE_ID_EXTRA", deviceId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        else if(result.equals("SERVER_ERROR"))
        {
            this.cancel(true);
        }
    }

}
