/*
 * Asks the camera to extract a video and reports the outcome by local broadcast. Success carries
 * the output file name, while a server error or a cancellation sends the failed action. The status
 * itself comes from the parent's body handling.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class VideoExtractRequest extends DeviceRequest {

    public VideoExtractRequest(Context context) {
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
    protected void onBodyReceived(String line) {
        Log.i("FlyDeviceVideoExtractRequest", "Response is: " + line);
        // The parent's handling sets the status that handleResult later reads.
        super.onBodyReceived(line);
    }

    @Override
    protected void handleResult(String result) {
        super.handleResult(result);

        Log.i("FlyDeviceVideoExtractRequest", "Result is: " + result);

        if (result.equals("SUCCESS")) {
            Log.i("FlyDeviceVideoExtractRequest", "Video extract done");
            Intent intent = new Intent("BROADCAST_MEDIA_EXTRACT_DONE");
            intent.putExtra("FLY_VIDEO_EXTRACT_EXTRA", this.outputFileName);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (result.equals("SERVER_ERROR")) {
            Log.i("FlyDeviceVideoExtractRequest", "cancelling");
            Intent intent = new Intent("BROADCAST_MEDIA_EXTRACT_FAILED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    }

    /**
     * A cancelled AsyncTask ends here instead of in handleResult, so the failed broadcast is sent
     * from both places.
     */
    @Override
    protected void onCancelled() {
        Intent intent = new Intent("BROADCAST_MEDIA_EXTRACT_FAILED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
