package com.syvolin.fly360.services.upload;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.UserSessionStore;
import com.syvolin.fly360.data.User;
import com.syvolin.fly360.services.upload.events.CancelUploadEvent;
import com.syvolin.fly360.services.upload.events.NoUserEvent;
import com.syvolin.fly360.services.upload.events.UploadCompletedEvent;
import com.syvolin.fly360.services.upload.events.UploadErrorEvent;
import com.syvolin.fly360.services.upload.events.UploadFailedEvent;
import com.syvolin.fly360.services.upload.events.UploadQueuedEvent;
import com.syvolin.fly360.services.upload.events.UploadStartedEvent;
import com.syvolin.fly360.services.upload.events.UploadStateEvent;
import com.syvolin.library360.utils.PropertyUtils;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This Service handles all the upload requests.
 */
public class UploadService extends Service {

    private static final String logTag = UploadService.class.getSimpleName();

    /**
     * A manager to check for an user and get a token
     */
    private UserSessionStore sessionManager;

    /**
     * Executor for video uploads
     */
    private ThreadPoolExecutor videoExecutor;

    /**
     * Executor for thumbnail uploads
     */
    private ThreadPoolExecutor thumbnailExecutor;

    /**
     * Keyed by task id. A task stays here until it fails, completes or is cancelled, and the
     * service only stops when this is empty.
     */
    private ConcurrentMap<String, UploadTask> uploadTasks;

    private SharedPreferences pendingUploadsPrefs;

    private SharedPreferences startedUploadsPrefs;

    @Override
    public void onCreate() {
        super.onCreate();

        sessionManager = ServiceLocator.getDataStore(this);

        // Both map filename to task id: pending means queued but not started, started means in
        // progress. They outlive the process, and cancel looks tasks up by filename through them.
        pendingUploadsPrefs = getSharedPreferences("pending_uploads_pref", MODE_PRIVATE);
        startedUploadsPrefs = getSharedPreferences("started_uploads_pref", MODE_PRIVATE);

        uploadTasks = new ConcurrentHashMap<>();

        // Core and maximum size 2: at most two videos upload at once, and the rest wait in the
        // unbounded queue. Core threads do not time out by default, so the 1 s keep-alive has no
        // effect here.
        videoExecutor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        thumbnailExecutor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // Needed for the @Subscribe methods below. onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we have no user we notify and stop if idle
        if (sessionManager.getUser() == null) {
            EventBus.getDefault().post(new NoUserEvent());
            return stopIfIdle();
        }

        // Parse the intent
        if (intent != null && "com.syvolin.action.ACTION_START_UPLOAD".equals(intent.getAction())) {

            // Create a upload task from this intent
            UploadTask task = createTask(intent, sessionManager.getUser());

            // Stop the service if idle when we have no task after all
            if (task == null){
                return stopIfIdle();
            }

            // Grab the task UUID as a reference
            String uuid = task.getId();

            // Check if we're already uploading this file
            if (uploadTasks.containsKey(uuid)) {
                Log.e(logTag, "Preventing upload with id " + uuid + " to be uploaded twice!");
                return stopIfIdle();
            }

            final String filename = task.getFile().getName();

            Properties videoProperties = PropertyUtils.loadProperties(task.getFile().getPath());

            // A missing or malformed content_size or content_duration_in_seconds is reported as a
            // failed upload.
            try {
                long contentLength = Long.parseLong(videoProperties.getProperty("content_size"));

                // 2000 × 1024 × 1024 = 2,097,152,000 bytes. The size limit and the 300 s (5 min)
                // duration limit both report error code 1.
                if (contentLength > 2000L * 1024 * 1024) {
                    EventBus.getDefault().post(new UploadErrorEvent(filename, 1));

                    return stopIfIdle();
                }

                float duration = Float.parseFloat(videoProperties.getProperty("content_duration_in_seconds"));

                if (duration > 300) {
                    EventBus.getDefault().post(new UploadErrorEvent(filename, 1));

                    return stopIfIdle();
                }
            } catch (NumberFormatException | NullPointerException e) {
                Log.e(logTag, "Invalid video properties for " + filename, e);
                EventBus.getDefault().post(new UploadFailedEvent(filename));

                return stopIfIdle();
            }

            // The filename is recorded and announced before the runnable is submitted. That way a
            // cancel can find the task and clients see queued before started.
            pendingUploadsPrefs.edit().putString(filename, uuid).apply();
            EventBus.getDefault().post(new UploadQueuedEvent(filename));

            // Must be stored before execute, or the worker's first state event would find no task
            // and be ignored.
            uploadTasks.put(uuid, task);

            // Submit a Runnable to the video ThreadPoolExecutor for execution at some time in the future
            videoExecutor.execute(task.getUploadRunnable());

            return START_STICKY;
        }
        // We do not have any upload job to execute, stop if idle
        else {
            return stopIfIdle();
        }
    }

