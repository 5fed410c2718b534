/*
 * Renders chosen ranges of a video into a new clip file in the library's video directory and then
 * hands that clip to FlyMediaPlayerActivity for preview. onCreate reads the source URL, ranges,
 * mode and the pass-through player state from the intent extras, holds a partial wake lock and
 * shows a progress overlay. The first onStart posts a delayed start that builds and starts an
 * OffscreenRenderThread. The thread reports back through a Handler whose callback is this
 * activity: progress moves the circular bar, completion adjusts the managers and makes the preview
 * image tappable, and failure returns to the main tab. Cancel and back stop the thread and reopen
 * the player on the source video.
 */
package com.syvolin.fly360.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyMediaPlayerActivity.FlyMediaPlayerSource;
import com.syvolin.fly360.activities.FlyMediaPlayerActivity.FlyMediaPlayerState;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.playerControllerUtils.PlayerCircularProgressBar;
import com.syvolin.library360.playerExport.PlaybackPositionManager;
import com.syvolin.library360.playerExport.WayPointManager;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;

/**
 * FlyCreateVideoActivity
 * <p/>
 * Renders the selected segments of a video into a new clip
 * on an OffscreenRenderThread.
 * <p/>
 * Usage:
 * <p/>
 * Intent intent = new Intent(playerActivity.this, FlyCreateVideoActivity.class);
 * intent.putExtra("videoUrl", videoUrl);
 * intent.putExtra("segments", segments);
 * intent.putExtra("mode", CUT);
 * startActivity(intent);
 */

public class FlyCreateVideoActivity extends Activity implements Handler.Callback {

    private static final String TAG = FlyCreateVideoActivity.class.getSimpleName();

    private Handler handler;
    /**
     * Non-null only while a render may be running; completion, failure, cancel and onDestroy each
     * set it to null, so stopThread is never called on a thread already reported as finished.
     */
    private OffscreenRenderThread renderThread = null;
    private String videoUrl = null;
    private String originalVideoSrc = null;
    /**
     * Passed to the render thread as cut ranges; its first entry is also the offset used to shift
     * waypoint times once the clip is done.
     */
    private float[] segments = null;
    private String deviceId = null;
    /**
     * The -1 only lasts until onCreate, because Bundle.getInt returns 0 when the "video_scale" key
     * is absent.
     */
    private int videoScale = -1;
    private FlyMediaPlayerSource playerSource = null;
    private OffscreenRenderThread.Mode mode = null;
    private WakeLock wakeLock = null;
    private WayPointManager wayPointManager = null;
    private PlaybackPositionManager playbackPositionManager = null;
    /**
     * Keeps rendering to one start per activity instance, although onStart runs again after every
     * stop.
     */
    private boolean renderRequested = false;

    private ImageView editPreviewView = null;
    private TextView clipCompleteText = null;
    private TextView clipPreviewText = null;
    private TextView clipProcessingText = null;
    private PlayerCircularProgressBar progressBar = null;

    @Override
    protected void onCreate(Bundle bundle) {

        Bundle extras = getIntent().getExtras();

        // When no "mode" extra is sent, mode stays null and startRendering sets neither a clip
        // directory nor a video URL on the thread.
        if (extras.get("mode") != null) {
            mode = (OffscreenRenderThread.Mode) extras.get("mode");
        }

        videoUrl = extras.getString("videoUrl");
        segments = extras.getFloatArray("segments");
        originalVideoSrc = extras.getString("original_video_src");
        deviceId = extras.getString("device_id");
        videoScale = extras.getInt("video_scale");
        // Either manager may be null; both are only forwarded to the next activity when present,
        // and only updated on completion when present.
        wayPointManager = (WayPointManager) extras.getSerializable("waypointmanager");
        playbackPositionManager = (PlaybackPositionManager) extras.getSerializable("playbackpositionmanager");

        if (extras.containsKey("PLAYER_SOURCE_EXTRA")) {
            playerSource = (FlyMediaPlayerSource) extras.getSerializable("PLAYER_SOURCE_EXTRA");
        } else {
            Log.d(TAG, "Setting default player source:" + FlyMediaPlayerSource.Mobile);
            playerSource = FlyMediaPlayerSource.Mobile;
        }

        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running so the render can go on with the screen off;
        // it is held for the whole life of the activity and released in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExportActivityWakeLock");
        wakeLock.acquire();

        // immersive full screen, system bars hidden
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }

        // The overlay layout is always shown in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.fly_player_controller_clip_capture_overlays);
        getWindow().setBackgroundDrawableResource(R.drawable.fly_background_facets);

        ImageView cancelButton = (ImageView) findViewById(R.id.cancel);
        cancelButton.requestFocus();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndOpenPlayer();
            }
        });

        editPreviewView = (ImageView)findViewById(R.id.edit_preview);
        editPreviewView.requestFocus();
        editPreviewView.setVisibility(View.VISIBLE);

        clipCompleteText = (TextView)findViewById(R.id.clip_complete_text);
        clipPreviewText = (TextView)findViewById(R.id.clip_preview_text);
        clipProcessingText = (TextView)findViewById(R.id.clip_processing_text);
        clipProcessingText.setVisibility(View.VISIBLE);

        // Created here on the UI thread, so all messages from the render thread are handled on the
        // main looper and can touch views directly.
        handler = new Handler(this);

        progressBar = (PlayerCircularProgressBar) findViewById(R.id.holoCircularProgressBar);
        progressBar.setDrawTransparentCircleSweepAngle(0f);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The 500 ms delay lets the overlay draw before rendering starts. onStart runs after every
        // stop, but only the first run posts a start.
        if (!renderRequested) {
            renderRequested = true;
            handler.postDelayed(progressRunnable, 500);
        }
    }

    /**
     * Kept in a field so cancelAndOpenPlayer and onDestroy can remove a start that is still
     * pending.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            startRendering();
        }
    };

    /**
     * Builds the output path from a temp name inside the video directory and copies content
     * properties from the source to that path. It then creates the thread with the application
     * context, which outlives this activity. In COMBINE mode the input is the public Movies
     * "360fly/Clips" folder; in CUT mode the input is the source URL. Both modes receive the same
     * cut ranges.
     */
    private void startRendering() {

        String clip_file_name = LibraryCommonUtils.getTempVideoName();
        File clipDirectory = LibraryCommonUtils.getVideoDirectory();

        String clipFilePath = new File(clipDirectory, clip_file_name).getAbsolutePath();
        LibraryCommonUtils.copyContentProperties(videoUrl, clipFilePath);

        renderThread = new OffscreenRenderThread(getApplicationContext(), mode);
        renderThread.setHandler(handler);
        renderThread.setOutputFile(clipDirectory, clip_file_name);

        if (mode == OffscreenRenderThread.Mode.COMBINE) {
            renderThread.setClipDirectory(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "360fly/Clips"));

        } else if (mode == OffscreenRenderThread.Mode.CUT) {
            renderThread.setVideoUrl(videoUrl);
        }

        renderThread.setCutRanges(segments);
        renderThread.start();
    }

    /**
     * Pending starts are removed and any running thread is stopped here, so no render keeps
     * posting to this activity's handler after it is gone.
     */
    @Override
    protected void onDestroy() {

        if (wakeLock != null) {
            wakeLock.release();
        }

        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
        }
        if (renderThread != null) {
            OffscreenRenderThread.stopThread(renderThread);
            renderThread = null;
        }

        super.onDestroy();

        LibraryCommonUtils.forceGarbageCollection();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button: it stops the render and reopens the player.
        super.onBackPressed();
        Log.e(TAG, "onBackPressed()");
        cancelAndOpenPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Used only on render failure. CLEAR_TOP brings an existing FlyMainActivity to the top instead
     * of stacking a new one, and "tab_pos" 1 is read by that activity.
     */
    private void openMainTab() {
        Intent intent = new Intent(getApplicationContext(), FlyMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab_pos", 1);
        startActivity(intent);
        finish();
    }

    private void cancelAndOpenPlayer() {
        Log.e(TAG, "Cancel!");
        // The pending start is removed first, so a thread cannot be created after the cancel.
        handler.removeCallbacks(progressRunnable);
        if (renderThread != null) {
            OffscreenRenderThread.stopThread(renderThread);
            renderThread = null;
        }

        // Reopens the player on the untouched source in the Normal state, with the same source,
        // device and scale extras this activity received.
        Intent intent = new Intent(getApplicationContext(), FlyMediaPlayerActivity.class);
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("full_res_video_url", videoUrl);
        intent.putExtra("state_extra", FlyMediaPlayerState.Normal);
        intent.putExtra("PLAYER_SOURCE_EXTRA", playerSource);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("video_scale", videoScale);
        intent.putExtra("HEART_EDIT_ENABLED_EXTRA", true);

        if (wayPointManager != null) {
            intent.putExtra("waypointmanager", wayPointManager);
        }

        if (playbackPositionManager != null) {
            intent.putExtra("playbackpositionmanager", playbackPositionManager);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Runs only when the preview image is tapped after completion. The clip path is rebuilt from
     * getVideoDirectory() and getTempVideoName(), the same calls startRendering used for the
     * output file. The player opens in the Preview state and keeps the source URL and source type,
     * so it can return to the original video.
     */
    public void showPreview() {
        Log.i(TAG, "Composer Success, calling MediaPlayerActivity");
        String movie_file_name = LibraryCommonUtils.getTempVideoName();
        String moviePath = LibraryCommonUtils.getVideoDirectory() + File.separator + movie_file_name;
        Intent intent = new Intent(getApplicationContext(), FlyMediaPlayerActivity.class);
        intent.putExtra("video_url", moviePath);
        intent.putExtra("full_res_video_url", moviePath);
        // The key is spelled "originial_video_url"; the receiving activity must read it with the
        // same spelling.
        intent.putExtra("originial_video_url", videoUrl);
        intent.putExtra("state_extra", FlyMediaPlayerState.Preview);
        intent.putExtra("PLAYER_SOURCE_EXTRA",playerSource);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("video_scale", videoScale);
        intent.putExtra("video_src", "VIDEO_SRC_CLIP_CAPTURE_PREVIEW");
        intent.putExtra("original_video_src", originalVideoSrc);

        if (wayPointManager != null) {
            intent.putExtra("waypointmanager", wayPointManager);
        }

        if (playbackPositionManager != null) {
            intent.putExtra("playbackpositionmanager", playbackPositionManager);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Returns true for the codes handled here. For any other code it returns false, and Handler
     * then falls back to its own handleMessage. A completion code that arrives while segments is
     * null also ends up in that fallback.
     */
    @Override
    public boolean handleMessage(Message msg) {

        boolean handled = true;
        if (msg.what == 10100) {
            // rendering progress
            updateProgress(msg);
        } else if ((msg.what == 10002 || msg.what == 10008) && segments != null) {
            // COMPLETE!
            if (playbackPositionManager != null)
                playbackPositionManager.mergeSegments(segments);

            if (segments.length > 0 && wayPointManager != null) {
                // Passes the negated start of the first range, so segments[0] = 12.5 gives
                // shiftTimes(-12.5). This moves waypoint times to match a clip that begins at that
                // point.
                wayPointManager.shiftTimes(-segments[0]);
            }

            renderThread = null;
            clipCompleteText.setVisibility(View.VISIBLE);
            clipPreviewText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(1.0f);
            clipProcessingText.setVisibility(View.GONE);
            // The preview can only be opened from here, after a completion message.
            editPreviewView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreview();
                }
            });

        } else if (msg.what == 10003 || msg.what == 10009) {
            // rendering failed
            ViewUtils.resetComposer(getApplicationContext());
            renderThread = null;
            showToast(R.string.video_composing_failed);
            openMainTab();
        } else {
            handled = false;
        }
        return handled;
    }

    private void updateProgress(Message msg) {
        // arg2 carries a percentage that is scaled to the 0..1 range the bar expects; for example,
        // 45 becomes 0.45. Because the handler already runs on the UI thread, runOnUiThread
        // executes the update at once.
        final float progress = (float) msg.arg2;
        if (progressBar != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FlyCreateVideoActivity.this.progressBar.setProgress(progress * 0.01f);
                }
            });
        }
    }

    /**
     * Posting to the UI thread allows the method to be called from any thread.
     */
    private void showToast(final int resId) {
        FlyCreateVideoActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FlyCreateVideoActivity.this, resId, Toast.LENGTH_LONG).show();
            }
        });
    }
}
