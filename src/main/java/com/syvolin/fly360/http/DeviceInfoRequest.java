/*
 * Fetches the camera's identity details and either records only its MAC address or copies the
 * parsed fields onto the known device, then announces the outcome by local broadcast.
 * onBodyReceived sets result to one of two success codes, depending on whether a device is
 * attached. handleResult maps each code to its broadcast, cancels on a server error, and counts
 * down the latch if one is set.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.http.settings.DeviceInfo;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class DeviceInfoRequest extends DeviceRequest
{
	/**
	 * Filled with the MAC address in onBodyReceived and put in each broadcast as the device id
	 * extra; it stays empty if parsing fails.
	 */
	private String deviceId = "";
	/**
	 * Counted down after each handleResult call so a thread waiting on it can continue; it is used
	 * only when non-null.
	 */
	private CountDownLatch latch;
	
	@Override
    protected void onPostExecute(String result)
    {
    	handleResult((String)result);
    }
    
    public DeviceInfoRequest(Context context)
    {
    	super(context);
    }
    
    @Override
    protected void onPreExecute()
    {
    	super.onPreExecute();
    }
    
    /**
     * Overridden with an empty body, so whatever the parent does at this step does not run for
     * this request.
     */
    @Override
    protected void onResponseStart()
    {
    }
    
    @Override
    protected void onCancelled()
    {
    	Log.i("FlyDeviceInfoRequest", "Fly info onCancelled() called");
    	// A cancelled AsyncTask ends here instead of in onPostExecute, so a missing host or a
    	// failed send is reported through this failure broadcast.
    	FlyDeviceManager.sendBroadcast(context, "BROADCAST_INFO_REQUEST_FAILED_ACTION");
    	super.cancel(true);
    }
    
    @Override
    protected void onBodyReceived(String line)
    {
    	Log.v("FlyDeviceInfoRequest", "Device info response: " + line);
		DeviceInfo deviceInfo = new DeviceInfo();
		try
		{
			deviceInfo.parse(line);
			// With no device yet, the request only learns the network camera's id, and the
			// distinct result code selects the network-finished broadcast.
			if(device == null)
			{
			    deviceId = deviceInfo.getMacAddress();
                result = "INFO_NETWORK_SUCCESS";
				Log.d("FlyDeviceInfoRequest", "Device ID: " + deviceId);
			}
			else
			{
				device.setName(deviceInfo.getName());
				device.setSerialNumber(deviceInfo.getModel());
				device.setBoardRevision(deviceInfo.getHardwareVersion());
				device.setHardwareVersion(deviceInfo.getBleVersion());
				device.setBleFirmwareVersion(deviceInfo.getSoftwareVersion());
				device.setFirmwareVersion(deviceInfo.getSerial());
				device.setMacAddress(getContext(), deviceInfo.getMacAddress());
				deviceId = deviceInfo.getMacAddress();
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
    		// Only the full-detail path sends flyListChanged, since only that path changes a
    		// stored device.
    		FlyDeviceManager.sendBroadcast(context, "flyListChanged");
    		Intent intent = new Intent("BROADCAST_INFO_REQUEST_FINISHED_ACTION");
            intent.putExtra("FLY_DEVICE_ID_EXTRA", this.deviceId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    	}
    	else if(result.equals("SERVER_ERROR"))
    	{
    		this.cancel(true);
    	}
        else if(result.equals("INFO_NETWORK_SUCCESS"))
        {
            Intent intent = new Intent("BROADCAST_INFO_NETWORK_REQUEST_FINISHED_ACTION");
            intent.putExtra("FLY_DEVICE_ID_EXTRA", this.deviceId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    	
    	// Runs after every status that handleResult sees, failures included.
    	if(this.latch != null)
    	{
    		this.latch.countDown();
    	}
    }
}
