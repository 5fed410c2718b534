package com.syvolin.fly360.services.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.fly360.utils.Preconditions;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Can be started with an Intent containing a {@link DownloadRequest}.
 * <p>
 * The request is handle creating a new task and executing the download and export.
 * <p>
 * All new requests will be kept in a queue.
 * <p>
 * This service binds a {@link android.content.BroadcastReceiver} looking for
 * <b>'com.syvolin.action.CANCEL_DOWNLOAD'</b> broadcasts.
 */
public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();

    private ConcurrentMap<String, DownloadTask> activeTasks;
    private Queue<DownloadTask> taskPool;

    private ThreadPoolExecutor downloadExecutor;
    private ThreadPoolExecutor copyExecutor;

    private SharedPreferences busyFilesPrefs;
    private SharedPreferences downloadFilesPrefs;

    @Override
    public void onCreate() {
        super.onCreate();

        activeTasks = new ConcurrentHashMap<>();
        // Holds only recycled tasks for reuse, not pending requests.
        taskPool = new LinkedBlockingQueue<>();

        // Each executor has two fixed threads and an unbounded queue, so execute never rejects
        // while running and extra work waits. Core size equals max size, so the one-second
        // keep-alive never ends these threads.
        downloadExecutor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        copyExecutor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // Both stores use the media id as key and value. The busy store marks tasks in progress,
        // and the download store marks exported media.
        busyFilesPrefs = getSharedPreferences("busyFilesPrefs", MODE_PRIVATE);
        downloadFilesPrefs = getSharedPreferences("downloadFilesPrefs", MODE_PRIVATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter("com.syvolin.action.CANCEL_DOWNLOAD"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int startModes;

        // A null intent (as after a sticky restart) or an intent without a request starts nothing.
        // The return mode then comes from stopIfIdle.
        if (intent == null) startModes = stopIfIdle();
        else {
            DownloadRequest request = intent.getParcelableExtra("extra_download_request");
            if (request == null) startModes = stopIfIdle();
            else {
                Log.d(TAG, String.format("New request received: %s", request));
                DownloadTask task = startTask(request);
                Log.d(TAG, String.format("Task created: %s", task));
                startModes = START_STICKY;
            }
        }

        return startModes;
    }

    /**
     * Stops the service and returns START_NOT_STICKY only when activeTasks is empty; otherwise
     * returns START_STICKY.
     */
    private int stopIfIdle() {
        int startMode;
        if (activeTasks.isEmpty()) {
            stopSelf();
            startMode = START_NOT_STICKY;
        } else startMode = START_STICKY;
        return startMode;
    }

    private DownloadTask startTask(DownloadRequest request) {
        DownloadTask task = taskPool.poll();
        if (task == null) {
            task = new DownloadTask();
        }
        // init must run before the runnable is queued, since the worker reads the url and output
        // file from the task.
        task.init(this, request);
        SharedPreferences.Editor busyFiles = busyFilesPrefs.edit();
        busyFiles.putString(task.getMediaId(), task.getMediaId());
        busyFiles.apply();
        // Registered before execute, so a fast status callback that removes the entry cannot run
        // ahead of this put.
        activeTasks.put(task.getMediaId(), task);
        downloadExecutor.execute(task.getDownloadRunnable());
        return task;
    }

    private void stopDownload(String mediaId) {
        Log.d(TAG, "stopDownload: { mediaId= " + mediaId + " }");
        // An unknown media id is ignored.
        DownloadTask task = activeTasks.get(mediaId);
        if (task != null) {
            // cancel only clears the active flag; a worker already running stops at its next
            // isActive check.
            task.cancel();
            // This drops the runnable only if it is still waiting in the queue. The same runnable
            // instance is reused per task, so it matches what was submitted.
            downloadExecutor.remove(task.getDownloadRunnable());
            activeTasks.remove(mediaId);
            SharedPreferences.Editor busyFiles = busyFilesPrefs.edit();
            busyFiles.remove(mediaId);
            busyFiles.apply();
        }
    }

    /**
     * Only flags each task as inactive; entries and busy marks are left in place.
     */
    private void cancelAll() {
        if (!activeTasks.isEmpty()) {
            Iterator<String> itr = activeTasks.keySet().iterator();
            while (itr.hasNext()) {
                DownloadTask task = activeTasks.get(itr.next());
                if (task != null) task.cancel();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no cancel broadcast arrives during teardown. shutdown still
        // runs queued runnables, which then see the inactive flag and end.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        cancelAll();
        downloadExecutor.shutdown();
        copyExecutor.shutdown();
        activeTasks.clear();
        super.onDestroy();
    }

    /**
     * Invoked from the {@link DownloadTask} instances.
     *
     * @param downloadTask The {@link DownloadTask} instance reporting the status.
     * @param status       The current download status.
     */
    void handleTaskStatus(DownloadTask downloadTask, int status) {
        // Called from executor threads. Status 1 queues the export, 2 means exported, -1 means
        // failed; any other value is ignored.
        Preconditions.requireNonNull(downloadTask);
        switch (status) {
            case 1: // download finished, start the export
                copyExecutor.execute(downloadTask.getExportRunnable());
                break;
            case 2: // export finished
                busyFilesPrefs.edit().remove(downloadTask.getMediaId()).apply();
                SharedPreferences.Editor downloadFiles = downloadFilesPrefs.edit();
                downloadFiles.putString(downloadTask.getMediaId(), downloadTask.getMediaId());
                downloadFiles.apply();

                Intent intent = new Intent("com.syvolin.action.DOWNLOAD_COMPLETE");
                intent.putExtra("extra_media_id", downloadTask.getMediaId());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                // Removal and recycling come last, because recycleTask clears the task's service
                // reference.
                activeTasks.remove(downloadTask.getMediaId());
                recycleTask(downloadTask);
                break;
            case -1: // download or export failed
                busyFilesPrefs.edit().remove(downloadTask.getMediaId()).apply();
                Intent failedIntent = new Intent("com.syvolin.action.DOWNLOAD_FAILED");
                failedIntent.putExtra("extra_media_id", downloadTask.getMediaId());
                LocalBroadcastManager.getInstance(this).sendBroadcast(failedIntent);

                activeTasks.remove(downloadTask.getMediaId());
                recycleTask(downloadTask);
                break;
        }
    }

    /**
     * Cancels the download of the media id carried by a cancel broadcast.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extra_media_id are ignored.
            if (intent != null && intent.hasExtra("extra_media_id")) {
                String mediaId = intent.getStringExtra("extra_media_id");
                stopDownload(mediaId);
            }
        }
    };

    /**
     * Invoked from the {@link DownloadService#handleTaskStatus(DownloadTask, int)} callback to
     * recycle the task, clearing out the resources and add it to the queue.
     *
     * @param downloadTask The task to recycle.
     */
    private void recycleTask(DownloadTask downloadTask) {
        // Release the resources reference
        downloadTask.release();
        // Re-add the object to the pool
        taskPool.offer(downloadTask);
    }
}
