/*
 * Fetches the camera's activation flag, stores it on the device as its GPS-enabled setting, and
 * announces completion by local broadcast. onBodyReceived parses the body and sets SUCCESS only
 * when a device is attached. handleResult broadcasts on success, cancels on a server error, then
 * counts down the latch if one exists. A cancelled task sends a failure broadcast instead.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.http.settings.ActivationParser;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class PreferencesRequest extends DeviceRequest
{
    private CountDownLatch latch;

    @Override
    protected void onPostExecute(String result)
    {
        handleResult((String)result);
    }

    public PreferencesRequest(Context context)
    {
        super(context);
        // Set in the constructor so that onPreExecute, which joins the base URL and host, already
        // uses https.
        setBaseUrl("https://");
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected void onResponseStart()
    {
    }

    @Override
    protected void onCancelled()
    {
        Log.i("FlyDevicePreferencesRequest", "actdebug:Fly info onCancelled() called");
        // A cancelled AsyncTask ends here instead of in onPostExecute, so send errors and a
        // missing host surface as this failure broadcast.
        FlyDeviceManager.sendBroadcast(context, "BROADCAST_PREF_REQUEST_FAILED_ACTION");

        super.cancel(true);
    }

    @Override
    protected void onBodyReceived(String line)
    {
        Log.i("FlyDevicePreferencesRequest", "actdebug:Fly Pref response string is: " + line);

        ActivationParser parser = new ActivationParser();

        try
        {
            parser.parse(line);
            // Without a device the parsed flag is dropped and result stays unchanged, so no done
            // broadcast is sent.
            if(device == null)
            {
                Log.d("FlyDevicePreferencesRequest", "actdebug:Fly Device is null");
            }
            else
            {
                Log.i("FlyDevicePreferencesRequest", "actdebug:isActivated is: " + parser.getActivated());

                device.setGpsEnabled(parser.getActivated());
                result = "SUCCESS";
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void handleResult(String result)
    {
        super.handleResult(result);

        if(result.equals("SUCCESS"))
        {
            Intent intent = new Intent("BROADCAST_PREF_REQUEST_DONE_ACTION");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        else if(result.equals("SERVER_ERROR"))
        {
            this.cancel(true);
        }

        // Counted down after every status that handleResult sees, failures included.
        if(this.latch != null)
        {
            this.latch.countDown();
        }
    }
}
