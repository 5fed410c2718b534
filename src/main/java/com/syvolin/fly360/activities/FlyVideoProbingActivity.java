/*
 * Runs a one-time test of which video features this device can handle, then shows and stores the
 * outcome. A background thread copies the bundled test clips to storage. Then probes run one at a
 * time on an OffscreenRenderThread, and a playback probe also drives a FlyMediaPlayer. Each probe
 * is guarded by a 60 second Timer, and every report from the preparer, the render thread and the
 * timeout is funnelled through the UI-thread Handler into handleMessage, which records the
 * RenderSettings and starts the next probe. When none remain, showResults builds the results list,
 * and pressing the button then writes pass flags to SharedPreferences and finishes; static helpers
 * let other code decide whether probing must be forced.
 */
package com.syvolin.fly360.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.offScreenRenderers.VideoTransition;
import com.syvolin.library360.player.FlyMediaPlayer;
import com.syvolin.library360.playerFilters.GPUFilters;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.Mp4MetadataReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FlyVideoProbingActivity extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnVideoSizeChangedListener,
        Handler.Callback, AbsListView.OnScrollListener {

    private static final String TAG = "FlyVideoProbingActivity";

    /**
     * Name of the SharedPreferences file that holds the done flag, the recorded versions and one
     * boolean per probe.
     */
    private static final String PROBING_PREFS = "ProbingPrefs";
    /**
     * Prefix for the probe output file names built in startNextProbe.
     */
    private static final String ProbingFilePrefix = ".probing_";

    /**
     * Preference keys: the done flag and the Android and app versions recorded at the last saved
     * run.
     */
    private static final String ProbeDone = "Done";
    private static final String AndroidVersion = "AndroidVersion";
    private static final String AppVersion = "AppVersion";

    // Handler messages:
    private static final int MESSAGE_PROBING_PROGRESS = 30000;
    /**
     * Posted by VideoPreparer when copying a clip fails; handleMessage then finishes the activity.
     */
    private static final int MESSAGE_PROBING_FAILED = 30001;
    /**
     * Posted by VideoPreparer once every clip is copied and measured; handleMessage then starts
     * the first real probe.
     */
    private static final int MESSAGE_PROBING_GO = 30002;
    /**
     * Posted by sendProbeResult after a timeout, with arg1 holding the probe index and obj holding
     * the render worker.
     */
    private static final int MESSAGE_PROBING_ISSUE = 20000;
    /**
     * Delay before ProbeTimeoutTask checks on a probe that has not reported back.
     */
    private static final long PROBING_TIMEOUT_MS = 60000L;


    // Probing will try all of these:
    private enum Videos {
        /**
         * Test clips, each with a raw resource, a display label and a file name. filePath,
         * frameCount, width and height are filled in by prepareVideos. Enum constants live for the
         * whole process, so these values outlive any one activity instance.
         */
        Video_1504x1504_30fps(R.raw.probing_1504x1504_30fps, "360\u00B0 1504x1504 @ 30 FPS", ".probing_1504x1504_30fps.mp4"),
        Video_1728x1728_60fps(R.raw.probing_1728x1728_60fps, "360\u00B0 1728x1728 @ 60 FPS", ".probing_1728x1728_60fps.mp4"),
        Video_2560x1440_30fps(R.raw.probing_2560x1440_30fps, "POV 2560x1440 @ 30 FPS", ".probing_2560x1440_30fps.mp4"),
        Video_2880x2880_30fps(R.raw.probing_2880x2880_30fps, "360\u00B0 2880x2880 @ 30 FPS", ".probing_2880x2880_30fps.mp4");

        private final String fileSuffix;
        /**
         * Set by prepareVideos to the storage directory plus fileSuffix, and read by
         * startNextProbe as the data source and render input.
         */
        private String filePath;
        private final int rawResId;
        private final String label;
        /**
         * Sample count read from the copied file; showResults compares it with the worker's
         * duration to judge playback speed.
         */
        private int frameCount;
        private int width, height;

        /**
         * Only the resource, label and suffix are fixed here; the remaining fields stay at their
         * defaults until prepareVideos runs.
         */
        Videos(int resId, String label, String suffix) {
            this.rawResId = resId;
            this.label = label;
            this.fileSuffix = suffix;
        }

        public String getFileSuffix() {
            return fileSuffix;
        }

        public int getFrameCount() {
            return frameCount;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getLabel() {
            return label;
        }

        public int getRawResId() {
            return rawResId;
        }

        public void setFrameCount(int frameCount) {
            this.frameCount = frameCount;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        /**
         * Written on the preparer thread and read on the UI thread only after MESSAGE_PROBING_GO.
         */
        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }

    ;

    // These features will be tested in this order:
    private enum Mode {
        /**
         * Each probe pairs a render mode with a test clip and a preference/analytics key.
         * Separator entries carry a null render mode and a null key, and every check in this class
         * uses that null to tell them apart.
         */
        Playback_1504x1504_30fps(OffscreenRenderThread.Mode.PLAYBACKTEST, Videos.Video_1504x1504_30fps, "Can_Playback_1504x1504_30fps"),
        Playback_2880x2880_30fps(OffscreenRenderThread.Mode.PLAYBACKTEST, Videos.Video_2880x2880_30fps, "Can_Playback_2880x2880_30fps"),
        Playback_1728x1728_60fps(OffscreenRenderThread.Mode.PLAYBACKTEST, Videos.Video_1728x1728_60fps, "Can_Playback_1728x1728_60fps"),
        Playback_2560x1440_30fps(OffscreenRenderThread.Mode.PLAYBACKTEST, Videos.Video_2560x1440_30fps, "Can_Playback_2560x1440_30fps"),
        Edit_1504x1504_30fps(OffscreenRenderThread.Mode.COMPOSER_360, Videos.Video_1504x1504_30fps, "Can_Edit_1504x1504_30fps"),
        Edit_2880x2880_30fps(OffscreenRenderThread.Mode.COMPOSER_360, Videos.Video_2880x2880_30fps, "Can_Edit_2880x2880_30fps"),
        Edit_1728x1728_60fps(OffscreenRenderThread.Mode.COMPOSER_360, Videos.Video_1728x1728_60fps, "Can_Edit_1728x1728_60fps"),
        Edit_2560x1440_30fps(OffscreenRenderThread.Mode.COMPOSER_360, Videos.Video_2560x1440_30fps, "Can_Edit_2560x1440_30fps"),
        WatchMe_1504x1504_30fps(OffscreenRenderThread.Mode.COMPOSER_CROPPED, Videos.Video_1504x1504_30fps, "Can_WatchMe_1504x1504_30fps"),
        WatchMe_2880x2880_30fps(OffscreenRenderThread.Mode.COMPOSER_CROPPED, Videos.Video_2880x2880_30fps, "Can_WatchMe_2880x2880_30fps"),
        WatchMe_1728x1728_60fps(OffscreenRenderThread.Mode.COMPOSER_CROPPED, Videos.Video_1728x1728_60fps, "Can_WatchMe_1728x1728_60fps"),
        Equirectangular_1504x1504_30fps(OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR, Videos.Video_1504x1504_30fps, "Can_Share_1504x1504_30fps"),
        Equirectangular_2880x2880_30fps(OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR, Videos.Video_2880x2880_30fps, "Can_Share_2880x2880_30fps"),
        Equirectangular_1728x1728_60fps(OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR, Videos.Video_1728x1728_60fps, "Can_Share_1728x1728_60fps"),
        Transitions_1504x1504_30fps(OffscreenRenderThread.Mode.COMPOSER_TRANSITION, Videos.Video_1504x1504_30fps, "Can_Transition_1504x1504_30fps"),
        Transitions_2880x2880_30fps(OffscreenRenderThread.Mode.COMPOSER_TRANSITION, Videos.Video_2880x2880_30fps, "Can_Transition_2880x2880_30fps"),
        Transitions_1728x1728_60fps(OffscreenRenderThread.Mode.COMPOSER_TRANSITION, Videos.Video_1728x1728_60fps, "Can_Transition_1728x1728_60fps"),
        Transitions_2560x1440_30fps(OffscreenRenderThread.Mode.COMPOSER_TRANSITION, Videos.Video_2560x1440_30fps, "Can_Transition_2560x1440_30fps"),
        // These are just section headers in the results:
        Separator_1504x1504_30fps(null, Videos.Video_1504x1504_30fps, null),
        Separator_2880x2880_30fps(null, Videos.Video_2880x2880_30fps, null),
        Separator_1728x1728_60fps(null, Videos.Video_1728x1728_60fps, null),
        Separator_2560x1440_30fps(null, Videos.Video_2560x1440_30fps, null);

        /**
         * Null only for separators; startNextProbe, onCreate, saveResults and showResults all test
         * this field to skip them.
         */
        final OffscreenRenderThread.Mode renderMode;
        final Videos video;
        /**
         * Used as the SharedPreferences key in saveResults. The constant's name(), not this value,
         * is what goes to analytics and into output file names.
         */
        final String analyticsName;
        /**
         * Mutable state on a shared enum constant. showResults sets it and saveResults reads it
         * for every real probe.
         */
        boolean passed;
        /**
         * Height reported for a successful probe, set to 0 first in showResults and sent as the
         * analytics value.
         */
        int exportedHeight;

        Mode(OffscreenRenderThread.Mode mode, Videos video, String analyticsName) {
            this.renderMode = mode;
            this.video = video;
            this.analyticsName = analyticsName;
            passed = false;
            exportedHeight = 0;
        }

        public OffscreenRenderThread.Mode getRenderMode() {
            return renderMode;
        }

        public Videos getVideo() {
            return video;
        }

        public String getAnalyticsName() {
            return analyticsName;
        }

        public void setPassed(boolean value) {
            passed = value;
        }

        public boolean isPassed() {
            return passed;
        }

        public void setExportedHeight(int value) {
            exportedHeight = value;
        }

        public int getExportedHeight() {
            return exportedHeight;
        }
    }

    ;

    // This will hold settings
    Context context = null;
    /**
     * Cached on first use by getPrefs and shared by every instance and the static helpers. It is
     * built from the application context, so no activity is kept alive through it.
     */
    private static SharedPreferences probingPrefs = null;

    /**
     * Order matters in two ways. A separator must be followed by a real probe, because
     * startNextProbe skips only one null-mode entry per step. Each Playback probe must come
     * before the Edit and Transition probes of the same video, because showResults sets the
     * playbackXPassed flags while walking this list and reads them for later entries.
     */
    private Mode[] modes = new Mode[]{Mode.Separator_1504x1504_30fps,
            Mode.Playback_1504x1504_30fps,
            Mode.Edit_1504x1504_30fps,
            Mode.WatchMe_1504x1504_30fps,
            Mode.Equirectangular_1504x1504_30fps,
            Mode.Transitions_1504x1504_30fps,

            Mode.Separator_1728x1728_60fps,
            Mode.Playback_1728x1728_60fps,
            Mode.Edit_1728x1728_60fps,
            Mode.WatchMe_1728x1728_60fps,
            Mode.Equirectangular_1728x1728_60fps,
            Mode.Transitions_1728x1728_60fps,

            Mode.Separator_2560x1440_30fps,
            Mode.Playback_2560x1440_30fps,
            Mode.Edit_2560x1440_30fps,
            Mode.Transitions_2560x1440_30fps,

            Mode.Separator_2880x2880_30fps,
            Mode.Playback_2880x2880_30fps,
            Mode.Edit_2880x2880_30fps,
            Mode.WatchMe_2880x2880_30fps,
            Mode.Equirectangular_2880x2880_30fps,
            Mode.Transitions_2880x2880_30fps,
    };

    /**
     * Both versions are captured in showResults and written by saveResults, so they describe the
     * run whose results are being saved.
     */
    private String androidVersion = null;   // Active android version.
    private String appVersion = null;   // App version.

    /* Remember which playback probes passed; used for hints on later results.
     */
    private boolean playback1504Passed = false;
    private boolean playback2880Passed = false;
    private boolean playback1728Passed = false;
    private boolean playback2560Passed = false;


    // Variables for UI:
    private boolean firstProbe = true;
    /**
     * Index into modes of the probe that is running. It stays -1 until the first probe starts. The
     * timeout task and handleMessage compare it with the index carried by their messages so that
     * stale reports are dropped.
     */
    private int currentProbeIndex = -1;
    /**
     * Non-null exactly while a probe is running; startNextProbe refuses to start another until
     * handleMessage clears it.
     */
    private OffscreenRenderThread renderThread = null;
    /**
     * Parallel to modes: entry i holds the worker reported for probe i, or null for separators.
     */
    private OffscreenRenderThread.RenderSettings[] renderResults = new OffscreenRenderThread.RenderSettings[modes.length];
    private FlyMediaPlayer mediaPlayer = null;
    /**
     * Created on the thread that builds the activity, the main thread, so messages from the
     * preparer, render and timer threads are all handled on the UI thread in handleMessage.
     */
    private Handler handler = new Handler(this);
    /**
     * Holds the timeout for the current probe only; replaced per probe and cancelled when the
     * probe reports back.
     */
    private Timer timeoutTimer = null;
    private RelativeLayout rootLayout;
    /**
     * Storage directory chosen by prepareVideos, also passed to the render thread as the output
     * directory.
     */
    private File mediaDir = null;
    /**
     * Set by sendProbeResult once a timeout has been reported, so that handleMessage does not stop
     * a thread the timeout task already stopped.
     */
    private boolean timedOut = false;
    private String analyticsCategory = null;
    /**
     * When true, showResults leaves the button as a scroll prompt, and back presses are ignored
     * until onScroll marks probing complete.
     */
    private boolean scrollRequired = false;
    private ProgressDialog progressDialog = null;
    private Button goButton = null;
    private ListView resultsList = null;
    private TextView messageView = null;
    private TextView headerView = null;
    private final ArrayList<ResultItem> resultItems = new ArrayList<>();
    /**
     * Once true, the button saves results and closes the activity instead of starting probes.
     */
    private boolean probingComplete = false;
    /**
     * Current probe's progress text, reused as the prefix for render progress updates.
     */
    private String probeLabel = null;
    /**
     * Number of real probes, with separators excluded, shown as the denominator of the progress
     * counter.
     */
    private int totalProbes = 0;
    /**
     * One-based count of probes started so far, including ones skipped because the MediaPlayer
     * failed to prepare.
     */
    private int index = 0;

    // One line of the results list:
    class ResultItem {
        /**
         * Text shown by the list row; an empty string produces a spacer row.
         */
        public final String text;
        /**
         * Style resource that getView applies to the row; MediumAlertsTextCenter rows are also
         * centred horizontally.
         */
        public final int styleRes;

        public ResultItem(String text, int styleRes) {
            this.text = text;
            this.styleRes = styleRes;
        }

        /**
         * ArrayAdapter fills each row's TextView from toString, so returning text is what makes
         * the item appear.
         */
        @Override
        public String toString() {
            return text;
        }
    }
    ;

    /**
     * Task for timing out an unresponsive render thread.
     */
    private class ProbeTimeoutTask extends TimerTask {

        /**
         * Only used by the first pass, to arm a second pass in case stopThread blocks.
         */
        Timer retryTimer;
        /**
         * False for the task scheduled by startNextProbe; true for the follow-up task, which only
         * reports and does not stop the thread again.
         */
        boolean retry = false;
        /**
         * Index of the probe this task guards, compared against the activity's currentProbeIndex
         * so that a timeout from a finished probe does nothing.
         */
        int probeIndex = -1;
        FlyVideoProbingActivity activity = null;
        OffscreenRenderThread.Mode mode = null;

        public ProbeTimeoutTask(FlyVideoProbingActivity act, OffscreenRenderThread.Mode mode, int probeIndex, boolean retry) {
            this.activity = act;
            this.probeIndex = probeIndex;
            this.mode = mode;
            this.retry = retry;
        }

        // Kill un-cooperative thread (only if still running):
        public void run() {

            //If thread has not changed!
            if(this.probeIndex == activity.currentProbeIndex) {
                //We want to test with the current thread:
                OffscreenRenderThread thread = activity.renderThread;
                // Acts only on a thread that has started, has not ended, and whose status code is
                // neither 2 nor -1. The code then checks that the worker's mode is still the one
                // this task was scheduled for.
                if ( null != thread && Thread.State.TERMINATED != thread.getState() && Thread.State.NEW != thread.getState() &&
                        2 != thread.getStatusCode() &&
                        -1 != thread.getStatusCode()) {
                    final OffscreenRenderThread.RenderSettings settings = thread.getWorker();
                    if(settings != null && settings.getMode() == this.mode) {
                        if(!this.retry) {
                            retryTimer = new Timer();
                            // Arms a second report 3 seconds out before the possibly blocking
                            // stopThread call. If stopThread returns in time, the retry is
                            // cancelled below. If it hangs longer, the retry fires and still
                            // reports the probe as failed.
                            retryTimer.schedule(new ProbeTimeoutTask(this.activity, this.mode, this.probeIndex, true), 3000);
                            //Try to stop the thread (it may have finished and sent new probe
                            // already):
                            OffscreenRenderThread.stopThread(thread);
                            retryTimer.cancel();
                            retryTimer.purge();
                            retryTimer = null;
                        }
                        // Reached on both passes. sendProbeResult re-checks the probe index on the
                        // UI thread, and if both passes post before the first report is handled,
                        // handleMessage drops the second because the index has moved on.
                        activity.sendProbeResult(this.probeIndex);
                    } //Skip canceling OpenGL thread that is not matching the current mode:
                } //Skip canceling - already terminated or not started yet
            } //Don't do anything with OpenGL if old probe
        }
    }
    ;

    /**
     * Video preparation runs in a separate thread.
     */
    private class VideoPreparer implements Runnable {
        /**
         * The activity's Handler, through which progress and the final GO or FAILED message reach
         * handleMessage.
         */
        private Handler handler = null;

        public VideoPreparer(Handler handler) {
            this.handler = handler;
        }

        /**
         * Runs on its own thread, started from the first startNextProbe call. The UI thread only
         * waits for the message sent at the end.
         */
        public void run() {
            boolean result = prepareVideos();

            // Drops copy-progress updates still queued, so none of them overwrites the dialog
            // after the go or fail message.
            handler.removeMessages(MESSAGE_PROBING_PROGRESS);
            if (null != handler) {
                handler.sendMessage(handler.obtainMessage(result ? MESSAGE_PROBING_GO : MESSAGE_PROBING_FAILED));
            }

        }

        /**
         * This copies the video files to disk and stores their paths.
         * They are found using LibraryCommonUtils.getVideoStorageDir()
         *
         * @return True if all videos were successfully prepared. False on failure, probing cannot continue.
         */
        private boolean prepareVideos() {
            // Stays false when the storage directory is missing or any copy fails; the caller
            // turns that into MESSAGE_PROBING_FAILED and the activity finishes.
            boolean result = false;

            // Written on the preparer thread. startNextProbe reads it on the UI thread only after
            // MESSAGE_PROBING_GO is posted.
            mediaDir = LibraryCommonUtils.getVideoStorageDir();

            // Storage dir may be unavailable:
            if (null == mediaDir) {
                Log.e(TAG, "ERROR: couldn't open MediaStorageDir!");
            } else {
                final String mediaPath = mediaDir.getAbsolutePath();

                final Videos[] videos = Videos.values();
                int i = 0;
                for (Videos video : videos) {
                    // Generate progress for media file copying:
                    int startMsg = i * 100 / videos.length;
                    // With four clips each one gets a 25-point band: the third clip (i = 2)
                    // reports from 50 up to 75 percent.
                    int maxMsg = 100 / videos.length;
                    // Create destination file:
                    String file = mediaPath + File.separator + video.getFileSuffix();
                    video.setFilePath(file);
                    // Copy files from raw resources:
                    try {
                        // Any exception, including one from opening the resource, ends preparation
                        // at once, and later clips are not copied.
                        copyRawResource(video.getRawResId(), file, startMsg, maxMsg);
                    } catch (Exception e) {
                        Log.e(TAG, "ERROR: Couldn't copy raw resource to: " + file);
                        return result;
                    }
                    // If the resolution cannot be read, width and height keep their previous
                    // values, which are 0 in a fresh process. An exact-size check in showResults
                    // can then never match.
                    video.setFrameCount(Mp4MetadataReader.getSampleCount(file));
                    Point res = LibraryCommonUtils.getContentResolution(file);
                    if (null != res) {
                        video.setWidth(res.x);
                        video.setHeight(res.y);
                    }
                    Log.i(TAG, "Video " + file + " framesCount:" + video.getFrameCount() + " res:" + video.getWidth() + "x" + video.getHeight());
                    i++;
                }

                result = true;
            }

            return result;
        }

        /**
         * Copy a raw resource to disk.
         * Sends copying progress while copying
         *
         * @param resId
         * @param dstPath
         * @param start
         * @param range
         */
        private void copyRawResource(int resId, String dstPath, int start, int range) throws IOException {
            // Copies in 1 KB chunks and reports progress against the resource's full length.
            final byte[] readBuf = new byte[1024];
            int readLen = 0;
            long percentageStep = -1;
            long bytesWritten = 0;
            long bytesTotal = 0; // Count bytes so that we can update a progress bar.
            // The length comes from a file descriptor on the raw resource. The descriptor is
            // closed right away, and the data is read again through a plain stream below.
            AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
            bytesTotal = afd.getLength();
            afd.close();

            // Try-with-resources closes both the resource stream and the output file, even when a
            // read or write throws.
            try (InputStream rawRes = getResources().openRawResource(resId);
                 FileOutputStream out = new FileOutputStream(dstPath)) {
                while ((readLen = rawRes.read(readBuf)) > 0) {
                    out.write(readBuf, 0, readLen);
                    bytesWritten += readLen;
                    // pct is the share of this clip's band done so far. For example, with range 25
                    // and half the bytes written, pct is 12.
                    final long pct = bytesWritten * range / bytesTotal;
                    // Sends only when the overall percentage changes and lands on a multiple of 5.
                    // With start 25, pct 12 gives 37 and is skipped, while pct 15 gives 40 and is
                    // sent.
                    if (null != handler && pct != percentageStep && (pct + start) % 5 == 0) {
                        // If percentage changed, send progress notification.
                        handler.sendMessage(handler.obtainMessage(MESSAGE_PROBING_PROGRESS, 0, (int) (pct + start)));
                        percentageStep = pct;
                    }
                }
            }
        }
    }
    ;


    /**
     * Activity lifecycle methods.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the intro text, finds the views and counts the real probes; no probing starts
        // until the button is pressed.
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_fly_probing);
        rootLayout = (RelativeLayout) findViewById(R.id.fly_probing);
        ViewUtils.applyTypeface(rootLayout, FlyApplication.getTypeface(getApplicationContext()));

        messageView = (TextView) findViewById(R.id.fly_probing_message);
        String message = getString(R.string.probing_intro1) + "\n\n" + getString(R.string.probing_intro2) + "\n\n" + getString(R.string.probing_intro3) + "\n\n" + getString(R.string.probing_intro4);
        // A changed Android version takes priority over a changed app version in the intro prefix.
        // Both checks compare against values saved by an earlier run.
        if (isAndroidVersionChanged(this)) {
            message = getString(R.string.probing_intro_os) + " " + message;
        } else if (isAppVersionChanged(this)) {
            message = getString(R.string.probing_intro_app) + " " + message;
        }
        messageView.setText(message);
        headerView = (TextView) findViewById(R.id.fly_probing_header_textView);
        goButton = (Button) findViewById(R.id.fly_probing_go);
        resultsList = (ListView) findViewById(R.id.fly_probing_listView);
        resultsList.setVisibility(View.GONE);

        // Counts only entries with a render mode. The current list has 22 entries, 4 of them
        // separators, so the counter reads out of 18.
        totalProbes = modes.length;
        for (Mode mode : modes) {
            if (mode.getRenderMode() == null)
                totalProbes--;
        }

        if (shouldForceProbe(this)) {
            // The category is decided before this run saves anything, so it reflects why the
            // screen was opened: forced when probing was never done or a version changed.
            analyticsCategory = "Device Probing/Forced";
        } else {
            analyticsCategory = "Device Probing/Voluntary";
        }
        GoogleAnalyticsUtils.sendScreenView(this, analyticsCategory);
    }

    @Override
    public void onDestroy() {
        // Tears down everything a probe may still hold, in order: dialog, timeout, render thread,
        // then player. Player release errors are ignored.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }

        // Stop thread:
        if (renderThread != null) {
            OffscreenRenderThread.stopThread(renderThread);
            renderThread = null;
        }

        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
            }
            mediaPlayer = null;
        }

        // Looks the storage directory up again instead of using the field, so cleanup also runs
        // when preparation never set it. The local variable hides the field.
        File mediaDir = LibraryCommonUtils.getVideoStorageDir();
        if (mediaDir != null) {
            LibraryCommonUtils.deleteOldFiles(mediaDir.getAbsolutePath(), File.separator + ".probing", 0L, false, false);
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        // The listener is attached only when no probe is running, which includes the first start.
        // Once attached it stays, and later onStart calls just re-enable the button.
        super.onStart();

        // If no probing is running, show go button:
        if (currentProbeIndex >= 0 && !probingComplete)
            goButton.setEnabled(false);
        else {
            // Covers both states: before probing starts and after it completes. The click handler
            // checks probingComplete to tell them apart.
            goButton.setEnabled(true);
            goButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    messageView.setVisibility(View.GONE);

                    // Disabled at once so repeated taps cannot start probing twice or save twice.
                    goButton.setEnabled(false);
                    // If probing is complete, this button closes the activity.
                    // Otherwise, it starts probing
                    if (probingComplete) {
                        // Store the probing results:
                        saveResults();
                        // Results are saved only through this path; leaving the activity any other
                        // way stores nothing.
                        finish();
                    } else {
                        // The first call only starts clip preparation; later probes are started
                        // from handleMessage.
                        startNextProbe();
                    }
                }
            });
        }

        // Shows the dialog again after the activity returns to the foreground while probing is
        // still running.
        if (progressDialog != null)
            progressDialog.show();
        // Keeps the screen awake while the activity is started, since probes can run for a minute
        // each.
        rootLayout.setKeepScreenOn(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed only while a scroll is required and the results have not been fully
        // seen.
        if (!scrollRequired || probingComplete) {
            super.onBackPressed();
        }
    }

    /**
     * Returns the shared probing preferences, creating them on first call from the application
     * context so that static callers can pass any context.
     */
    public static SharedPreferences getPrefs(Context ctx) {
        if (probingPrefs == null) {
            probingPrefs = ctx.getApplicationContext().getSharedPreferences(PROBING_PREFS, Context.MODE_PRIVATE);
        }
        return probingPrefs;
    }

    /**
     * Save results to SharedPreferences
     */
    private void saveResults() {
        // Always records that probing was done and the versions captured in showResults. This
        // turns shouldForceProbe false until a version changes, even when no per-probe results are
        // written.
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(ProbeDone, true);
        editor.putString(AndroidVersion, androidVersion);
        editor.putString(AppVersion, appVersion);
        // Only save results if the basic playback probe succeeded:
        if (playback1504Passed) {
            // Per-probe flags are written only when the basic 1504 playback passed; otherwise keys
            // stored by an earlier run are left unchanged.
            for (Mode mode : modes) {
                if (null != mode.getRenderMode()) {
                    editor.putBoolean(mode.getAnalyticsName(), mode.isPassed());
                    Log.i(TAG, "Result:" + mode.getAnalyticsName() + ": " + mode.isPassed() + " res:" + mode.getExportedHeight());
                }
            }
        }
        else
            Log.i(TAG, "Not storing results!");
        // commit writes synchronously, so the flags are on disk before finish runs.
        editor.commit();
    }

    /**
     * Returns the installed package's versionName, or "Unknown" if the package info cannot be
     * read.
     */
    public static String getAppVersion(Context ctx) {
        PackageInfo info = null;
        try {
            info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
        }
        return (null == info ? "Unknown" : info.versionName);
    }

    /**
     * @param ctx Context of the calling activity/service.
     * @return True if version has changed
     */
    public static boolean isAndroidVersionChanged(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        boolean result = false;

        String oldVer = prefs.getString(AndroidVersion, null);
        // A recorded version that differs from Build.VERSION.RELEASE counts as a change; the new
        // value is recorded only when saveResults runs.
        if (null != oldVer && !oldVer.equalsIgnoreCase(Build.VERSION.RELEASE)) {
            result = true;
            Log.i(TAG, "New Android version:" + Build.VERSION.RELEASE + " old:" + oldVer);
        }
        return result;
    }

    /**
     * Same rule as the Android check, but against the package versionName. An "Unknown" current
     * version differs from any real stored one.
     */
    public static boolean isAppVersionChanged(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        String curVer = getAppVersion(ctx);
        boolean result = false;

        String oldVer = prefs.getString(AppVersion, null);
        if (null != oldVer && !oldVer.equalsIgnoreCase(curVer)) {
            result = true;
            Log.i(TAG, "New App version:" + curVer + " old:" + oldVer);
        }
        return result;
    }

    /**
     * Reads the done flag that saveResults sets; false when this app has never saved probing
     * results.
     */
    public static boolean isProbeDone(Context ctx) {
        return getPrefs(ctx.getApplicationContext()).getBoolean(ProbeDone, false);
    }

    /**
     * Checks if a new Android or app version is used, and also if previous probing was run or not.
     *
     * @param ctx Context
     * @return True if probing is needed.
     */
    public static boolean shouldForceProbe(Context ctx) {
        // For example, a device that was probed before but has since had a system update returns
        // true here because the stored Android version differs.
        return !isProbeDone(ctx) || isAndroidVersionChanged(ctx) || isAppVersionChanged(ctx);
    }

    /**
     * Hops from the timer thread to the UI thread and turns a timeout into a MESSAGE_PROBING_ISSUE
     * carrying the probe index and the worker's current settings.
     */
    private void sendProbeResult(final int probeIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                //If thread has not changed!
                if (null != renderThread && currentProbeIndex == probeIndex) {
                    // The timer's only task has already run, so the reference is just dropped here
                    // without cancelling it.
                    timeoutTimer = null;
                    // Set on the UI thread. handleMessage reads it so it won't stop the thread a
                    // second time, and clears it before the next probe.
                    timedOut = true;
                    // The worker is taken from renderThread at the moment of posting;
                    // handleMessage stores it as this probe's result and marks it mirrored.
                    handler.sendMessage(handler.obtainMessage(MESSAGE_PROBING_ISSUE, probeIndex, 0, renderThread.getWorker()));
                }
            }
        });
    }

    /**
     * Maps a render mode to its caption string; null or any other mode yields "Unknown".
     */
    private String getModeLabel(OffscreenRenderThread.Mode renderMode) {
        String label = "Unknown";
        if (renderMode == OffscreenRenderThread.Mode.COMPOSER_360)
            label = getString(R.string.probing_editing);
        else if (renderMode == OffscreenRenderThread.Mode.COMPOSER_CROPPED)
            label = getString(R.string.probing_hd_export);
        else if (renderMode == OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR)
            label = getString(R.string.probing_sharing_export);
        else if (renderMode == OffscreenRenderThread.Mode.PLAYBACKTEST)
            label = getString(R.string.probing_playback);
        else if (renderMode == OffscreenRenderThread.Mode.COMPOSER_TRANSITION)
            label = getString(R.string.probing_transitions);
        return label;
    }

    /**
     * Starts the next real probe and returns true, or returns false when the list is exhausted so
     * that handleMessage can show the results. The first call only starts clip preparation. Later
     * calls come from handleMessage, after it has cleared renderThread.
     */
    private boolean startNextProbe() {

        // Returns true without starting anything, so the caller does not treat a duplicate call as
        // the end of probing.
        if (null != renderThread) {
            Log.e(TAG, "Already probing!?");
            return true;
        }

        // Create default dialog before continuing:
        if (null == progressDialog) {
            // Progress dialog until probing is complete
            progressDialog = new ProgressDialog(this);
            // The dialog cannot be dismissed by the user; it is removed only when results are
            // shown or the activity is destroyed.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.probing_preparing));
            progressDialog.setMax(100);
            // Spinner style shows no bar, so progress is reported through the message text set by
            // updateProgress.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        //Prepare videos only on first probe:
        if (firstProbe) {
            // It's the first time, prepare videos:
            firstProbe = false;

            // Copying runs off the UI thread; its MESSAGE_PROBING_GO brings control back here via
            // handleMessage.
            Thread proberThread = new Thread(new VideoPreparer(handler));
            proberThread.start();

            // Returns true while preparation is in flight; currentProbeIndex stays -1 until the go
            // message arrives.
            return true;
        }

        // Look for next probe:
        currentProbeIndex++;
        // Moves to the next entry. The first call after preparation goes from -1 to 0, which is a
        // separator, and the block below advances it to 1, the 1504 playback probe.
        if (currentProbeIndex >= modes.length) {
            // No more probing:
            return false;
        }
        // "Non-modes" have null renderMode:
        if (null == modes[currentProbeIndex].getRenderMode()) {
            // Separators never get a result. Only one is skipped, so two separators in a row would
            // be run as a probe with a null mode.
            renderResults[currentProbeIndex] = null;
            currentProbeIndex++;
            if (currentProbeIndex >= modes.length) {
                // No more probing:
                return false;
            }
        }

        // Counted before the player is prepared, so a probe skipped below still uses a counter
        // value.
        index++;

        final Mode mode = modes[currentProbeIndex];
        Log.i(TAG, "startNextProbe() Mode:" + mode.name());
        final OffscreenRenderThread.Mode renderMode = mode.getRenderMode();

        // If this is a playback test, create a media player to playback the video:
        if (renderMode == OffscreenRenderThread.Mode.PLAYBACKTEST) {
            // A playback probe needs a real player. It is prepared synchronously here on the UI
            // thread, and handleMessage later reads its video size and releases it.
            mediaPlayer = new FlyMediaPlayer();
            mediaPlayer.setContext(this);
            try {
                mediaPlayer.setDataSource(mode.getVideo().getFilePath());
                // If setting the source or preparing fails, the probe is recorded as failed
                // without running.
                mediaPlayer.prepare();
            } catch (Exception e) {
                Log.e(TAG, "Error preparing MediaPlayer, skipping test!");
                try {
                    mediaPlayer.release();
                } catch (Exception e1) {

                }
                mediaPlayer = null;
                // Create a worker only to hold the failed result:
                renderThread = new OffscreenRenderThread(this, renderMode);
                // A render thread is built only to create a worker that holds the result; the
                // thread itself is never started and is dropped at once.
                renderResults[currentProbeIndex] = renderThread.createWorker(renderMode);
                renderResults[currentProbeIndex].setMirrored(true);
                renderThread = null;
                // So just skip to next test.. Then this test will be set to have failed!
                return startNextProbe();
            }
            // Listen to stop message from player:
            mediaPlayer.setOnErrorListener(this);
            // These callbacks let the player end the probe: completion cancels the render thread
            // and an error terminates it.
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
        }

        // Update progress dialog:
        probeLabel = getString(R.string.probing) + " " + index + " / " + totalProbes + "\n" + mode.getVideo().getLabel() + "\n" + getModeLabel(renderMode);
        // Resets the text for the new probe; render progress messages then append a percentage to
        // this label.
        progressDialog.setMessage(probeLabel);
        progressDialog.setProgress(0);

        // Launch probe run:
        renderThread = new OffscreenRenderThread(this, renderMode);
        // A transition probe renders a list of segments; every other mode renders the single clip
        // through a grayscale filter.
        if (renderMode == OffscreenRenderThread.Mode.COMPOSER_TRANSITION) {
            // Transition tests require list of transitions:
            final ArrayList<VideoTransition> transitions = new ArrayList<>();
            // Both segments use the same test clip with different filter types, so only the
            // transition path is exercised, not different sources.
            transitions.add(new VideoTransition(mode.getVideo().getFilePath(), GPUFilters.FilterType.BLENDING_SPHERE, 1000, GPUFilters.FilterType.TRANSITION_BLEND_OVER, 1000));
            transitions.add(new VideoTransition(mode.getVideo().getFilePath(), null, 1000, GPUFilters.FilterType.BLENDING_SWIRL, 1000));
            renderThread.setSegments(transitions);
        } else {
            // The clip path set by prepareVideos is the render input for playback, edit, cropped
            // and equirectangular probes.
            renderThread.setVideoUrl(mode.getVideo().getFilePath());
            renderThread.setFilterType(GPUFilters.FilterType.GRAYSCALE);
        }
        // Render progress and completion messages arrive in handleMessage through this handler.
        renderThread.setHandler(handler);
        // Null for non-playback probes, since the previous probe's player was released and cleared
        // in handleMessage.
        renderThread.setPlayer(mediaPlayer);
        // Output files keep the ".probing_" prefix, like the copied test videos. onDestroy hands
        // the ".probing" prefix to deleteOldFiles, which covers both.
        renderThread.setOutputFile(mediaDir, ProbingFilePrefix + mode.name() + ".mp4");
        // The thread runs the probe asynchronously. The only ways back are its completion messages
        // and the timeout below, and the timer is armed just after start.
        renderThread.start();
        // Timeout in 60 seconds if not finished:
        timeoutTimer = new Timer();
        // The task carries this probe's index and mode, so it does nothing if the probe has
        // already finished and another has started.
        timeoutTimer.schedule(new ProbeTimeoutTask(this, renderMode, currentProbeIndex, false), PROBING_TIMEOUT_MS);

        return true;
    }

    /**
     * Formats results into view. Switches to results-list view while showing them.
     */
    private void showResults() {
        // First, lets format the results text!
        String deviceName = getDeviceName();
        // Captured here and saved by saveResults, so the stored versions match the run that
        // produced these results.
        androidVersion = Build.VERSION.RELEASE;
        appVersion = getAppVersion(this);

        // The header text is built from a string resource with the device name and Android version
        // as arguments.
        String text = getString(R.string.probing_results_header, deviceName, androidVersion);

        headerView.setText(text);
        // The context-taking setTextAppearance overload is used below API 23, where the
        // single-argument form does not exist.
        if (Build.VERSION.SDK_INT < 23) {
            headerView.setTextAppearance(getApplicationContext(), R.style.MediumAlertsText);
        } else {
            headerView.setTextAppearance(R.style.MediumAlertsText);
        }

        // If scrolling is required, hide 'ok' button, so that we don't close the view before scrolling down:
        if (scrollRequired) {
            // The button keeps its scroll prompt until onScroll sees the end of the list.
            goButton.setText(getString(R.string.probing_scroll_down));
        } else {
            // With no scroll needed, the results can be accepted at once.
            probingComplete = true;
            goButton.setEnabled(true);
            goButton.setText(getString(R.string.ok));
        }

        // Walks modes in order. The playback flags set at the end of each iteration are read by
        // later Edit entries, which is why modes lists each playback probe before that clip's edit
        // probes.
        for (int i = 0; i < modes.length; i++) {
            Mode mode = modes[i];

            // HEADER.
            if (mode.getRenderMode() == null) {
                // Section header: the clip label, centred, followed by a spacer row.
                final String label = mode.getVideo().getLabel();
                resultItems.add(new ResultItem(label, R.style.MediumAlertsTextCenter));
                resultItems.add(new ResultItem("", R.style.SmallText));
                // If there is no actual probe result, continue:
                continue;
            }

            // Null for a real probe only if no worker was ever stored for it; such probes add no
            // rows and send no analytics.
            final OffscreenRenderThread.RenderSettings r = renderResults[i];
            if(null != r) {
                // Frame count and label belong to the clip under test and drive the speed and
                // capability messages.
                final int frameCount = mode.getVideo().getFrameCount();
                final String videoLabel = mode.getVideo().getLabel();

                // Lowest bitrate bit set marks a failure:
                boolean success = ((r.getBitrate() & 0x01) == 0);
                // True only when a probe passed at full expected quality; it upgrades the header
                // row and the analytics outcome.
                boolean excellent = false;

                // A mirrored result marks a terminated or skipped probe:
                if (r.isMirrored())
                    success = false;

                // HEADER:
                int headerIndex = 0;
                // The pass flag and height are reset here for each shown result; setExportedHeight
                // is called again below only on success.
                mode.setPassed(success);
                mode.setExportedHeight(0);
                text = null;
                if (success)
                    text = getString(R.string.probing_success);
                else
                    text = getString(R.string.probing_failed);

                // Caption comes from the worker's own mode, not from the enum entry; for a
                // mirrored worker these are the same mode it was created with.
                String caption = getModeLabel(r.getMode());
                String modeLabel = caption + ": ";

                if (success) {
                    resultItems.add(new ResultItem(modeLabel + text, R.style.YellowHeadingText));
                } else {
                    // If top-level feature failed, it's time to give hints.
                    resultItems.add(new ResultItem(modeLabel + text, R.style.RedHeadingText));
                }
                // The header position is remembered so that an excellent result can replace this
                // row in place.
                headerIndex = resultItems.size() - 1;

                // Different warnings for different modes.
                boolean isTransition = false;
                boolean showEditWarning = false;
                // Each family of probes reads different fields from the worker to report what it
                // produced.
                switch (modes[i]) {
                    // For playback, the output size was copied from the MediaPlayer in
                    // handleMessage before release.
                    case Playback_1504x1504_30fps:
                    case Playback_2880x2880_30fps:
                    case Playback_1728x1728_60fps:
                    case Playback_2560x1440_30fps:

                        // OUTPUT INDICATOR
                        if (success) {
                            // Line reporting the size the player decoded the clip at.
                            text = getString(R.string.probing_playback_res) + ": " + r.getOutputWidth() + "x" + r.getOutputHeight();
                            mode.setExportedHeight(r.getOutputHeight());

                            // Check for correct resolution:
                            if (mode.getVideo().getWidth() != r.getOutputWidth() || mode.getVideo().getHeight() != r.getOutputHeight()) {
                                // A decoded size different from the clip's measured size adds the
                                // indicator plus a limited-playback note.
                                resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                                resultItems.add(new ResultItem(getString(R.string.probing_results_playback_limited, videoLabel), R.style.YellowHeadingText));
                            }

                            // Check for playback speed:
                            if(frameCount * 0.8f > r.getDuration()) {
                                // Playback >20% slower than real time?
                                if(frameCount * 0.5f > r.getDuration()) {
                                    // Playback >50% slower than real time?
                                    resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                                    // Speed check: the worker's duration is compared with the
                                    // clip's frame count. For a 300-frame clip, a duration below
                                    // 150 gives this frame-drop note; 150 to 239 gives the
                                    // not-smooth note; 240 or more passes.
                                    text = getString(R.string.probing_results_playback_framedrop);
                                    resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                                } else {
                                    // Playback noticeably slower than real time?
                                    resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                                    text = getString(R.string.probing_results_playback_no_smooth);
                                    resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                                }
                            } else {
                                // Excellent requires both full speed and an exact size match; a
                                // fast but resized playback was already reported above and gets no
                                // extra line.
                                if (mode.getVideo().getWidth() == r.getOutputWidth() && mode.getVideo().getHeight() == r.getOutputHeight()) {
                                    // We are good!
                                    resultItems.add(new ResultItem(text, R.style.HighlightHeadingText));
                                    excellent = true;
                                }
                            }
                        }
                        break;

                    // For cropped export the height is read from getOffsetY and the width from
                    // getOffsetX.
                    case WatchMe_1504x1504_30fps:
                    case WatchMe_2880x2880_30fps:
                    case WatchMe_1728x1728_60fps:
                        if(success) {
                            // OUTPUT INDICATOR
                            text = getString(R.string.probing_exported_hd_res) + ": " + r.getOffsetY() + "P";
                            // A 1728 probe has no width threshold below, so any success there
                            // counts as excellent.
                            mode.setExportedHeight(r.getOffsetY());

                            // Check for HD resolution:
                            String recommendedRes = "";
                            boolean notHd = false;

                            // Widths under 1280 for the 1504 clip, or under 1920 for the 2880
                            // clip, count as below HD. The string then names 720P or 1080P
                            // respectively.
                            if(modes[i] == Mode.WatchMe_1504x1504_30fps && r.getOffsetX() < 1280) {
                                notHd = true;
                                recommendedRes = "720P";
                            }
                            if(modes[i] == Mode.WatchMe_2880x2880_30fps && r.getOffsetX() < 1920) {
                                notHd = true;
                                recommendedRes = "1080P";
                            }

                            if(notHd) {
                                // If we don't have good hw support for high-res:
                                resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                                text = getString(R.string.probing_results_no_standard_hd,videoLabel,recommendedRes);
                                resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                            } else {
                                // Looks good!
                                resultItems.add(new ResultItem(text, R.style.HighlightHeadingText));
                                excellent = true;
                            }
                        }
                        break;

                    // The 2560x1440 clip has its own rule: only the exported height is checked,
                    // against the clip's 1440.
                    case Transitions_2560x1440_30fps:
                    case Edit_2560x1440_30fps:
                        if (success) {
                            // OUTPUT INDICATOR
                            text = getString(R.string.probing_exported_hd_res) + ": " + r.getOutputHeight() + "P";
                            mode.setExportedHeight(r.getOutputHeight());

                            // Check for full HD height:
                            if (r.getOutputHeight() >= 1440) {
                                // Any height of 1440 or more counts as excellent here, regardless
                                // of width.
                                resultItems.add(new ResultItem(text, R.style.HighlightHeadingText));
                                excellent = true;
                            } else {
                                resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                                // The recommended value is the clip's measured height with a "P"
                                // suffix, e.g. "1440P".
                                text = getString(R.string.probing_results_no_standard_hd, videoLabel, mode.getVideo().getHeight() + "P");
                                resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                            }
                        } else if (playback2560Passed) {
                            // A failed 2560 transition also takes this branch, so it gets the edit
                            // warning rather than the transition-failed note.
                            showEditWarning = true;
                        }
                        break;

                    // The other transition probes share the edit checks; isTransition only changes
                    // which explanatory string is shown.
                    case Transitions_1504x1504_30fps:
                    case Transitions_1728x1728_60fps:
                    case Transitions_2880x2880_30fps:
                        // Remembered for the failure message at the end, where it takes precedence
                        // over showEditWarning.
                        isTransition = true;
                        // Fall through to the edit checks:
                    case Edit_1504x1504_30fps:
                    case Edit_2880x2880_30fps:
                    case Edit_1728x1728_60fps:

                        // Edit and transition exports count as excellent only when the output is
                        // exactly the clip's measured size.
                        if (success) {
                            // OUTPUT INDICATOR
                            text = getString(R.string.probing_exported_res) + ": " + r.getOutputWidth() + "x" + r.getOutputHeight();
                            mode.setExportedHeight(r.getOutputHeight());

                            // Check for correct resolution:
                            if (mode.getVideo().getWidth() == r.getOutputWidth() && mode.getVideo().getHeight() == r.getOutputHeight()) {
                                // Excellent!
                                resultItems.add(new ResultItem(text, R.style.HighlightHeadingText));
                                excellent = true;
                            } else {
                                // Reduced resolution:
                                resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                                text = getString(R.string.probing_results_edit_reduced, videoLabel);
                                if (isTransition)
                                    text = getString(R.string.probing_results_transition_reduced, videoLabel);
                                resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                            }
                        } else {
                            // Warn about editing only if playback of the same video passed:
                            showEditWarning = false;
                            // A failed edit warns only when playback of the same clip passed
                            // earlier in the walk. If playback failed too, the generic not-capable
                            // line is enough.
                            if (modes[i] == Mode.Edit_1504x1504_30fps && playback1504Passed) {
                                showEditWarning = true;
                            }
                            if (modes[i] == Mode.Edit_2880x2880_30fps && playback2880Passed) {
                                showEditWarning = true;
                            }
                            if (modes[i] == Mode.Edit_1728x1728_60fps && playback1728Passed) {
                                showEditWarning = true;
                            }
                        }
                        break;
                    // Equirectangular export reports width from getOffsetX and height from
                    // getOffsetY.
                    case Equirectangular_1504x1504_30fps:
                    case Equirectangular_2880x2880_30fps:
                    case Equirectangular_1728x1728_60fps:

                        if (success) {
                            // OUTPUT INDICATOR
                            text = getString(R.string.probing_exported_sharing_res) + ": " + r.getOffsetX() + "x" + r.getOffsetY();
                            // As with the cropped export, the 1728 clip has no width threshold
                            // below, so every success there is excellent.
                            mode.setExportedHeight(r.getOffsetY());
                            boolean notHd = false;
                            String recommendedRes = "";
                            // Widths under 2560 for the 1504 clip, or under 3840 for the 2880
                            // clip, trigger the high-quality warning with the named target size.
                            if(modes[i] == Mode.Equirectangular_1504x1504_30fps && r.getOffsetX() < 2560) {
                                notHd = true;
                                recommendedRes = "2560x1280";
                            }
                            if(modes[i] == Mode.Equirectangular_2880x2880_30fps && r.getOffsetX() < 3840) {
                                notHd = true;
                                recommendedRes = "3840x1920";
                            }

                            if(notHd) {
                                // If we don't have good hw support for high-res:
                                resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                                text = getString(R.string.probing_results_no_high_quality,videoLabel,recommendedRes);
                                resultItems.add(new ResultItem(text, R.style.YellowHeadingText));
                            } else {
                                // Looks good!
                                resultItems.add(new ResultItem(text, R.style.HighlightHeadingText));
                                excellent = true;

                            }
                        }
                        break;
                }

                // The plain success header is swapped for an excellent header at the same
                // position, so the rows below it keep their order.
                if (excellent) {
                    // Replace the header:
                    resultItems.remove(headerIndex);
                    // The header is rebuilt from the caption rather than modeLabel, with the
                    // excellent string after the colon.
                    resultItems.add(headerIndex, new ResultItem(caption + ": " + getString(R.string.probing_excellent), R.style.HighlightHeadingText));
                }

                // Basic failure reason:
                if (success == false) {
                    // Every failure gets the generic not-capable line. At most one extra hint
                    // follows, and a transition failure outranks the edit warning.
                    text = getString(R.string.probing_not_capable) + " " + videoLabel + " " + modeLabel + ".";
                    resultItems.add(new ResultItem(text, R.style.RedHeadingText));
                    // isTransition is set only for the 1504, 1728 and 2880 transition probes.
                    if (isTransition) {
                        text = getString(R.string.probing_results_transition_failed);
                        resultItems.add(new ResultItem(text, R.style.RedHeadingText));
                    } else if (showEditWarning) {
                        text = getString(R.string.probing_results_edit_failed);
                        resultItems.add(new ResultItem(text, R.style.RedHeadingText));
                    }
                }

                // Skip line after resolution sections:
                resultItems.add(new ResultItem("", R.style.HighlightHeadingText));

                // Register for feature quality control:
                switch (modes[i]) {
                    // Recorded only after this entry's own checks, so a playback result influences
                    // later edit entries and never the playback entry itself.
                    case Playback_1504x1504_30fps:
                        playback1504Passed = success;
                        break;
                    case Playback_2880x2880_30fps:
                        playback2880Passed = success;
                        break;
                    case Playback_1728x1728_60fps:
                        playback1728Passed = success;
                        break;
                    case Playback_2560x1440_30fps:
                        playback2560Passed = success;
                        break;
                }
                // Analytics outcome: Excellent beats Success beats Failed, and a mirrored worker
                // reports Terminated regardless.
                String analyticsResult = "Failed";
                if (excellent)
                    analyticsResult = "Excellent";
                else if (success)
                    analyticsResult = "Success";

                // Mirrored workers come from timeouts and from playback probes whose player failed
                // to prepare.
                if (r.isMirrored()) {
                    analyticsResult = "Terminated";
                }
                // exportedHeight is only set on success. Otherwise it is 0.
                GoogleAnalyticsUtils.sendEventWithValue(this, analyticsCategory, mode.name(), analyticsResult, mode.getExportedHeight());
            }
        }

        // Tips at the end of the list:
        resultItems.add(new ResultItem(getString(R.string.probing_tip), R.style.MediumAlertsTextCenter));
        // Closing tips follow the last probe's spacer row.
        resultItems.add(new ResultItem("", R.style.SmallText));
        resultItems.add(new ResultItem(getString(R.string.probing_tip1), R.style.HighlightHeadingText));
        // And finally set a listview to show the results:
        ArrayAdapter<ResultItem> adapter = new ArrayAdapter<ResultItem>(this,
                R.layout.fly_sans_text_view,
                R.id.fly_sans_regular_text_view, resultItems) {

            // The stock adapter view is reused, and its text is set from toString; only the style,
            // gravity and minimum height are adjusted.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Reads the item straight from resultItems, which is also the adapter's backing
                // list.
                ResultItem item = resultItems.get(position);

                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(R.id.fly_sans_regular_text_view);

                // Styles must be applied on every call because recycled rows keep the previous
                // row's appearance.
                if (Build.VERSION.SDK_INT < 23) {
                    tv.setTextAppearance(getApplicationContext(), item.styleRes);
                } else {
                    tv.setTextAppearance(item.styleRes);
                }
                // Section headers are centred; every other row has its gravity set back, so a
                // recycled header row does not stay centred.
                if (item.styleRes == R.style.MediumAlertsTextCenter)
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                else
                    tv.setGravity(2);
                // Both minimum-height setters are cleared, so rows, including empty spacer rows,
                // size to their text rather than a layout minimum.
                tv.setMinHeight(0);
                tv.setMinimumHeight(0);

                return v;
            }

        };

        // And show it:
        messageView.setVisibility(View.GONE);
        // The adapter holds resultItems itself, so rows added to that list after this point would
        // also appear.
        resultsList.setAdapter(adapter);
        resultsList.setScrollbarFadingEnabled(false);
        resultsList.setVisibility(View.VISIBLE);
        // Scroll events let onScroll enable the button once the end of the list has been seen.
        resultsList.setOnScrollListener(this);
    }


    /**
     * Playback finished: stop the render thread.
     *
     * @param mp
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // End of playback cancels the render thread. The probe's result is recorded only when a
        // completion code reaches handleMessage or the timeout fires.
        if (null != renderThread) {
            renderThread.cancel();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Terminate the render thread on player errors:
        if (null != renderThread) {
            // A player error terminates the render thread instead of cancelling it; the outcome
            // still arrives as a handler message.
            renderThread.terminate();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // All info events are reported as handled and otherwise ignored.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    /**
     * Sets the dialog message to the label plus a percentage, e.g. "Preparing: 40%". When already
     * on the UI thread, runOnUiThread runs the update immediately.
     */
    private void updateProgress(final String text, final int progress) {
        if (null != progressDialog) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(text + ": " + progress + "%");
                }
            });
        }
    }

    /**
     * Interface methods / handlers
     */
    @Override
    public boolean handleMessage(Message inputMessage) {
        // Every message this activity knows about is marked consumed; other codes return false.
        boolean consumed = false;

        // Copy progress from VideoPreparer, with the overall percentage carried in arg2.
        if (inputMessage.what == MESSAGE_PROBING_PROGRESS) {
            // Update progress dialog!
            updateProgress(getString(R.string.probing_preparing), inputMessage.arg2);
            consumed = true;
        } else if (inputMessage.what == MESSAGE_PROBING_GO) {
            // Start testing:
            startNextProbe();
            consumed = true;
        } else if (inputMessage.what == MESSAGE_PROBING_FAILED) {
            // Clip preparation failed, so probing cannot run and the activity closes without
            // saving.
            finish();
            consumed = true;
        } else if (inputMessage.what == 10100) {
            // Render thread progress:
            updateProgress(probeLabel, inputMessage.arg2);
            // The render thread's progress percentage arrives in arg2 and is appended to the
            // current probe's label.
            consumed = true;
        } else if (inputMessage.what == 10000 ||
                inputMessage.what == 10001 ||
                inputMessage.what == 10006 ||
                inputMessage.what == 10007 ||
                inputMessage.what == 10010 ||
                inputMessage.what == 10011 ||
                inputMessage.what == 10016 ||
                inputMessage.what == 10017 ||
                inputMessage.what == 10020 ||
                inputMessage.what == 10021 ||
                inputMessage.what == MESSAGE_PROBING_ISSUE) {
            // Render thread finished or timed out:
            if (null != renderThread) {
                // Ignore a timeout message that is not from the current probe:
                if (MESSAGE_PROBING_ISSUE == inputMessage.what && currentProbeIndex != inputMessage.arg1) {

                } else {
                    // The result goes to currentProbeIndex, not to arg1; the check above has
                    // already made sure that a timeout message belongs to this probe.
                    renderResults[currentProbeIndex] = (OffscreenRenderThread.RenderSettings) inputMessage.obj;
                    // Store as failed if from delayed timeout:
                    if(MESSAGE_PROBING_ISSUE == inputMessage.what)
                        renderResults[currentProbeIndex].setMirrored(true);
                    // Close timeout timer (even if decoder returned error):
                    if(null != timeoutTimer) {
                        // Cancels the pending timeout so it cannot fire against the next probe.
                        // After a timeout, sendProbeResult has already cleared this field.
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                        timeoutTimer = null;
                    }
                    // Stop player, and the thread unless the timeout already handled it:
                    if(null != mediaPlayer) {
                        // Set resolution before deallocating MediaPlayer:
                        renderResults[currentProbeIndex].setOutputSize(mediaPlayer.getVideoWidth(),mediaPlayer.getVideoHeight());
                        // Stop and release errors are ignored, because the result has already been
                        // captured and the player is discarded either way.
                        try {
                            mediaPlayer.stop();
                        } catch (Exception e) {
                        }
                        try {
                            mediaPlayer.release();
                        } catch (Exception e) {
                        }
                    }
                    // Skipped after a timeout because ProbeTimeoutTask already called stopThread.
                    // If a normal completion arrives after timedOut is set but before the timeout
                    // message, that completion is stored and the late timeout message is dropped
                    // by the index check.
                    if(MESSAGE_PROBING_ISSUE != inputMessage.what && !timedOut) {
                        OffscreenRenderThread.stopThread(renderThread);
                    }
                    // All three must be reset before startNextProbe, whose guard needs
                    // renderThread to be null.
                    renderThread = null;
                    mediaPlayer = null;
                    timedOut = false;
                    // Starts the next probe from here. False means the list is exhausted, and the
                    // dialog is replaced by the results list.
                    if (!startNextProbe()) {
                        // Erase progress dialog and generate results on screen
                        progressDialog.dismiss();
                        progressDialog = null;
                        showResults();
                    }
                }
            } //Ignore message if not actively progressing
            // Completion and timeout codes are consumed even when they are ignored, such as late
            // messages after probing ended.
            consumed = true;
        } //Ignore other messages

        // False lets the Handler fall back to its own message handling for codes not listed here.
        return consumed;
    }

    /**
     * *** AbsListView.OnScrollListener Methods ***
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    // Enable closing when we see the last visible element:
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last or second-to-last row is visible. For example, 40 rows with the first
        // visible at 30 and 9 visible gives 39 >= 39. It also holds right away when the whole list
        // fits on screen.
        if (firstVisibleItem + visibleItemCount >= (totalItemCount - 1)) {
            probingComplete = true;
            // Enable close button and change its text to 'ok'
            goButton.setEnabled(true);
            goButton.setText(getString(R.string.ok));
        }
    }

    /**
     * Friendly device name from manufacturer and model.
     */
    public static String getDeviceName() {
        // Builds a readable name from the build properties, dropping a repeated maker prefix from
        // the model.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // For example, maker "maker" and model "MAKER Z5" match case-insensitively; the model
        // becomes " Z5", then "Z5", giving "Maker Z5".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            model = model.substring(manufacturer.length());
            if (model.startsWith("-") || model.startsWith(" ")) {
                model = model.substring(1, model.length());
            }
        }
        return capitalizeWords(manufacturer) + " " + model;
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and leaves the rest as given;
     * null and empty strings are returned unchanged.
     */
    private static String capitalizeWords(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            // Non-letters before a word's first letter do not clear the flag, so in "(abc" it is
            // the "a" that gets capitalised.
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

}