    /**
     * Stops the service and returns START_NOT_STICKY only when no task is tracked. Otherwise it
     * keeps running as sticky.
     */
    private int stopIfIdle() {
        if (uploadTasks.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        } else {
            return START_STICKY;
        }
    }

    /**
     * Create a new upload task for the given start intent
     */
    private UploadTask createTask(Intent intent, User user) {
        // Extract upload parameters from the intent
        UploadTaskParameters params = intent.getParcelableExtra("extra_upload_params");

        // Missing extra: no task. configure below throws IllegalArgumentException for missing
        // files, which also yields no task.
        if (params == null) {
            return null;
        }

        // Create the upload task
        UploadTask task = new UploadTask();

        // Pass the task parameters to the task
        try {
            task.configure(params, user.getAuthToken());
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "Could not configure upload task", e);
            return null;
        }

        return task;
    }

    /**
     * Called when this service is no longer used and is being destroyed
     */
    @Override
    public void onDestroy() {
        // Unregistering first means no state events are handled while tearing down.
        EventBus.getDefault().unregister(this);

        super.onDestroy();

        // Only clears each task's active flag. shutdown still lets queued runnables start, and the
        // thumbnail uploader returns at its first isActive check.
        cancelActiveUploads();

        // Shut down our thread pool executors by calling shutdown(). Previously
        // submitted tasks are executed, but no new tasks will be accepted.
        videoExecutor.shutdown();
        thumbnailExecutor.shutdown();

        // Clear our scheduled tasks
        uploadTasks.clear();

       Log.d(logTag, "UploadService destroyed");
    }

    private void cancelActiveUploads() {
        if (!uploadTasks.isEmpty()) {
            Set<String> uuids = uploadTasks.keySet();
            for (String uuid : uuids) {
                UploadTask task = uploadTasks.get(uuid);
                task.cancel();
            }
        }
    }

    /**
     * Looks in pending first, then started. A filename in neither is ignored and posts no event.
     * Error code 0 marks a cancel, as opposed to 1 for the limits above.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelUploadEvent(CancelUploadEvent event) {
        // Cancel uploads for this task
        String uuid = null;

        if (pendingUploadsPrefs.contains(event.getFilename())) {
            uuid = pendingUploadsPrefs.getString(event.getFilename(), null);
        }

        if (uuid == null && startedUploadsPrefs.contains(event.getFilename())) {
            uuid = startedUploadsPrefs.getString(event.getFilename(), null);
        }

        if (uuid != null) {
            UploadTask task = uploadTasks.get(uuid);
            if (task != null) {
                task.cancel();
            }
            pendingUploadsPrefs.edit().remove(event.getFilename()).apply();
            startedUploadsPrefs.edit().remove(event.getFilename()).apply();
            uploadTasks.remove(uuid);

            // Send the cancelled notification
            EventBus.getDefault().post(new UploadErrorEvent(event.getFilename(), 0));
            stopIfIdle();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadStateEvent(UploadStateEvent event) {
        // Events for ids already removed, such as after a cancel, are ignored.
        if (!uploadTasks.containsKey(event.getTaskId())) {
            return;
        }

        // Retrieve the task relative to this state change
        UploadTask task = uploadTasks.get(event.getTaskId());
        String uuid = task.getId();
        String filename = task.getFile().getName();

        switch (event.getState()) {
            // Failed
            case -1:
                EventBus.getDefault().post(new UploadFailedEvent(filename));

                startedUploadsPrefs.edit().remove(filename).apply();

                // Remove entry from upload tasks
                uploadTasks.remove(uuid);
                stopIfIdle();
                break;
            // Started
            case 1:
                pendingUploadsPrefs.edit().remove(filename).apply();
                startedUploadsPrefs.edit().putString(filename, uuid).apply();

                EventBus.getDefault().post(new UploadStartedEvent(filename));
                break;
            // Video uploaded
            case 2:
                // Submit a Runnable to the image ThreadPoolExecutor for execution at some time in the future
                thumbnailExecutor.execute(task.getThumbnailRunnable());
                break;
            // Completed
            case 3:
                // Save upload video uuid to video metadata file
                startedUploadsPrefs.edit().remove(filename).apply();

                Properties videoProperties = PropertyUtils.loadProperties(task.getFile().getPath());
                videoProperties.setProperty("upload_uuid", task.getVideoId());

                PropertyUtils.storeProperties(task.getFile().getPath(), videoProperties);

                // Remove entry from upload tasks
                uploadTasks.remove(uuid);

                EventBus.getDefault().post(new UploadCompletedEvent(filename));
                stopIfIdle();
                break;
            default:
                break;
        }
    }
}
