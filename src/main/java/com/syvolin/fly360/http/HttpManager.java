/*
 * Submits device requests to a shared pool of two threads, so at most two run at once and the rest
 * wait in the pool's queue.
 */
package com.syvolin.fly360.http;

import android.util.Log;

import com.syvolin.fly360.FlyDevice;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpManager
{
    private final static ExecutorService executor = Executors.newFixedThreadPool(2);

    public static void execute(FlyDevice device, DeviceRequest request, HashMap<String, Object> parameters)
    {
        // With a null device nothing is submitted, and the request never runs.
        if(device != null)
        {
            Log.d("FlyDeviceHttpManager", "" + parameters.get("HTTP_REQUEST_METHOD_KEY") + " " + parameters.get("HTTP_REQUEST_PATH_KEY"));
            // A request whose buildGetRequest returns false is cancelled while recording; it is
            // still submitted, and as a cancelled AsyncTask its result goes to onCancelled instead
            // of onPostExecute.
            if(isRecording(device) && request.buildGetRequest() == false)
            {
                Log.d("FlyDeviceHttpManager", "Recording in progress, ignoring " + parameters.get("HTTP_REQUEST_PATH_KEY"));
                request.cancel(true);
            }

            request.executeOnExecutor(executor, new HashMap[]{parameters});
        }
    }

    private static boolean isRecording(FlyDevice device)
    {
        // A null device counts as not recording.
        return (device != null && device.getStatusCode() == 4);
    }
}
