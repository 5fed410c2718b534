/*
 * Downloads a media file from the camera to local storage while broadcasting its progress to the
 * app under the download's UUID. The working file is outputPath plus the file name shortened by
 * four characters. On success it is renamed to the full name, or to a numbered variant if that
 * name is taken. Progress intents carry status 0 at start, 1 with a fraction while loading, 2 with
 * the final name when done, and 3 on cancel. A separate completion broadcast follows status 2.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.util.HashMap;

public class DownloadRequest extends DeviceRequest {
    private final String downloadUuid;

    public DownloadRequest(Context context, String downloadUuid) {
        super(context);
        setBaseUrl("http://");
        this.downloadUuid = downloadUuid;
    }

    @Override
    protected void parseParameters(HashMap<String, Object>... params) {
        super.parseParameters(params);
        // The full name is kept as the request key before the name is shortened. For example,
        // clip.mp4 stays the key while the working file becomes clip; this relies on a
        // three-letter extension.
        setRequestKey(outputFileName);
        //Chop off the extension
        outputFileName = outputFileName.substring(0, outputFileName.length() - 4);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Intent intent = new Intent("com.eyesee360.fly360.http.BROADCAST_ACTION_DOWNLOAD_PROGRESS");
        // Broadcasts the Intent to receivers in this app.
        intent.putExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_UUID", downloadUuid);
        intent.putExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_STATUS", 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void publishPercent(double values, double contentLength) {
        if (!isCancelled()) {
            Intent intent = new Intent("com.eyesee360.fly360.http.BROADCAST_ACTION_DOWNLOAD_PROGRESS");
            // Broadcasts the Intent to receivers in this app.
            intent.putExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_UUID", downloadUuid);
            intent.putExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_STATUS", 1);
            // Progress is sent as a fraction of the content length, so 512 of 2048 bytes sends
            // 0.25.
            intent.putExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_PROGRESS", values / contentLength);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled download removes its partial file, so no half-written clip is left in the
        // output folder.
        File file = new File(this.outputPath + this.outputFileName);
        try {
            file.delete();
        } catch(Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("com.eyesee360.fly360.http.BROADCAST_ACTION_DOWNLOAD_PROGRESS");
        // Broadcasts the Intent to receivers in this app.
        intent.putExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_UUID", downloadUuid);
        intent.putExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_STATUS", 3);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void handleResult(String result) {
        super.handleResult(result);
        Log.i("FlyDeviceMediaRequest", "Result is: " + result);
        File fileTemp = new File(outputPath + outputFileName);
        // A server error cancels the task and drops the partial file, and no finished broadcast is
        // sent.
        if(result.equals("SERVER_ERROR")) {
            cancel(true);
            try {
                fileTemp.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        //Assumes a SUCCESS result
        } else {
            int index = 0;
            //Check to see if the file already exists
            File file = new File(outputPath + getRequestKey());
            // Tries numbered names until one is free. With clip.mp4 and clip-1.mp4 already
            // present, the loop ends at clip-2.mp4 with index 2.
            while(file.exists()) {
                String filename =  LibraryCommonUtils.removeExtension(getRequestKey()) + "-" + String.valueOf(++index) + ".mp4";
                file = new File(outputPath + filename);
            }
            //Get the new name if necessary
            if(index > 0) {
                // The key is updated so that the finished broadcast reports the name actually used
                // on disk.
                setRequestKey(LibraryCommonUtils.removeExtension(getRequestKey()) + "-" + String.valueOf(index) + ".mp4");
            }
            //Finally rename the fileTemp to have the correct name
            try {
                fileTemp.renameTo(file);
            } catch(Exception e) {
                e.printStackTrace();
            }
            //Send the finished intent
            Intent intent = new Intent("com.eyesee360.fly360.http.BROADCAST_ACTION_DOWNLOAD_PROGRESS");
            // Broadcasts the Intent to receivers in this app.
            intent.putExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_UUID", downloadUuid);
            intent.putExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_STATUS", 2);
            intent.putExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_NAME", getRequestKey());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            //Send an intent to let the listeners know that there is a new file
            Intent finishIntent = new Intent("com.eyesee360.fly360.http.BROADCAST_ACTION_DOWNLOAD_COMPLETE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(finishIntent);
        }
    }
}
