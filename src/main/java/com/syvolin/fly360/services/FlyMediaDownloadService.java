/*
 * Runs background downloads requested by start intents and shows their progress in the
 * notification shade. Each start builds a DownloadRequest keyed by the uuid, or by the download
 * name when the uuid is null or empty, records it in pendingDownloads and activeRequests, marks
 * the name busy in shared preferences and posts a progress notification. Status broadcasts from
 * the requests reach downloadReceiver, which updates the notification, or on completion clears the
 * busy mark, records the file, writes its property file and has the media scanner index it. A
 * cancel intent looks up the running request by uuid and cancels it.
 */
package com.syvolin.fly360.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.http.DownloadRequest;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.HttpManager;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.util.HashMap;
import java.util.Properties;

public class FlyMediaDownloadService extends Service {

    /**
     * Per-download metadata (title, start time, date, notification base id), read by
     * downloadReceiver; entries are removed on completion, on status 3 and when execute throws.
     */
    private HashMap<String, DownloadInfo> pendingDownloads;
    /**
     * Holds only requests whose execute call returned without throwing, under the same key as
     * pendingDownloads, so a cancel intent can find them.
     */
    private HashMap<String, DownloadRequest> activeRequests;

    /**
     * Both are created together on the first successful start; the one builder is reused for every
     * download's progress notification, and each use overwrites its fields before build().
     */
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Bumped once per DownloadInfo, so each download gets its own base id, which is then mapped to
     * a progress id and a completion id.
     */
    private int notificationCounter = 0;

    /**
     * Static and loaded lazily, so every instance of the service writes to the same two preference
     * files.
     */
    private static SharedPreferences busyFilesPrefs = null;
    private static SharedPreferences downloadFilesPrefs = null;

    private Context context = null;

