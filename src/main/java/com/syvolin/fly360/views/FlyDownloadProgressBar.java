/*
 * Shows download progress for a single media id, taken from local broadcasts. The receiver is
 * registered only while the view is attached to a window and unregistered on detach, so updates
 * that arrive while detached are lost. Progress is reset to 0 on every attach and on every
 * setMediaId call. A broadcast moves the bar only when its id extra equals the stored mediaId and
 * it carries a progress extra.
 */
package com.syvolin.fly360.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

public class FlyDownloadProgressBar extends ProgressBar {
    private static final String TAG = FlyDownloadProgressBar.class.getSimpleName();
    private String mediaId;
    /**
     * Obtained in every constructor because both attach and detach use it, and they run only after
     * construction.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FlyDownloadProgressBar(Context context) {
        super(context);
        initLocalBroadcastManager(context);
    }

    public FlyDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLocalBroadcastManager(context);
    }

    public FlyDownloadProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLocalBroadcastManager(context);
    }

    private void initLocalBroadcastManager(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Listens for the download-progress action. The registration lasts until
        // onDetachedFromWindow removes it.
        localBroadcastManager.registerReceiver(progressReceiver, new IntentFilter("com.syvolin.action.DOWNLOAD_PROGRESS"));

        setProgress(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        localBroadcastManager.unregisterReceiver(progressReceiver);

        super.onDetachedFromWindow();
    }

    public void setMediaId(String mediaId) {
        Log.d(TAG, "setMediaId() { mediaId = " + mediaId + " }");

        // Only this field decides which broadcasts apply. A broadcast already delivered for the
        // old id is not undone, but the next line resets the bar to 0.
        this.mediaId = mediaId;
        setProgress(0);
    }

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While no media id has been set, every broadcast is ignored.
            if (mediaId != null) {
                // This local variable shadows the field. It holds the id from the intent, while
                // the qualified FlyDownloadProgressBar.this.mediaId below is the id this bar
                // follows.
                final String mediaId = intent.getStringExtra("extra_media_id");
                // -1 is the fallback when the intent has no progress extra, and such intents are
                // skipped below.
                final int progress = intent.getIntExtra("extra_progress", -1);

                if (progress != -1 && mediaId.equals(FlyDownloadProgressBar.this.mediaId)) {
                    setProgress(progress);
                }
            }
        }
    };
}
