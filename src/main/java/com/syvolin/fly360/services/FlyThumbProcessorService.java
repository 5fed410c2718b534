/*
 * Makes thumbnails for camera media, one at a time. THUMB_CREATE broadcasts queue FlyMedia items,
 * skipping file paths already queued, and processNext takes the head of the queue when the service
 * is idle and the home device's status code is not 4. requestThumbnail downloads a preview file
 * from the camera. An extract-done broadcast then starts an offscreen render thread that saves a
 * PNG next to it, and handleMessage gets its result. After every success, failure or missing file,
 * busy is cleared and the next item starts. onDestroy unregisters the receivers, stops any render
 * and deletes all non-PNG files from the output directory.
 */
package com.syvolin.fly360.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyMedia;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.HttpManager;
import com.syvolin.fly360.http.VideoExtractRequest;
import com.syvolin.fly360.media.ThumbnailManager;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.LinkedList;

/**
 *  Creates thumbnails
 *
 */
@SuppressLint("LongLogTag")
public class FlyThumbProcessorService extends Service implements Handler.Callback {

    /**
     * Set when processNext takes an item, cleared only on extract failure, a missing file, or a
     * render result, so only one item is ever in flight.
     */
    private boolean busy = false;
    private FlyDevice device;
    /**
     * File path of the item in flight, sent back in the THUMB_CREATED broadcast.
     */
    private String currentMediaId = null;
    /**
     * FIFO queue: add appends and poll takes the head.
     */
    private LinkedList<FlyMedia> pendingMedia;
    private VideoExtractRequest thumbRequest;
    private OffscreenRenderThread renderThread;
    /**
     * Bound to the main looper with this service as its callback, so the render thread's result
     * messages are handled on the main thread.
     */
    private Handler handler;
    /**
     * Ends with the separator, so appending a file name gives a path inside the directory.
     */
    private String outputDir;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        device = (FlyApplication.getCache(this).getHomeDevice());
        if( device == null ) {
            // Without a home device the service stops itself; the other fields stay null, which
            // onDestroy checks.
            stopSelf();
            return;
        }
        pendingMedia = new LinkedList<>();
        outputDir = ThumbnailManager.getDeviceThumbnailDir(this, device) + File.separator;
        handler = new Handler(getMainLooper(), this);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        broadcastManager.registerReceiver(createThumbReceiver, new IntentFilter("com.syvolin.action.THUMB_CREATE"));
        broadcastManager.registerReceiver(cancelThumbReceiver, new IntentFilter("com.syvolin.action.THUMB_CANCEL") );
        broadcastManager.registerReceiver(extractDoneReceiver, new IntentFilter("BROADCAST_MEDIA_EXTRACT_DONE") );
        broadcastManager.registerReceiver(extractFailedReceiver, new IntentFilter("BROADCAST_MEDIA_EXTRACT_FAILED") );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Work is driven by the broadcasts registered in onCreate, not by start intents.
        return START_NOT_STICKY;
    }

    private final BroadcastReceiver createThumbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FlyThumbProcessorService", "Create thumbnail");
            FlyMedia media = intent.getParcelableExtra("extra_thumb_source");
            if(media != null) {
                // Duplicates are found by file path; the item in flight has already been polled,
                // so the same media can be queued again while it is being processed.
                for (FlyMedia mediaItem : pendingMedia) {
                    if (media.getFilePath().equals(mediaItem.getFilePath())) {
                        return;
                    }
                }
                pendingMedia.add(media);
                // Does nothing while busy, so a new item only starts here when the service is
                // idle.
                processNext();
            }
        }
    };

    private final BroadcastReceiver cancelThumbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FlyThumbProcessorService", "Cancel Thumbnail");

            FlyMedia media = intent.getParcelableExtra("extra_thumb_source");
            // Removes only the first queued match; an item already being processed is not
            // affected.
            for(int i = 0; i < pendingMedia.size(); i++) {
                if(media.getFilePath().equals(pendingMedia.get(i).getFilePath())) {
                    pendingMedia.remove(i);
                    break;
                }
            }
        }
    };

    private final BroadcastReceiver extractDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            thumbRequest = null;
            // The name is relative to outputDir.
            String fileName = intent.getStringExtra("FLY_VIDEO_EXTRACT_EXTRA");
            startRender(fileName);
        }
    };

    private final BroadcastReceiver extractFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            thumbRequest = null;
            // On extract failure the item is dropped and the queue moves on.
            busy = false;
            processNext();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d("FlyThumbProcessorService", "onDestroy()");
        // onCreate stopped early without a device; nothing was set up
        if (broadcastManager == null) {
            super.onDestroy();
            return;
        }
        broadcastManager.unregisterReceiver(createThumbReceiver);
        broadcastManager.unregisterReceiver(cancelThumbReceiver);
        broadcastManager.unregisterReceiver(extractDoneReceiver);
        broadcastManager.unregisterReceiver(extractFailedReceiver);
        thumbRequest = null;
        if(renderThread != null)
            renderThread.terminate();

        renderThread = null;
        deleteStaleThumbnails();

        super.onDestroy();

    }

    /**
     * Deletes every file in the output directory except the rendered PNG thumbnails.
     */
    private void deleteStaleThumbnails() {
        int count = 0;
        File dir = new File(outputDir);
        if(dir.exists() && dir.isDirectory()) {
            // Selects every file whose extension is not "png": "x.mp4" and "x.jpg" are deleted,
            // "x.png" is kept.
            File[] deleteMe = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String ext = LibraryCommonUtils.getFileExtension(pathname.getName());
                    return !(ext.equals("png"));
                }
            });

            for(File file : deleteMe){
                if(file.delete()){
                    count++;
                }
            }
            Log.d("FlyThumbProcessorService", count + " files deleted");
        }
    }

    private void processNext() {

        // If we're busy, it's too early to do anything.
        // Nothing is requested either while the device reports status 4.
        if(!busy && device.getStatusCode() != 4) {
            busy = true;
        } else {
            return;
        }

        // On an empty queue poll returns null and busy is reset, so the next create broadcast can
        // start work.
        FlyMedia media = pendingMedia.poll();
        if(media == null) {
            busy = false;
        } else {
            currentMediaId = media.getFilePath();
            requestThumbnail(media);
        }
    }

    private void requestThumbnail(FlyMedia media) {
        String host = null;
        // Uses the device connection's IP address, falling back to
        // FlyConnectionUtils.getCameraHost() when there is no connection or it has no address.
        if(device.getConnection() != null)
            host = device.getConnection().getIpAddress();
        if(host == null)
            host = FlyConnectionUtils.getCameraHost();

        HashMap<String, Object> params = new HashMap<>();
        params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
        params.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", device.getMacAddress());
        params.put("HTTP_REQUEST_TIME_OUT_KEY", 5000);
        params.put("HTTP_REQUEST_OUTPUT_PATH_KEY", outputDir);

        // Models for which isNonCModel is true are asked for a JPEG thumbnail; the others for a
        // video thumbnail saved as .mp4. The media file path "p" gives "Unwarped_Thumbnail_p.jpg"
        // or "Unwarped_Thumbnail_p.mp4".
        if(device.isNonCModel()) {
            params.put("HTTP_REQUEST_PATH_KEY", host + "/360fly/media/thumbnail/" + LibraryCommonUtils.removeExtension(media.getFileName()) + ".jpg");
            params.put("HTTP_REQUEST_OUTPUT_FILENAME_KEY", "Unwarped_Thumbnail_" + media.getFilePath() + ".jpg");
        } else {
            // Generate the request path for the video thumbnail.
            params.put("HTTP_REQUEST_PATH_KEY", host + "/360fly/video/thumbnail/" + media.getFileName());
            params.put("HTTP_REQUEST_OUTPUT_FILENAME_KEY", "Unwarped_Thumbnail_" + media.getFilePath() + ".mp4");
        }

        thumbRequest = new VideoExtractRequest(this.getApplicationContext());
        HttpManager.execute(device, thumbRequest, params);
    }

    private void startRender(String fileName) {

        // If the downloaded file is not there, the item is skipped and the queue moves on.
        File file = new File(outputDir + fileName);

        // File not found. Skip.
        if(!file.exists()) {
            busy = false;
            processNext();
            return;
        }

        renderThread = new OffscreenRenderThread(getApplicationContext(), OffscreenRenderThread.Mode.SCREENSHOT);
        renderThread.setVideoUrl(file.getAbsolutePath());
        renderThread.setHandler(handler);
        // The PNG takes the downloaded file's base name: "Unwarped_Thumbnail_p.mp4" gives
        // "Unwarped_Thumbnail_p.png", which deleteStaleThumbnails keeps.
        renderThread.setOutputFile(new File(outputDir), LibraryCommonUtils.removeExtension(file.getName())+".png");
        renderThread.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;

        // 10014 means the render succeeded and 10015 that it failed; any other code returns false
        // as unhandled.
        switch (msg.what){
            case 10014:
                onThumbnailCreated();
                handled = true;
            break;
            case 10015:
                onThumbnailFailed();
                handled = true;
            break;
        }
        return handled;
    }

    /**
     * Stops the render thread, reports currentMediaId as created, then frees the service for the
     * next queued item.
     */
    private void onThumbnailCreated() {

        if(renderThread != null) {
            renderThread.terminate();
        }
        renderThread = null;
        Intent intent = new Intent("com.syvolin.action.THUMB_CREATED");
        intent.putExtra("extra_thumb_created_id", currentMediaId);
        broadcastManager.sendBroadcast(intent);
        busy = false;
        processNext();
    }

    /**
     * On failure nothing is broadcast; the item is dropped and the queue moves on.
     */
    private void onThumbnailFailed(){
        if(renderThread != null) {
            renderThread.terminate();
        }
        renderThread = null;
        busy = false;
        processNext();
    }

}