    private HandlerThread handlerThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        this.context = this;
        this.activeRequests = new HashMap<>();
        this.pendingDownloads = new HashMap<>();
        handlerThread = new HandlerThread("FlyDownloadVideoService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        // Progress broadcasts come through LocalBroadcastManager, so only senders in this process
        // reach the receiver; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, new IntentFilter("com.eyesee360.fly360.http.BROADCAST_ACTION_DOWNLOAD_PROGRESS"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // A cancel intent returns before any download extras are read, so it never starts a
        // download.
        if (action != null && action.equals("com.eyesee360.fly360.services.FlyVideoDownloadService.ACTION_CANCEL")) {
            final String id = intent.getStringExtra("download_uuid");

            final DownloadRequest request = activeRequests.get(id);

            if (request != null) {
                request.cancel(true);
            }

            // Removing a key that is not present leaves the map unchanged, so an unknown or
            // finished id is harmless here.
            activeRequests.remove(id);

            return START_NOT_STICKY;
        }

        String downloadName = intent.getStringExtra("download_name");
        String uuid = intent.getStringExtra("download_uuid");
        String downloadFilename = intent.getStringExtra("download_filename");
        String fileURL = intent.getStringExtra("download_url");
        String ipAddress = intent.getStringExtra("download_ip_address");
        String date = intent.getStringExtra("download_creationtime");

        startDownload(downloadName, uuid, downloadFilename, fileURL, ipAddress, date);

        // START_NOT_STICKY: if the process is killed the service is not restarted just to
        // redeliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Inner rather than static because the constructor reads and increments the service's
     * notificationCounter.
     */
    private class DownloadInfo {
        public String uuid;
        public String name;
        public String date;
        public long startTime;
        public int notificationId;

        public DownloadInfo(String uuid, String name, String date) {
            this.uuid = uuid;
            this.name = name;
            this.date = date;
            // Kept so every later progress update passes the same time to setWhen.
            this.startTime = System.currentTimeMillis();
            // Post-increment: the first download gets 0, the next 1, and so on.
            notificationId = notificationCounter++;
        }
    }


    /**
     *  Starts a download and shows a progress notification while it runs.
     * @param downloadName this is the name of the file when it is downloaded
     * @param uuid key of the download; when null or empty the download name is used instead
     * @param downloadFilename this is the output path on the device where the file will be saved locally
     * @param fileURL this is the path of the file, appended to the ip address
     * @param ipAddress address the file is requested from
     * @param creationTime creation time; its first 10 characters are stored as the date
     */
    public void startDownload(final String downloadName, final String uuid, final String downloadFilename, final String fileURL, String ipAddress, final String creationTime){
        // Keeps characters 0 to 9 of the creation time; a null value or one shorter than ten
        // characters throws here, before anything is recorded or marked busy.
        String date = creationTime.substring(0,10);

        DownloadInfo info = new DownloadInfo(uuid, downloadName, date);
        DownloadRequest request;
        // Key rule used in all three places in this method and for the request itself: uuid ""
        // with name "clip.mp4" gives the key "clip.mp4".
        if(uuid != null && !uuid.isEmpty())
        {
            pendingDownloads.put(uuid, info);
            request = new DownloadRequest(context, uuid);
        }
        else
        {
            pendingDownloads.put(downloadName, info);
            request = new DownloadRequest(context, downloadName);
        }

        // Mark file as busy so it won't get deleted by another task
        markBusy(downloadName);

        // Create request to download from the device
        HashMap<String, Object> params = new HashMap<>();
        // Plain concatenation with no separator added: ipAddress "A" and fileURL "/B" give "A/B".
        String requestPath = ipAddress + fileURL;
        Log.i("FlyVideoDownloadService", "Requesting download for: " + requestPath);
        params.put("HTTP_REQUEST_PATH_KEY", requestPath);
        params.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
        // Passed as given, even when the uuid is null or empty.
        params.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", uuid);
        params.put("HTTP_REQUEST_OUTPUT_FILENAME_KEY", downloadName);
        params.put("HTTP_REQUEST_OUTPUT_PATH_KEY", downloadFilename);

        try {
            Log.i("FlyVideoDownloadService", "Executing download request for: " + downloadName);
            // Anything thrown here or while building the notification below jumps to the catch,
            // which undoes the busy mark and both map entries.
            HttpManager.execute(FlyApplication.getCache(getApplicationContext()).getHomeDevice(), request, params);

            // The request is stored only after execute returns, so a cancel intent can reach it
            // only from then on.
            if(uuid != null && !uuid.isEmpty())
            {
                activeRequests.put(uuid, request);
            }
            else
            {
                activeRequests.put(downloadName, request);
            }

            // Fire off notification while download runs in the background
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationBuilder = new NotificationCompat.Builder(context);
            }
            notificationBuilder.setContentTitle(info.name);
            notificationBuilder.setContentText(getString(R.string.downloading));
            notificationBuilder.setWhen(info.startTime);
            notificationBuilder.setSmallIcon(R.drawable.fly_icon_logo);
            notificationBuilder.setOnlyAlertOnce(true);
            // The progress id is twice the base id, e.g. base 3 gives 6.
            notificationManager.notify(progressNotificationId(info.notificationId), notificationBuilder.build());

        } catch (Exception e) {
            // Mark file as non-busy
            clearBusy(downloadName);

            if(uuid != null && !uuid.isEmpty())
            {
                activeRequests.remove(uuid);
                pendingDownloads.remove(uuid);
            }
            else
            {
                activeRequests.remove(downloadName);
                pendingDownloads.remove(downloadName);
            }


            Log.e("FlyVideoDownloadService", "Download request failed for: " + downloadName, e);
        }
    }


