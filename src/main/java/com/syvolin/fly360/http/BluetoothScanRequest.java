/*
 * Turns a camera response body into either one Bluetooth device model or a collection of them, and
 * hands that to the listener once the request finishes. onBodyReceived runs first: it peeks at the
 * first JSON token to pick the shape and stores the parsed value in a field. handleResult later
 * reads isList to decide which stored value to pass on. The put and delete paths give the
 * endpoints for starting a scan and for removing bonds.
 */
package com.syvolin.fly360.http;

import android.content.Context;

import com.syvolin.fly360.http.model.BluetoothDeviceModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BluetoothScanRequest extends DeviceRequest
{
    /**
     * Set by onBodyReceived and read by handleResult; it tells which of the two result fields
     * holds the parsed body.
     */
    private boolean isList = false;
    private Collection<BluetoothDeviceModel> listResult = null;
    private BluetoothDeviceModel singleResult = null;

    @Override
    protected void onPostExecute(String result)
    {
        handleResult((String)result);
    }

    public BluetoothScanRequest(Context context)
    {
        super(context);
    }

    public String buildPutRequest()
    {
        return "/360fly/bluetooth/scan";
    }

    public String buildDeleteRequest()
    {
        return "/360fly/bluetooth/bonds";
    }

    @Override
    protected void onBodyReceived(String result)
    {
        try
        {
            JSONTokener json = new JSONTokener(result);
            // nextValue reads only the first value, so an object goes to the single model and
            // anything else, such as a JSON array, is parsed as a collection; a body that is not
            // valid JSON throws and leaves both results as they were.
            if(json.nextValue() instanceof JSONObject)
            {
                isList = false;
                singleResult = new Gson().fromJson(result, BluetoothDeviceModel.class);
            }
            else
            {
                isList = true;
                Type fooType = new TypeToken<Collection<BluetoothDeviceModel>>() {}.getType();
                listResult = new Gson().fromJson(result, fooType);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void handleResult(String result)
    {
        super.handleResult(result);

        if(listener != null)
        {
            if("SUCCESS".equals(result))
            {
                if(isList)
                {
                    listener.onResult(listResult);
                }
                else
                {
                    listener.onResult(singleResult);
                }
            }
            else if(result.isEmpty())
            {
                // An empty result string gives the listener true instead of a model; any other
                // status reaches no callback.
                listener.onResult(true);
            }
        }
    }
}
