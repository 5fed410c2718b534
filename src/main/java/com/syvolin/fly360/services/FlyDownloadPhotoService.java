/*
 * Downloads one photo per request into the app's external pictures directory and reports the
 * result by local broadcast. Each request is an intent carrying a media id and URL, and requests
 * are handled one at a time on the IntentService worker thread. A file already named after the
 * media id is reused instead of downloaded. Connections go only over a known Wi-Fi network found
 * by NetworkUtils, and results, including a cached hit, are sent as success or failure broadcasts
 * with one shared action.
 */
package com.syvolin.fly360.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Network;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.fly360.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FlyDownloadPhotoService extends IntentService {

    private static final String logTag = FlyDownloadPhotoService.class.getSimpleName();

    /**
     * Set once in onCreate. It is null when external storage is unavailable, and then every
     * request fails.
     */
    private File storageDir;


    public FlyDownloadPhotoService() {
        super("download-photo-service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the output directory
        storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (null == storageDir) {
            Log.e(logTag, "Failed to get the storage directory.");
            broadcastFailure();
        } else if (null == intent || !intent.hasExtra("extra_media_id") || !intent.hasExtra("extra_media_url")) {
            broadcastFailure();
        } else {
            final String mediaId = intent.getStringExtra("extra_media_id");
            final String mediaUrl = intent.getStringExtra("extra_media_url");

            Log.i(logTag, String.format("Received new download photo request: { mediaId = %s, mediaUrl = %s", mediaId, mediaUrl));
            // Check if we already have the photo
            File photoFile = new File(storageDir, mediaId + ".jpg");
            if (photoFile.exists() && photoFile.isFile()) {
                Log.d(logTag, photoFile.getAbsolutePath() + " already exists.");
                broadcastSuccess(photoFile);
                return;
            }

            try {
                URL url = new URL(mediaUrl);
                downloadFile(url, photoFile);
                Log.d(logTag, "Download successfully { url = " + mediaUrl + " }");
                broadcastSuccess(photoFile);
            } catch (Exception e) {
                Log.d(logTag, "Download failed { url = " + mediaUrl + " }");
                // Removes any partial file so that a later request for the same id does not treat
                // it as a finished download.
                photoFile.delete();
                broadcastFailure();
            }
        }

    }

    private void broadcastSuccess(File output) {
        Intent result = new Intent("com.syvolin.action.DOWNLOAD_PHOTO");
        result.putExtra("extra_download_state", 1);
        // The File travels as a Serializable extra; receivers tell the two results apart by state
        // 1 or -1.
        result.putExtra("extra_download_file", output);
        LocalBroadcastManager.getInstance(FlyDownloadPhotoService.this).sendBroadcast(result);
    }

    private void broadcastFailure() {
        Intent result = new Intent("com.syvolin.action.DOWNLOAD_PHOTO");
        result.putExtra("extra_download_state", -1);
        LocalBroadcastManager.getInstance(FlyDownloadPhotoService.this).sendBroadcast(result);
    }

    private void downloadFile(URL url, File output)
            throws IOException {
        InputStream in = null;
        FileOutputStream fos = null;
        HttpURLConnection urlConnection = null;
        try {
            // openConnection returns null when no known Wi-Fi is available. The next call on the
            // connection then throws, and onHandleIntent turns that into a failure broadcast.
            urlConnection = openConnection(url);
            /* SO_TIMEOUT: if no data being read, timeout and close socket */
            urlConnection.setReadTimeout(3000);
            urlConnection.setConnectTimeout(3000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            int statusCode = urlConnection.getResponseCode();
            // Any status other than 200 aborts before the output file is opened.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + statusCode);
            }

            // Get input stream
            in = urlConnection.getInputStream();
            fos = new FileOutputStream(output);
            // getContentLength gives -1 when the server sends no length, so the log then shows -1
            // as the total.
            long totalSize = urlConnection.getContentLength();
            // Data is copied whether or not the server reports a content length
            long downloadedSize = 0;
            byte[] buffer = new byte[2048];
            int readLength = -1;
            // read returns -1 at end of stream; each chunk of up to 2048 bytes is written and
            // logged with the running total.
            while ((readLength = in.read(buffer)) > 0) {
                fos.write(buffer, 0, readLength);
                downloadedSize += readLength;

                Log.i(logTag, "downloadedSize = " + downloadedSize
                        + " totalSize = " + totalSize);
            }
        } finally {
            // Streams are closed quietly so a close failure cannot replace an exception already in
            // flight. The connection is disconnected if one was opened.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection urlConnection = null;
        // From Android M on, the connection is bound to the found Wi-Fi Network, so traffic uses
        // that network even if another is the default. Older versions use default routing, and
        // only while connected to a known Wi-Fi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network fly360Network = NetworkUtils.findKnownWifiNetwork(getApplicationContext());
            if (null != fly360Network) {
                urlConnection = (HttpURLConnection) fly360Network.openConnection(url);
            }
        } else {
            if (NetworkUtils.isConnectedToKnownWifi(getApplicationContext())) {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
        }

        return urlConnection;
    }
}