    /**
     * Download status is broadcast from the DownloadRequest.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        // Reads the key, a progress fraction, a status code and the file name; status defaults to
        // -1, which matches no case, so a broadcast without a status is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String uuid = intent.getStringExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_UUID");
            double progress = intent.getDoubleExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_PROGRESS", 0.0); // [0.0 - 1.0]
            int status = intent.getIntExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_STATUS", -1);
            String name = intent.getStringExtra("com.eyesee360.fly360.http.BROADCAST_EXTRA_DOWNLOAD_NAME");

            // Looked up by the key sent in the broadcast; if no entry exists, info is null and the
            // first use below throws, which the catch at the end logs.
            DownloadInfo info = pendingDownloads.get(uuid);

            try {
                switch (status) {
                    case 1: {
                        // The cast truncates: progress 0.456 gives 45.
                        int percent = (int) (100.0 * progress);

                        notificationBuilder.setContentTitle(info.name);
                        notificationBuilder.setContentText(getString(R.string.downloading) + " (" + percent + "%)");
                        notificationBuilder.setWhen(info.startTime);
                        notificationBuilder.setSmallIcon(R.drawable.fly_icon_logo);
                        // Determinate bar with maximum 100, so percent is drawn directly.
                        notificationBuilder.setProgress(100, percent, false);
                        notificationBuilder.setOnlyAlertOnce(true);
                        notificationManager.notify(progressNotificationId(info.notificationId), notificationBuilder.build());
                        break;
                    }
                    case 2: {
                        // Remove from active requests
                        activeRequests.remove(uuid);
                        pendingDownloads.remove(uuid);

                        // Mark file as downloaded
                        markDownloaded(uuid);

                        // Mark as non-busy
                        clearBusy(info.name);

                        // Save to .property file
                        saveVideoProperties(context, name, uuid, info.date);

                        // Hide the progress notification and display a completion notification
                        notificationManager.cancel(progressNotificationId(info.notificationId));

                        // A fresh builder, so the progress bar set on the shared builder does not
                        // carry over to the completion notification.
                        NotificationCompat.Builder completionBuilder = new NotificationCompat.Builder(FlyMediaDownloadService.this.context);
                        completionBuilder.setContentTitle(info.name);
                        completionBuilder.setContentText(getString(R.string.download_complete));
                        completionBuilder.setSmallIcon(R.drawable.fly_icon_logo);
                        completionBuilder.setOnlyAlertOnce(true);
                        notificationManager.notify(completeNotificationId(info.notificationId), completionBuilder.build());

                        // Add the downloaded document to the media db if it is a recognized type.
                        String[] filePaths = new String[]{LibraryCommonUtils.getMediaPath() + name};
                        // Passing null MIME types lets the scanner infer the type from the file;
                        // with a null callback nothing is told when the scan ends.
                        MediaScannerConnection.scanFile(context, filePaths, null, null);
                        break;
                    }
                    case 3: {
                        // Remove from active requests
                        activeRequests.remove(uuid);
                        pendingDownloads.remove(uuid);

                        // Mark as non-busy
                        clearBusy(info.name);

                        // Status 3 only removes the progress notification; nothing is marked
                        // downloaded and no completion notification is shown.
                        notificationManager.cancel(progressNotificationId(info.notificationId));
                        break;
                    }
                }
            } catch (Exception e) {
                // Exceptions are logged and dropped, so one bad broadcast leaves the receiver
                // working for later ones.
                Log.e("FlyVideoDownloadService", "Error handling download broadcast for " + uuid, e);
            }
        }
    };

    private static int progressNotificationId(int range) {
        // Progress ids are always even.
        return range*2;
    }

    private static int completeNotificationId(int range) {
        // Completion ids are always odd, so they never clash with a progress id; base 0 gives 0
        // and -1.
        return range*2-1;
    }

    private void markBusy(String downloadName){
        // Mark files that are busy so they won't be deleted
        if (busyFilesPrefs == null){
            // Mode 0 is MODE_PRIVATE; the application context is used so the preferences do not
            // hold on to the service.
            busyFilesPrefs = context.getApplicationContext().getSharedPreferences("busyFilesPrefs", 0);
        }
        SharedPreferences.Editor editor = busyFilesPrefs.edit();
        // Only the presence of the key marks the file busy.
        editor.putString(downloadName, "");
        // commit writes to disk synchronously before returning.
        editor.commit();
    }

    private void clearBusy(String downloadName){
        // Mark files that are no longer busy
        if (busyFilesPrefs == null){
            busyFilesPrefs = context.getApplicationContext().getSharedPreferences("busyFilesPrefs", 0);
        }
        SharedPreferences.Editor editor = busyFilesPrefs.edit();
        // Removing a key that was never added leaves the preferences unchanged.
        editor.remove(downloadName);
        editor.commit();
    }

    private void markDownloaded(String name){
        // Mark the file as downloaded for later reference
        if (downloadFilesPrefs == null){
            downloadFilesPrefs = context.getApplicationContext().getSharedPreferences("downloadFilesPrefs", 0);
        }
        SharedPreferences.Editor editor = downloadFilesPrefs.edit();
        // As with the busy set, only the key's presence records the download.
        editor.putString(name, "");
        editor.commit();
    }


    /**
     * Static, so it can be called without a running service instance.
     */
    public static void saveVideoProperties(Context context, String filename, String uuid, String date)
    {
        // Export name, uuid and date to a property file
        Log.i("FlyVideoDownloadService", "Save video uuid, filename:" + filename);
        try
        {
            if(filename.contains("/"))
            {
                // Slashes become underscores so the name maps to one file: "a/b.mp4" becomes
                // "a_b.mp4".
                filename = filename.replace("/", "_");
            }

            Properties properties = new Properties();
            properties.setProperty("content_name", filename);
            properties.setProperty("content_uuid", uuid);
            // Properties rejects null values with a NullPointerException, so a null uuid or date
            // ends in the catch below.
            properties.setProperty("content_date", date);

            PropertyUtils.storeProperties(filename, properties);
        }
        catch(Exception e)
        {
            // The error is only logged; the caller is not told that no property file was written.
            Log.i("FlyVideoDownloadService", "Exception thrown");
            e.printStackTrace();
        }
    }


}
