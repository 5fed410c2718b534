/*
 * Asks the camera for storage figures, stores them on the device and announces the update.
 * onResponseStart puts "?" placeholders when no response arrives; onBodyReceived replaces them
 * with the parsed values and sets SUCCESS. handleResult broadcasts on success or cancels on a
 * server error. These methods read device without a null check, so a device must be attached.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.http.settings.StorageInfoParser;

import java.io.IOException;
import java.util.Hashtable;

public class DiskStatusRequest extends DeviceRequest {

    public DiskStatusRequest(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onResponseStart() {
        // Without a response the device shows "?" for both values instead of the previous ones.
        device.setModel("?");
        device.setStorageStatus("?");
    }

    @Override
    protected void onBodyReceived(String result) {
        try {
            Hashtable<String, Object> info = StorageInfoParser.parse(result);
            // Both values are cast to String, so the parser must return them as strings; another
            // type throws ClassCastException.
            device.setModel((String) info.get("storageTotalBytes"));
            device.setStorageStatus((String) info.get("storageUsedBytes"));
            // Set only when parsing succeeds; a parse failure leaves the earlier status for
            // handleResult.
            setResult("SUCCESS");
        } catch (IOException e) {
            Log.e("FlyDeviceDiskStatusRequest", "Failed to parse resonse Json");
        }
    }

    @Override
    protected void handleResult(String result) {
        super.handleResult(result);

        if (result.equals("SUCCESS")) {
            FlyDeviceManager.sendBroadcast(context, "flyListChanged");
            Intent intent = new Intent("BROADCAST_DISK_STATUS_FINISHED_ACTION");
            intent.putExtra("FLY_DEVICE_ID_EXTRA", deviceId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (result.equals("SERVER_ERROR")) {
            this.cancel(true);
        }
    }
}
