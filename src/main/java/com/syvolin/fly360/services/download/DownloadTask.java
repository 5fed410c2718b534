package com.syvolin.fly360.services.download;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Bundles a {@link DownloadWorker} and an {@link ExportWorker}.
 */
class DownloadTask implements DownloadWorker.Callback2, ExportWorker.ExportCallback {

    private Runnable downloadRunnable;
    private Runnable exportRunnable;
    private String mediaId;
    private URL url;
    private File outputFile;
    /**
     * Volatile because cancel is called from the receiver on the main thread while workers read
     * the flag on executor threads.
     */
    private volatile boolean active;

    /**
     * A weak reference, so a task does not keep the service alive; once the service is collected,
     * statuses and progress are dropped.
     */
    private WeakReference<DownloadService> serviceRef;

    DownloadTask() {
        super();
        // The workers are built once and kept across init calls. This is why the service can
        // remove a queued runnable by identity.
        downloadRunnable = new DownloadWorker(this);
        exportRunnable = new ExportWorker(this);
    }

    /**
     * This call is mandatory to prepare the {@link DownloadTask} for a download request.
     *
     * @param service The service to report the status to.
     * @param request The request to download.
     */
    void init(DownloadService service, DownloadRequest request) {
        serviceRef = new WeakReference<>(service);
        mediaId = request.getMediaId();
        url = request.getUrl();
        // The file lands in the app-specific external Downloads directory under the requested
        // name.
        outputFile = new File(service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), request.getOutputFilename());
        active = true;
    }

    /**
     * Invoked to cancel both the download and export runnables.
     */
    void cancel() {
        active = false;
    }


    /**
     * Invoked to clear resources used by this object before pooling.
     */
    void release() {
        if (serviceRef != null) {
            serviceRef.clear();
            serviceRef = null;
        }
    }

    /**
     * @return The {@link DownloadWorker} instance.
     */
    Runnable getDownloadRunnable() {
        return downloadRunnable;
    }

    /**
     * @return The {@link ExportWorker} instance.
     */
    Runnable getExportRunnable() {
        return exportRunnable;
    }

    /**
     * Reports only while the service is still reachable through the weak reference.
     */
    private void notifyService(int status) {
        if (serviceRef.get() != null) serviceRef.get().handleTaskStatus(this, status);
    }

    @Override
    public void onDownloadResult(int result) {
        // Any result but -1 moves the task on to the export step
        notifyService(result != -1 ? 1 : -1);
    }

    @Override
    public void onProgress(int progress) {
        // Notify progress
        if (serviceRef.get() != null) {
            // Each broadcast carries the media id and the latest percentage.
            Intent progressIntent = new Intent("com.syvolin.action.DOWNLOAD_PROGRESS");
            progressIntent.putExtra("extra_media_id", mediaId);
            progressIntent.putExtra("extra_progress", progress);
            LocalBroadcastManager.getInstance(serviceRef.get()).sendBroadcast(progressIntent);
        }
    }

    @Override
    public void onExportResult(int result) {
        // Any result but -1 marks the task as completed
        notifyService(result != -1 ? 2 : -1);
    }

    @Override
    public String getMediaId() {
        return mediaId;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public File getOutputFile() {
        return outputFile;
    }

    @Override
    public boolean isActive() {
        return active;
    }
}
