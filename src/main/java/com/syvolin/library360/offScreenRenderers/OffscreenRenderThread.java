/*
 * Runs one export job on its own thread, chosen in run() from the Mode given to the constructor.
 * Video composing decodes each clip through VideoTransition into the renderer's SurfaceTextures,
 * draws every kept frame into an EglWindowSurface that feeds an AVC encoder, and muxes the result
 * with AAC audio that encodeAudio produced beforehand. Cut and combine join tracks with mp4parser,
 * while the photo, screenshot and tracking modes draw into an OffScreenGLSurface and read the
 * pixels back. The setters are plain field writes that run() reads without locking, so they belong
 * before start(). cancel() and terminate() set volatile flags that every loop polls and also stop
 * the renderer currently held in the renderer field, and run() ends by setting status, clearing
 * outputPath on failure and posting the mode's completion message.
 */
package com.syvolin.library360.offScreenRenderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.googlecode.mp4parser.AbstractBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.util.Path;
import com.googlecode.mp4parser.util.UUIDConverter;
import com.syvolin.library360.accelData.Sensor;
import com.syvolin.library360.accelData.SensorDataManager;
import com.syvolin.library360.liveStreaming.StreamerService;
import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.modelRenderers.GLLinearLayout;
import com.syvolin.library360.player.FlyMediaPlayer;
import com.syvolin.library360.playerExport.AudioDataManager;
import com.syvolin.library360.playerExport.PlaybackPositionManager;
import com.syvolin.library360.playerExport.WayPointManager;
import com.syvolin.library360.playerFilters.GPUFilters;
import com.syvolin.library360.playerMotionControls.PlaybackTimeEntry;
import com.syvolin.library360.render.EglWindowSurface;
import com.syvolin.library360.render.OffScreenGLSurface;
import com.syvolin.library360.renderer.SourceRenderer;
import com.syvolin.library360.utils.AppFlags;
import com.syvolin.library360.utils.AutoPilotCsvStore;
import com.syvolin.library360.utils.BitmapUtils;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.ExifEditor;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.Mp4MetadataReader;
import com.syvolin.library360.utils.PropertyUtils;

import org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The export engine: a worker thread that renders 360° content offscreen and writes the result.
 * Videos are decoded with MediaExtractor/MediaCodec into SurfaceTextures, drawn by the offscreen
 * renderers (OffscreenPlanarRenderer for full frames, OffscreenModelRenderer for cropped and
 * equirectangular views), encoded with MediaCodec through an EglWindowSurface and muxed with
 * MediaMuxer; cutting and combining clips and metadata edits use mp4parser. The thread reports
 * to the handler given with setHandler: 10100 for progress (arg1 the mode's hashCode, arg2 the
 * percent) and one completion message per job (see the Mode constants), whose obj is the job's
 * RenderSettings.
 */
public class OffscreenRenderThread extends Thread {

    /**
     * Log tag, also used by the nested static classes and passed as the owner name to
     * SensorDataManager, whose release calls receive the same value.
     */
    private static final String TAG = OffscreenRenderThread.class.getSimpleName();

    /**
     * What the thread does when started. The success message of each mode is listed with it, the
     * failure message is the next number.
     */
    public enum Mode {
        /** Full 360° video with filter, soundtrack and speed changes: 10000 / 10001 */
        COMPOSER_360(10000),
        /** Cut ranges of a video into one file with mp4parser: 10002 / 10003 */
        CUT(10002),
        /** Cropped HD video following waypoints, positions or autopilot: 10006 / 10007 */
        COMPOSER_CROPPED(10006),
        /** Appends the clips of a directory with mp4parser: 10008 / 10009 */
        COMBINE(10008),
        /** Equirectangular video for sharing: 10010 / 10011 */
        COMPOSER_EQUIRECTANGULAR(10010),
        /** Equirectangular JPEG for sharing a photo: 10010 / 10011 */
        COMPOSER_EQUIRECTANGULAR_JPEG(10010),
        /** Autopilot or object tracking coordinates into the autopilot CSV: 10012 / 10013 */
        ADVANCED(10012),
        /** A view of a video frame or photo into a PNG: 10014 / 10015 */
        SCREENSHOT(10014),
        /** Several clips joined with transition filters: 10016 / 10017 */
        COMPOSER_TRANSITION(10016),
        /** The circular source frame from the player's texture into a JPEG: 10018 / 10019 */
        TAKE_PHOTO(10018),
        /** Counts the frames a FlyMediaPlayer delivers: 10020 / 10021 */
        PLAYBACKTEST(10020),
        /** Rewrites the orientation in a video's XMP metadata: 10022 / 10023 */
        CHANGE_VIDEO_ORIENTATION_IN_FILE(10022),
        /** Encodes live audio to AAC for the RTMP stream; sends no messages */
        LIVESTREAM_AUDIO(-1);

        /**
         * Completion code. run() posts this value on success and this value plus one on failure,
         * and posts nothing when it is not above zero, which is why LIVESTREAM_AUDIO stays silent.
         * The two equirectangular modes share one code, so a handler tells them apart by the mode
         * of the RenderSettings in the message.
         */
        private final int successMessage;

        Mode(int successMessage) {
            this.successMessage = successMessage;
        }
    }

    /** What the ADVANCED mode computes. */
    public enum AdvancedMode {
        /** Follows the strongest motion of each sampled frame */
        AUTOPILOT,
        /** Follows one moving object found by motion, by matching its patch frame to frame */
        OBJECT_TRACKING
    }

    /** Progress message; arg1 is the mode's hashCode, arg2 the percent. */
    private static final int MESSAGE_PROGRESS = 10100;

    /** Status values of getStatus() */
    private static final int STATUS_IDLE = 0;
    /**
     * Only run() writes these. It sets RUNNING on entry, then DONE or FAILED once the job method
     * has returned or thrown.
     */
    private static final int STATUS_RUNNING = 1;
    private static final int STATUS_DONE = 2;
    private static final int STATUS_FAILED = -1;

    /**
     * AVC for video. isEncoderSizeSupported looks only for encoders of exactly this type, so every
     * size chosen for composing is checked against H.264 encoders.
     */
    private static final String MIME_VIDEO = "video/avc";
    private static final String MIME_AUDIO = "audio/mp4a-latm";
    /**
     * Output audio format for every audio path: 44.1 kHz stereo AAC at 128 kbit/s. Each PcmSource
     * and the live stream convert their input to this rate and channel count through
     * AudioDataManager.
     */
    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int AUDIO_CHANNELS = 2;
    private static final int AUDIO_BITRATE = 128000;
    /** AudioDataManager hands out blocks of this many frames */
    private static final int AUDIO_BLOCK = 1024;
    /**
     * Every codec dequeue waits at most 10 ms. The loops give up after 500 empty rounds, so a
     * codec that stays silent for about five seconds is treated as finished.
     */
    private static final long CODEC_TIMEOUT_US = 10000;
    /**
     * Longest wait of stopThread for the thread to end after terminate().
     */
    private static final long STOP_TIMEOUT_MS = 10000;
    /** Spacing of the autopilot keys in milliseconds */
    private static final int COORDINATE_INTERVAL_MS = 500;

    /**
     * User types of the uuid boxes written into MP4 files: XMP and sensor data go into moov, the
     * spherical XML into the video trak. replaceUserBox matches existing boxes on these values, so
     * writing metadata again replaces a box instead of adding a second one.
     */
    private static final String UUID_XMP = "BE7ACFCB-97A9-42E8-9C71-999491E3AFAC";
    private static final String UUID_SENSOR = "EFE1589A-BB77-49EF-8095-27759EB1DC6F";
    private static final String UUID_SPHERICAL = "FFCC8263-F855-4A93-8814-587A02521FDD";

    /**
     * Settings and results of one job. getBitrate() is the encoder bitrate, with its lowest bit
     * set when the job failed. outputWidth/outputHeight are the size of the frames rendered from
     * the source: the encoded size in the 360, transition and playback modes, the decoded source
     * size in the cropped and equirectangular modes, where offsetX/offsetY hold the encoded size.
     * getDuration() is the number of frames rendered. isMirrored() marks a job that was stopped
     * before it finished.
     */
    public static class RenderSettings {
        private final Mode mode;
        /**
         * Encoder bitrate in bits per second. Bit 0 doubles as the failure flag, which setBitrate
         * clears and markFailed sets.
         */
        private int bitrate = 0;
        /**
         * Set by run() when terminate() ended the job. A job ended by cancel() keeps false.
         */
        private boolean mirrored = false;
        private int outputWidth = 0;
        private int outputHeight = 0;
        /**
         * Used by the cropped and equirectangular modes to carry the encoded size, because the
         * output size fields hold the source size there.
         */
        private int offsetX = 0;
        private int offsetY = 0;
        /**
         * Number of rendered frames. It holds PCM frames for LIVESTREAM_AUDIO, the sample count of
         * the written file for CUT and COMBINE, and analysed frames for ADVANCED.
         */
        private long duration = 0;

        /**
         * Package-private. Instances come from createWorker, which also makes the new object the
         * thread's current worker.
         */
        RenderSettings(Mode mode) {
            this.mode = mode;
        }

        public Mode getMode() {
            return mode;
        }

        public int getBitrate() {
            return bitrate;
        }

        /**
         * Bit 0 is cleared so a freshly set bitrate reads as success. For example, 5000001 is
         * stored as 5000000, so an odd value loses one bit per second.
         */
        void setBitrate(int bitrate) {
            // even bitrates mark success
            this.bitrate = bitrate & ~1;
        }

        /**
         * Called by run() after any failure. The bitrate stays readable while getBitrate() & 1
         * reports the failure, so 5000000 becomes 5000001.
         */
        void markFailed() {
            bitrate |= 1;
        }

        public boolean isMirrored() {
            return mirrored;
        }

        /**
         * Public, but inside this class only run() sets it, and only after terminate().
         */
        public void setMirrored(boolean mirrored) {
            this.mirrored = mirrored;
        }

        public int getOutputWidth() {
            return outputWidth;
        }

        public int getOutputHeight() {
            return outputHeight;
        }

        /**
         * The meaning of the size depends on the mode, as the class comment describes. run()
         * leaves it at 0 x 0 for modes that fail before setting it.
         */
        public void setOutputSize(int width, int height) {
            outputWidth = width;
            outputHeight = height;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }

        void setOffset(int x, int y) {
            offsetX = x;
            offsetY = y;
        }

        public long getDuration() {
            return duration;
        }

        void setDuration(long frames) {
            duration = frames;
        }
    }

    private final Context context;
    /**
     * Fixed at construction. It names the thread, selects the job in run() and supplies the
     * hashCode sent as arg1 of every message.
     */
    private final Mode mode;
    private AdvancedMode advancedMode = AdvancedMode.AUTOPILOT;
    /**
     * Volatile because stopThread clears it from another thread. Every post copies it into a local
     * first, so a handler cleared in the meantime is never dereferenced.
     */
    private volatile Handler handler = null;

    /**
     * Source file for most modes and the name base of their output files. combineClips fills it
     * with its first clip when it is unset, and getInputPath returns it.
     */
    private String videoUrl = null;
    private String projectionUrl = null;
    private File outputDirectory = null;
    private String outputFileName = null;
    /**
     * Set only after the result file has reached its final name. run() sets it back to null on any
     * failure, including a terminate() that came after the file was written.
     */
    private volatile String outputPath = null;
    private File clipDirectory = null;
    /**
     * Flat start and end pairs in seconds. cutVideo ignores a trailing odd value.
     */
    private float[] cutRanges = null;
    private ArrayList<VideoTransition> segments = null;
    /**
     * -1 means unset. Composing then derives the size from the source, SCREENSHOT uses 640 x 360
     * and TAKE_PHOTO refuses to run.
     */
    private int width = -1;
    private int height = -1;
    private GPUFilters.FilterType filterType = GPUFilters.FilterType.NONE;
    /**
     * Multiplies the bits-per-pixel estimate in computeBitrate before the result is clamped to 1
     * to 80 Mbit/s.
     */
    private float bitrateFactor = 1.0f;
    private PlaybackPositionManager positionManager = null;
    private WayPointManager wayPointManager = null;
    private String soundTrackUri = null;
    private boolean mixSoundTrack = false;
    /**
     * Sorted speed segments. When not null, composing drops the clips' own audio and the sensor
     * box, because both follow source time rather than output time.
     */
    private List<PlaybackTimeEntry> playbackTimes = null;
    private String labelPrimary = null;
    private String labelSecondary = null;
    private GLLinearLayout glLayout = null;
    private Marker marker = null;
    private boolean planarMode = false;
    private String caption = null;
    private FlyMediaPlayer player = null;
    /**
     * Frame time for SCREENSHOT, and part of the JPEG file name for TAKE_PHOTO.
     */
    private long positionMs = 0;

    /**
     * GL state lent by the caller for TAKE_PHOTO. The texture id is valid only inside the shared
     * EGL context.
     */
    private EGLContext sharedContext = null;
    private int sharedTextureId = -1;
    private BlindSpotRenderer sharedBlindSpotRenderer = null;
    private boolean sharedBgraMode = false;
    private boolean sharedHudMode = false;

    /**
     * PCM format of the queued bytes. streamAudio converts from it to the output format and fails
     * when it is null and realtime audio is off.
     */
    private MediaFormat audioFormat = null;
    private boolean realtimeAudio = false;
    /**
     * Filled by queueAudioData from other threads and drained by streamAudio with a 50 ms poll.
     * terminate() adds an empty array so a waiting poll returns at once, and empty arrays are
     * skipped as data.
     */
    private final LinkedBlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<>();

    /**
     * terminated aborts and turns the job into a failure. cancelled only ends the work loops, so
     * the job finishes with what it has.
     */
    private volatile boolean terminated = false;
    private volatile boolean cancelled = false;
    private volatile int status = STATUS_IDLE;
    private volatile RenderSettings worker = null;
    /**
     * The renderer in use, published so that cancel() and terminate() on other threads can stop
     * its waits. Each job sets it back to null in its finally block.
     */
    private volatile OffscreenPlanarRenderer renderer = null;
    /**
     * Written only when ADVANCED succeeds. getCoordinates also checks the status.
     */
    private volatile LinkedHashMap<Integer, ArrayList<PointF>> coordinates = null;
    /**
     * Last percent sent. Starting at -1 lets the first 0 through, and repeated percents are
     * dropped.
     */
    private int lastProgress = -1;

    /**
     * The mode is part of the thread name, so log output and thread dumps show which job runs.
     */
    public OffscreenRenderThread(Context context, Mode mode) {
        super("OffscreenRenderThread-" + mode);
        this.context = context;
        this.mode = mode;
    }

    ///////////////////////////////////////////////////////////////
    // Job settings
    //

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setVideoUrl(String url) {
        videoUrl = url;
    }

    /** The content whose camera profile is used for a screenshot of a bitmap. */
    public void setProjectionUrl(String url) {
        projectionUrl = url;
    }

    public void setOutputFile(File directory, String fileName) {
        outputDirectory = directory;
        outputFileName = fileName;
    }

    public void setClipDirectory(File directory) {
        clipDirectory = directory;
    }

    /** Start/end pairs in seconds. */
    public void setCutRanges(float[] ranges) {
        cutRanges = ranges;
    }

    /** The clips of a COMPOSER_TRANSITION job. */
    public void setSegments(ArrayList<VideoTransition> transitions) {
        segments = transitions;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFilterType(GPUFilters.FilterType type) {
        // A null filter is stored as NONE, so the renderers never receive null.
        filterType = type != null ? type : GPUFilters.FilterType.NONE;
    }

    public void setBitrateFactor(float factor) {
        bitrateFactor = factor;
    }

    public void setPositionManager(PlaybackPositionManager manager) {
        positionManager = manager;
    }

    public void setWayPointManager(WayPointManager manager) {
        wayPointManager = manager;
    }

    /** The soundtrack replaces the video's own audio, or is mixed with it when mix is set. */
    public void setSoundTrack(String uri, boolean mix) {
        soundTrackUri = uri;
        mixSoundTrack = mix;
    }

    /** Speed segments (PlaybackTimeEntry) applied to the output timing. */
    @SuppressWarnings("unchecked")
    public void setPlaybackTimes(ArrayList entries) {
        // The list is copied and sorted in PlaybackTimeEntry's own order. mapTime walks the
        // entries in that order and adds time only when a start lies past its position.
        playbackTimes = new ArrayList<PlaybackTimeEntry>(entries);
        Collections.sort(playbackTimes);
    }

    /** Labels handed back to the caller after the job: the target class and package names. */
    public void setLabels(String primary, String secondary) {
        labelPrimary = primary;
        labelSecondary = secondary;
    }

    public String getLabelPrimary() {
        return labelPrimary;
    }

    public String getLabelSecondary() {
        return labelSecondary;
    }

    /** The layout drawn into the MAPS blind spot while composing. */
    public void setGlLayout(GLLinearLayout layout) {
        glLayout = layout;
    }

    /** The map marker that follows the GPS track while composing. */
    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public void setAdvancedMode(AdvancedMode mode) {
        advancedMode = mode;
    }

    /** Coordinates of the ADVANCED mode are computed in the planar source frame, else in an equirectangular view. */
    public void setPlanarMode(boolean planar) {
        planarMode = planar;
    }

    /** The new orientation value of CHANGE_VIDEO_ORIENTATION_IN_FILE. */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The player whose frames PLAYBACKTEST counts. */
    public void setPlayer(FlyMediaPlayer player) {
        this.player = player;
    }

    public void setPositionMs(long positionMs) {
        this.positionMs = positionMs;
    }

    /**
     * For TAKE_PHOTO: the caller's GL context to share, its source texture, the blind-spot
     * renderer to take over (may be null) and the pixel format and HUD flags of its renderer.
     */
    public void setRenderContext(EGLContext eglContext, int textureId, BlindSpotRenderer blindSpotRenderer, boolean bgraMode, boolean hudMode) {
        sharedContext = eglContext;
        sharedTextureId = textureId;
        sharedBlindSpotRenderer = blindSpotRenderer;
        sharedBgraMode = bgraMode;
        sharedHudMode = hudMode;
    }

    /** The PCM format of the data given to queueAudioData. */
    public void setAudioFormat(MediaFormat format) {
        audioFormat = format;
    }

    /** Records the microphone instead of taking queued audio. */
    public void setRealtimeAudio(boolean realtime) {
        realtimeAudio = realtime;
    }

    /** Queues 16-bit PCM audio for LIVESTREAM_AUDIO. */
    public void queueAudioData(byte[] data) {
        // Null is ignored. After terminate() the data is dropped, because the stream loop no
        // longer drains the queue.
        if (data != null && !terminated) {
            audioQueue.offer(data);
        }
    }

    ///////////////////////////////////////////////////////////////
    // Job state
    //

    /** The output file once the job succeeded, else null. */
    public String getOutputPath() {
        return outputPath;
    }

    public String getInputPath() {
        return videoUrl;
    }

    /** 0 before the start, 1 while running, 2 when done, -1 when failed. */
    public int getStatus() {
        return status;
    }

    /** Same value as getStatus(). */
    public int getStatusCode() {
        return status;
    }

    /** The RenderSettings of the current job. */
    public RenderSettings getWorker() {
        return worker;
    }

    /** Starts a new RenderSettings for the given mode and makes it the current one. */
    public RenderSettings createWorker(Mode workerMode) {
        worker = new RenderSettings(workerMode);
        return worker;
    }

    /** The ADVANCED coordinates, keyed by milliseconds, once they are complete; else null. */
    public LinkedHashMap<Integer, ArrayList<PointF>> getCoordinates() {
        // Stays null while the job runs and after it failed, even though a caller may already hold
        // this thread.
        return status == STATUS_DONE ? coordinates : null;
    }

    /** Ends the job early but keeps what was done: the output is finished with the frames so far. */
    public void cancel() {
        // Stopping the renderer wakes a pending waitForFrame. The loops then see the flag and
        // finish their output normally, so composing still finalises the encoder and the muxer.
        cancelled = true;
        OffscreenPlanarRenderer r = renderer;
        if (r != null) {
            r.terminate();
        }
    }

    /** Aborts the job; it ends as failed and marked mirrored (stopped). */
    public void terminate() {
        // The flag is set before the renderer is stopped, so a loop woken by the renderer already
        // sees the request.
        terminated = true;
        OffscreenPlanarRenderer r = renderer;
        if (r != null) {
            r.terminate();
        }
        // Empty array so a blocked poll in streamAudio returns immediately instead of after up to
        // 50 ms.
        audioQueue.offer(new byte[0]);
    }

    /**
     * Aborts the thread without any further message and waits up to ten seconds for it to end.
     * Does nothing for null.
     */
    public static void stopThread(OffscreenRenderThread thread) {
        // Nothing to stop.
        if (thread == null) {
            return;
        }
        // Cleared first so that neither a progress message nor the completion message reaches the
        // caller after this call.
        thread.handler = null;
        thread.terminate();
        // The join is skipped when the thread stops itself, because joining its own thread would
        // only wait out the timeout.
        if (thread != Thread.currentThread() && thread.isAlive()) {
            try {
                thread.join(STOP_TIMEOUT_MS);
            } catch (InterruptedException e) {
                // The interrupt is restored for the caller's own handling. The wait ends early and
                // the liveness check below still runs.
                Thread.currentThread().interrupt();
            }
            if (thread.isAlive()) {
                Log.e(TAG, "Render thread did not stop in time: " + thread.getName());
            }
        }
    }

    /**
     * True for both cancel() and terminate(). Loops that must also stop on cancel use this, while
     * final success checks read terminated alone.
     */
    private boolean stopRequested() {
        return terminated || cancelled;
    }

    /**
     * Clamps to 0 to 100, so 105 is sent as 100, and drops a value equal to the last one. The
     * worker travels as obj, so a handler sees the current RenderSettings with each percent.
     */
    private void sendProgress(int percent) {
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }
        if (percent == lastProgress) {
            return;
        }
        lastProgress = percent;
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(MESSAGE_PROGRESS, mode.hashCode(), percent, worker).sendToTarget();
        }
    }

    ///////////////////////////////////////////////////////////////
    // The job
    //

    @Override
    public void run() {
        // Keeps the thread's status and worker consistent for callers polling from other threads.
        // The switch runs the job method, and afterwards the result is adjusted and reported.
        status = STATUS_RUNNING;
        // A worker the caller made with createWorker for this mode is reused. Otherwise a new one
        // is created, so worker is never null below.
        if (worker == null || worker.getMode() != mode) {
            createWorker(mode);
        }
        boolean success;
        try {
            switch (mode) {
                case COMPOSER_360:
                case COMPOSER_CROPPED:
                case COMPOSER_EQUIRECTANGULAR:
                case COMPOSER_TRANSITION:
                    success = composeVideo();
                    break;
                case COMPOSER_EQUIRECTANGULAR_JPEG:
                    success = composeEquirectangularPhoto();
                    break;
                case CUT:
                    success = cutVideo();
                    break;
                case COMBINE:
                    success = combineClips();
                    break;
                case SCREENSHOT:
                    success = screenshotToFile();
                    break;
                case TAKE_PHOTO:
                    success = takePhoto();
                    break;
                case PLAYBACKTEST:
                    success = playbackTest();
                    break;
                case ADVANCED:
                    success = computeCoordinates();
                    break;
                case CHANGE_VIDEO_ORIENTATION_IN_FILE:
                    success = changeOrientation();
                    break;
                case LIVESTREAM_AUDIO:
                    success = streamAudio();
                    break;
                default:
                    success = false;
            }
        } catch (Throwable t) {
            // Any exception or error from the codecs, GL or mp4parser becomes an ordinary failure
            // report, not an uncaught thread death without a message.
            Log.e(TAG, "Render job " + mode + " failed", t);
            success = false;
        }
        // terminate() wins over the job's own result, even for a job that had already finished its
        // output.
        if (terminated) {
            success = false;
            worker.setMirrored(true);
        }
        // Failure sets bit 0 of the bitrate and clears outputPath, so callers never see a path to
        // a job that is reported as failed.
        if (!success) {
            worker.markFailed();
            outputPath = null;
        }
        status = success ? STATUS_DONE : STATUS_FAILED;
        Log.i(TAG, "Render job " + mode + (success ? " done" : " failed") + " frames:" + worker.getDuration());

        Handler h = handler;
        // Posting is skipped when stopThread cleared the handler or the mode has no completion
        // code.
        if (h != null && mode.successMessage > 0) {
            if (success) {
                // The final 100 percent goes out before the completion message, so the handler
                // sees progress reach its end first.
                sendProgress(100);
            }
            // Success posts the code itself with arg2 100. Failure posts the code plus one with
            // arg2 0, for example 10000 or 10001 for COMPOSER_360.
            h.obtainMessage(mode.successMessage + (success ? 0 : 1), mode.hashCode(), success ? 100 : 0, worker).sendToTarget();
        }
    }

    private File getOutputFile(String defaultName) {
        File dir = outputDirectory;
        // Without an output directory the library's video directory is used. It is created on
        // demand, and outputFileName, when set, replaces the default name.
        if (dir == null) {
            dir = LibraryCommonUtils.getVideoDirectory();
        }
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, outputFileName != null ? outputFileName : defaultName);
    }

    ///////////////////////////////////////////////////////////////
    // Video composing
    //

    /** Encoder, muxer and the audio samples waiting to be interleaved with the video. */
    private static class MuxerState {
        /**
         * Null until composeVideo creates it. It is started only when the encoder first reports
         * its format, because both tracks must be added before start.
         */
        MediaMuxer muxer;
        MediaCodec videoEncoder;
        /**
         * -1 until drainVideoEncoder adds the tracks. audioTrack stays -1 when there is no encoded
         * audio, and writeAudioUntil then writes nothing.
         */
        int videoTrack = -1;
        int audioTrack = -1;
        /**
         * True once the muxer has started. Sample writes and the final muxer stop depend on it,
         * and composing counts as successful only if it became true.
         */
        boolean started = false;
        EncodedAudio audio;
        /**
         * Index of the next EncodedAudio sample to write. Samples go to the muxer strictly in list
         * order.
         */
        int nextAudioSample = 0;
        long lastVideoPtsUs = 0;
    }

    /** AAC samples encoded ahead of the video. */
    private static class EncodedAudio {
        /**
         * Output format of the AAC encoder, needed to add the audio track. The three lists run in
         * parallel, one entry per encoded sample at the same index.
         */
        MediaFormat format;
        final ArrayList<byte[]> samples = new ArrayList<>();
        final ArrayList<Long> times = new ArrayList<>();
        final ArrayList<Integer> flags = new ArrayList<>();
    }

    /**
     * Runs the COMPOSER_360, COMPOSER_CROPPED, COMPOSER_EQUIRECTANGULAR and COMPOSER_TRANSITION
     * jobs and returns true only when the final file is in place.
     */
    private boolean composeVideo() throws IOException {
        ArrayList<VideoTransition> clips;
        // Transition jobs use the caller's segment list. The other modes wrap videoUrl in a single
        // clip, or an empty list when it is unset.
        if (mode == Mode.COMPOSER_TRANSITION) {
            clips = segments;
        } else {
            clips = new ArrayList<>();
            if (videoUrl != null) {
                clips.add(new VideoTransition(videoUrl, null, 0, null, 0));
            }
        }
        // finalizeTransitions checks the list and prepares its timing. A null list, an empty list
        // or a rejected one ends the job before any codec is created.
        if (clips == null || !VideoTransition.finalizeTransitions(clips)) {
            Log.e(TAG, "No valid video to compose");
            return false;
        }
        String firstUrl = clips.get(0).getUri();
        // Size and frame rate come from all clips together, so a transition job encodes every clip
        // at one shared size and rate.
        Point source = VideoTransition.getPreferredResolution(clips);
        int frameRate = VideoTransition.getMaxFrameRate(clips);
        boolean modelMode = mode == Mode.COMPOSER_CROPPED || mode == Mode.COMPOSER_EQUIRECTANGULAR;

        // Returns null when no AVC encoder accepts any candidate size.
        Point out = chooseOutputSize(source);
        if (out == null) {
            Log.e(TAG, "No encoder for the output size");
            return false;
        }
        // The model modes render from the decoded source, so the settings keep the source size as
        // output and the encoded size as offset, as the class comment describes.
        if (modelMode) {
            worker.setOutputSize(source.x, source.y);
            worker.setOffset(out.x, out.y);
        } else {
            worker.setOutputSize(out.x, out.y);
        }
        int bitrate = computeBitrate(out.x, out.y, frameRate);
        worker.setBitrate(bitrate);

        // Total output duration after the speed segments. It sets the audio length and is the
        // denominator of the progress.
        long totalSourceMs = VideoTransition.getTotalDuration(clips);
        long totalOutUs = mapTime(totalSourceMs * 1000);

        // Default name: the first clip's name without extension plus the lower-case mode, for
        // example clip_composer_360.mp4.
        File outputFile = getOutputFile(LibraryCommonUtils.removeExtension(LibraryCommonUtils.getFileName(firstUrl)) + "_" + mode.name().toLowerCase() + ".mp4");
        // The muxer writes a hidden .tmp file next to the result. It is renamed only after the
        // file is complete, so a failed job leaves nothing under the final name, and combineClips
        // skips such dot-names.
        File tempFile = new File(outputFile.getParentFile(), "." + outputFile.getName() + ".tmp");

        // The audio is encoded ahead and interleaved with the video while muxing
        EncodedAudio audio = encodeAudio(clips, totalOutUs);
        // A terminate() during the audio pass ends the job before the video encoder exists.
        if (terminated) {
            return false;
        }
        // The audio pass counts as the first 10 percent, and the video frames fill 10 to 99.
        sendProgress(10);

        MuxerState state = new MuxerState();
        state.audio = audio;
        EglWindowSurface eglSurface = null;
        OffscreenPlanarRenderer r = null;
        SensorDataManager gpsData = null;
        // Marker positions are posted to the main looper, so the Handler exists only when a marker
        // is set.
        Handler mainHandler = marker != null ? new Handler(Looper.getMainLooper()) : null;
        boolean success = false;
        try {
            // The encoder takes its input from a Surface, with one key frame per second at the
            // chosen bitrate and rate.
            MediaFormat format = MediaFormat.createVideoFormat(MIME_VIDEO, out.x, out.y);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            state.videoEncoder = MediaCodec.createEncoderByType(MIME_VIDEO);
            state.videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The EGL surface wraps the encoder's input Surface and is made current before any
            // renderer exists, so all later GL calls on this thread draw into the encoder.
            eglSurface = new EglWindowSurface(state.videoEncoder.createInputSurface(), null);
            eglSurface.makeCurrent();
            state.videoEncoder.start();
            // Created on the temp file but not started yet. drainVideoEncoder starts it once the
            // encoder reports its output format.
            state.muxer = new MediaMuxer(tempFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // The renderer draws the decoded frames into the encoder's surface
            if (modelMode) {
                // The blind-spot overlay depends on the global flag, and its mode comes from the
                // first clip's properties.
                boolean doBlindSpot = AppFlags.blindSpotEnabled;
                // Equirectangular output uses the CYLINDRICAL render type and cropped output the
                // SPHERE type, each with the blind-spot mode stored for the first clip.
                OffscreenModelRenderer model = new OffscreenModelRenderer(context, firstUrl,
                        mode == Mode.COMPOSER_EQUIRECTANGULAR ? OffscreenModelRenderer.RenderType.CYLINDRICAL : OffscreenModelRenderer.RenderType.SPHERE,
                        PropertyUtils.getBlindSpotMode(firstUrl), true, false, doBlindSpot, false);
                if (mode == Mode.COMPOSER_CROPPED) {
                    model.setPlaybackPositionManager(positionManager);
                    model.setWayPointManager(wayPointManager);
                    // follow waypoints from the autopilot CSV when none are given
                    model.needsViewUpdate = true;
                }
                r = model;
            } else {
                r = new OffscreenPlanarRenderer(true, false, false);
            }
            // Published before the decoding starts, so that cancel() or terminate() can stop
            // waitForFrame.
            renderer = r;
            // Covers a terminate() that came before the renderer was published and therefore could
            // not reach it.
            if (terminated) {
                r.terminate();
            }
            // Opening the extractor first makes getVideoFormat return the first clip's format.
            // Without it the decode size falls back to the preferred resolution.
            clips.get(0).getExtractor("video");
            MediaFormat firstFormat = clips.get(0).getVideoFormat();
            int decodeWidth = firstFormat != null ? firstFormat.getInteger(MediaFormat.KEY_WIDTH) : source.x;
            int decodeHeight = firstFormat != null ? firstFormat.getInteger(MediaFormat.KEY_HEIGHT) : source.y;
            r.setSize(decodeWidth, decodeHeight);
            // Transition jobs get two SurfaceTextures, so the next clip can decode into one while
            // the current clip still draws from the other.
            r.initSurfaceTexture(mode == Mode.COMPOSER_TRANSITION ? 2 : 1, decodeWidth, decodeHeight);
            r.onSurfaceCreated(null, null);
            // The viewport is the encoded size, while setSize above gave the decoded frame size.
            r.onSurfaceChanged(null, out.x, out.y);
            // In transition jobs the filter is chosen per frame inside the loop.
            if (mode != Mode.COMPOSER_TRANSITION) {
                r.setFilterType(filterType);
            }
            // The layout is drawn into the blind spot only when the renderer has a blind-spot
            // renderer.
            if (glLayout != null && r.getBlindSpotRenderer() != null) {
                glLayout.setModelRenderer(r.getBlindSpotRenderer());
            }
            // GPS samples of the first clip drive the map marker. They are looked up by source
            // time.
            if (marker != null) {
                ArrayList<Sensor.Type> types = new ArrayList<>();
                types.add(Sensor.Type.GPS);
                gpsData = new SensorDataManager(TAG, firstUrl, types);
            }

            // frames counts encoded frames, and lastWrittenUs stays -1 until the first one is
            // written. minFrameUs is 90 percent of the output frame period: at 30 fps, 1000000 /
            // 30 = 33333, times 9 / 10 gives 29999 microseconds.
            long frames = 0;
            long lastWrittenUs = -1;
            long minFrameUs = 1000000L / Math.max(frameRate, 1) * 9 / 10;
            // True when the previous clip's blend already opened this clip's decoder on the other
            // texture.
            boolean openedAhead = false;
            for (int i = 0; i < clips.size() && !stopRequested(); i++) {
                VideoTransition clip = clips.get(i);
                // After switchTexture this is the texture the blended-in clip already decodes
                // into.
                int texture = r.getTextureIndex();
                if (!openedAhead && !openDecoder(clip, r.getSurface(texture))) {
                    return false;
                }
                openedAhead = false;
                VideoTransition next = null;
                int nextTexture = -1;
                boolean nextEnded = false;
                while (!stopRequested()) {
                    // Returns true once the clip has no further output. Errors are checked
                    // separately right after.
                    boolean ended = clip.decodeUntilOutput(false);
                    if (clip.hasError() || clip.hasFailed()) {
                        Log.e(TAG, "Decoding failed for " + clip.getUri());
                        return false;
                    }
                    if (ended) {
                        break;
                    }
                    // The frame must have reached the SurfaceTexture before its time is read and
                    // the decoder moves on.
                    r.waitForFrame(texture);
                    long timeUs = clip.getCurrentFrameTime();
                    clip.advanceFrame();
                    // A negative frame time also ends the clip.
                    if (timeUs < 0 || stopRequested()) {
                        break;
                    }
                    if (mode == Mode.COMPOSER_TRANSITION) {
                        // The filter is looked up by clip index and by time in milliseconds within
                        // that clip.
                        GPUFilters.FilterType f = VideoTransition.getFilterAt(clips, i, timeUs / 1000);
                        // A BLEND_OVER transition starts the next clip under the current one. The
                        // next clip opens once, on the other texture, and then advances one frame
                        // per frame of the current clip until it ends.
                        if (f.getTransitionType() == GPUFilters.TransitionType.BLEND_OVER && i + 1 < clips.size()) {
                            // the next clip starts under this one into the other texture
                            if (next == null) {
                                next = clips.get(i + 1);
                                nextTexture = texture == 0 ? 1 : 0;
                                if (!openDecoder(next, r.getSurface(nextTexture))) {
                                    return false;
                                }
                            }
                            if (!nextEnded) {
                                nextEnded = next.decodeUntilOutput(false);
                                if (next.hasError() || next.hasFailed()) {
                                    return false;
                                }
                                if (!nextEnded) {
                                    r.waitForFrame(nextTexture);
                                    next.advanceFrame();
                                }
                            }
                        }
                        // The blend weight comes from the current clip's position in its
                        // transition.
                        r.setFilterType(f);
                        r.setProgress(clip.getBlend());
                    }
                    // Frames closer than minFrameUs in output time are skipped. At double speed
                    // (code -2) 30 fps source frames land 16666 microseconds apart, below 29999,
                    // so every second frame is only latched and not encoded.
                    long outUs = mapTime(timeUs);
                    if (lastWrittenUs >= 0 && outUs - lastWrittenUs < minFrameUs) {
                        // faster playback: more source frames than the output frame rate needs
                        // the frame is latched so the texture keeps up, but not encoded
                        r.onDrawFrame(null);
                        continue;
                    }
                    // The view scale follows the source time in milliseconds.
                    r.setViewScale(timeUs / 1000f);
                    if (gpsData != null) {
                        // The marker follows the source time in seconds, not the output time.
                        updateMarker(mainHandler, gpsData, timeUs / 1000000.0);
                    }
                    r.onDrawFrame(null);
                    // EGL takes nanoseconds, so the output time is multiplied by 1000. This time
                    // becomes the encoded frame's timestamp.
                    eglSurface.setPresentationTime(outUs * 1000);
                    eglSurface.swapBuffers();
                    lastWrittenUs = outUs;
                    frames++;
                    // A non-blocking drain after each frame keeps the encoder's output buffers
                    // free and writes the audio interleaved up to this video time.
                    drainVideoEncoder(state, false);
                    if (totalOutUs > 0) {
                        // Maps output time to 10 to 99 percent. Halfway through the output, for
                        // example, sends 10 + 44 = 54.
                        sendProgress(10 + (int) (89 * outUs / totalOutUs));
                    }
                }
                // Releases the clip that just ended. A blended-in clip keeps its decoder.
                clip.release();
                if (next != null) {
                    // the blended-in clip continues on its texture
                    r.switchTexture();
                    // The next iteration takes clip i + 1, which is the clip just blended in, and
                    // skips opening its decoder again.
                    openedAhead = true;
                }
            }
            // cancel() falls through to finalise the file with the frames so far. terminate() does
            // not.
            if (terminated) {
                return false;
            }
            worker.setDuration(frames);
            if (frames == 0) {
                Log.e(TAG, "No frame was rendered");
                return false;
            }
            // End of stream, then the audio that remains, up to one frame period past the last
            // video frame so the audio does not outlast the video. With a last frame at 9966667
            // microseconds at 30 fps, samples before 10000000 are written.
            drainVideoEncoder(state, true);
            writeAudioUntil(state, Long.MAX_VALUE, lastWrittenUs + 1000000L / Math.max(frameRate, 1));
            // Success requires that the muxer actually started, which happens only when the
            // encoder produced a format.
            success = state.started;
        } finally {
            // Releases every clip, including clips never opened and clips left open by an early
            // return.
            for (VideoTransition clip : clips) {
                clip.release();
            }
            if (r != null) {
                try {
                    r.release();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Renderer release failed", e);
                }
            }
            renderer = null;
            if (gpsData != null) {
                gpsData.release(TAG);
            }
            releaseCodec(state.videoEncoder);
            if (state.muxer != null) {
                try {
                    // MediaMuxer.stop throws when the muxer never started, so it is called only
                    // after a start. Any failure here makes the result a failure and deletes the
                    // temp file.
                    if (state.started) {
                        state.muxer.stop();
                    }
                    state.muxer.release();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Muxer stop failed", e);
                    success = false;
                }
            }
            if (eglSurface != null) {
                eglSurface.release();
            }
            // Every failure path that reaches the finally block deletes the partial temp file.
            if (!success) {
                tempFile.delete();
            }
        }
        if (!success) {
            return false;
        }

        // Metadata the player and sharing targets need to show the result
        List<UserBox> moovBoxes = new ArrayList<>();
        // 360 and transition jobs copy the first clip's XMP. The sensor box is written only when
        // speed segments leave the timing unchanged.
        UserBox trackBox = null;
        if (mode == Mode.COMPOSER_360 || mode == Mode.COMPOSER_TRANSITION) {
            String xmp = Mp4MetadataReader.getXmpData(firstUrl);
            if (xmp != null) {
                moovBoxes.add(createUserBox(UUID_XMP, xmp.getBytes(Charset.forName("UTF-8"))));
            }
            byte[] sensorBytes = clips.get(0).getSensorBytes();
            if (sensorBytes != null && sensorBytes.length > 0 && playbackTimes == null) {
                moovBoxes.add(createUserBox(UUID_SENSOR, sensorBytes));
            }
        } else if (mode == Mode.COMPOSER_EQUIRECTANGULAR) {
            // Equirectangular output gets new XMP for its encoded size, plus the spherical XML as
            // a uuid box in the video trak.
            moovBoxes.add(createUserBox(UUID_XMP, equirectangularXmp(out.x, out.y, false).getBytes(Charset.forName("UTF-8"))));
            trackBox = createUserBox(UUID_SPHERICAL, sphericalVideoXml().getBytes(Charset.forName("UTF-8")));
        }
        if (!moovBoxes.isEmpty() || trackBox != null) {
            // Rewrites the temp file in place with the boxes. On failure the temp file is deleted
            // and the job fails.
            if (!addBoxesToFile(tempFile, moovBoxes, trackBox)) {
                tempFile.delete();
                return false;
            }
        }
        // An existing file of that name is replaced.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        if (!tempFile.renameTo(outputFile)) {
            Log.e(TAG, "Could not move the result to " + outputFile);
            tempFile.delete();
            return false;
        }
        outputPath = outputFile.getAbsolutePath();
        // Makes the new file known to the media scanner.
        MediaScannerConnection.scanFile(context, new String[]{outputPath}, null, null);
        return true;
    }

    /** The encoded frame size of the composing modes, one the encoder supports, or null. */
    private Point chooseOutputSize(Point source) {
        // An explicit size is only aligned and, if needed, scaled down by fitEncoderSize.
        if (width > 0 && height > 0) {
            return fitEncoderSize(width, height);
        }
        if (mode == Mode.COMPOSER_CROPPED) {
            // Cropped output starts at 1920 x 1080 for sources at least 2000 pixels high, else at
            // 1280 x 720, and takes the first size an encoder supports.
            int[][] sizes = source.y >= 2000 ? new int[][]{{1920, 1080}, {1280, 720}, {854, 480}} : new int[][]{{1280, 720}, {854, 480}};
            for (int[] size : sizes) {
                if (isEncoderSizeSupported(size[0], size[1])) {
                    return new Point(size[0], size[1]);
                }
            }
            return null;
        }
        if (mode == Mode.COMPOSER_EQUIRECTANGULAR) {
            // Equirectangular output takes the first 2:1 size an encoder supports that is at most
            // twice the source width. A source 1440 wide allows up to 2880, so 3840 x 1920 is
            // skipped and 2880 x 1440 is tried next.
            int[][] sizes = {{3840, 1920}, {2880, 1440}, {2560, 1280}, {1920, 960}, {1440, 720}};
            for (int[] size : sizes) {
                if (size[0] <= source.x * 2 && isEncoderSizeSupported(size[0], size[1])) {
                    return new Point(size[0], size[1]);
                }
            }
            return null;
        }
        // The other modes encode at the source size, reduced only when the encoder demands it.
        return fitEncoderSize(source.x, source.y);
    }

    /** The given size, reduced in steps of 3/4 until the AVC encoder supports it. */
    private static Point fitEncoderSize(int w, int h) {
        // Both sides are aligned to 16 first. 1920 x 1080 becomes 1920 x 1088, and if that is
        // unsupported the next try is 1440 x 816. The loop returns null once a side drops below
        // 160.
        w = align16(w);
        h = align16(h);
        while (w >= 160 && h >= 160) {
            if (isEncoderSizeSupported(w, h)) {
                return new Point(w, h);
            }
            w = align16(w * 3 / 4);
            h = align16(h * 3 / 4);
        }
        return null;
    }

    /**
     * Rounds to the nearest multiple of 16, halves up, with 16 as the minimum: 1080 gives 1088,
     * 1070 gives 1072 and 5 gives 16.
     */
    private static int align16(int value) {
        return Math.max(16, (value + 8) / 16 * 16);
    }

    private static boolean isEncoderSizeSupported(int w, int h) {
        // The codec list is queried anew on every call. The result is true when any AVC encoder
        // reports the size as supported.
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME_VIDEO)) {
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps != null && caps.isSizeSupported(w, h)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int computeBitrate(int w, int h, int fps) {
        // 0.12 bits per pixel per frame, scaled by bitrateFactor. 1920 x 1080 at 30 fps gives
        // 2073600 * 30 * 0.12 = 7464960 bits per second, and the result is clamped to 1 to 80
        // Mbit/s.
        long bitrate = (long) (w * (long) h * Math.max(fps, 1) * 0.12f * bitrateFactor);
        return (int) Math.max(1000000L, Math.min(bitrate, 80000000L));
    }

    private boolean openDecoder(VideoTransition clip, Surface surface) {
        // getExtractor opens the clip's video track. The decoder then renders its frames into the
        // given texture Surface at the track's own size.
        if (clip.getExtractor("video") == null) {
            Log.e(TAG, "No video track in " + clip.getUri());
            return false;
        }
        MediaFormat format = clip.getVideoFormat();
        if (clip.createVideoDecoder(surface, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)) == null) {
            Log.e(TAG, "No decoder for " + clip.getUri());
            return false;
        }
        return true;
    }

    /**
     * Source time to output time for the speed segments: a segment with speed code c plays at
     * 2^(-c/2) times the normal speed (code 4 is quarter speed, -4 four times as fast).
     */
    private long mapTime(long sourceUs) {
        // Without speed segments output time equals source time.
        if (playbackTimes == null || playbackTimes.isEmpty()) {
            return sourceUs;
        }
        double out = 0;
        double pos = 0;
        double speed = 1.0;
        // Each entry changes the speed from its start onward, and the time before a start runs at
        // the previous speed. With entries at 2 s code 4 and at 4 s code 0, a source time of 5 s
        // gives 2 + 2 / 0.25 + 1 = 11 s of output.
        for (PlaybackTimeEntry entry : playbackTimes) {
            double start = entry.getStartTime() * 1000000.0;
            if (start > pos) {
                double end = Math.min(start, sourceUs);
                out += (end - pos) / speed;
                pos = end;
                // The source time lies inside an earlier segment, so the remaining entries do not
                // matter.
                if (pos >= sourceUs) {
                    return (long) out;
                }
            }
            speed = Math.pow(2.0, -entry.getSpeedCode() / 2.0);
        }
        // The rest of the time after the last segment start runs at the last speed.
        out += (sourceUs - pos) / speed;
        return (long) out;
    }

    private void drainVideoEncoder(MuxerState state, boolean endOfStream) {
        // While frames are still coming, dequeues do not wait. At end of stream each dequeue waits
        // up to 10 ms, and the loop stops after 500 empty rounds or on terminate().
        MediaCodec encoder = state.videoEncoder;
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int idleRounds = 0;
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? CODEC_TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++idleRounds > 500 || terminated) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The first format change adds the video track and, when there is encoded audio,
                // the audio track, then starts the muxer. MediaMuxer accepts tracks only before it
                // starts.
                if (!state.started) {
                    state.videoTrack = state.muxer.addTrack(encoder.getOutputFormat());
                    if (state.audio != null && state.audio.format != null) {
                        state.audioTrack = state.muxer.addTrack(state.audio.format);
                    }
                    state.muxer.start();
                    state.started = true;
                }
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config data is left out of the samples, because the track format already
                // carries it.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                if (info.size > 0 && state.started && data != null) {
                    // Audio samples up to this video timestamp go in first, so the two tracks stay
                    // interleaved in time order.
                    writeAudioUntil(state, info.presentationTimeUs, Long.MAX_VALUE);
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    state.muxer.writeSampleData(state.videoTrack, data, info);
                    state.lastVideoPtsUs = info.presentationTimeUs;
                }
                // Each output buffer goes back to the encoder, whether or not its data was
                // written.
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /** Writes the audio samples up to timeUs, none at or after limitUs. */
    private void writeAudioUntil(MuxerState state, long timeUs, long limitUs) {
        // Does nothing until the muxer has started and an audio track exists.
        EncodedAudio audio = state.audio;
        if (audio == null || state.audioTrack < 0 || !state.started) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (state.nextAudioSample < audio.samples.size()) {
            long pts = audio.times.get(state.nextAudioSample);
            // Stops at the first sample after timeUs or at or past limitUs. The next call
            // continues from the same index.
            if (pts > timeUs || pts >= limitUs) {
                break;
            }
            byte[] sample = audio.samples.get(state.nextAudioSample);
            info.set(0, sample.length, pts, audio.flags.get(state.nextAudioSample));
            state.muxer.writeSampleData(state.audioTrack, ByteBuffer.wrap(sample), info);
            state.nextAudioSample++;
        }
    }

    private void updateMarker(Handler mainHandler, SensorDataManager gpsData, double timeInS) {
        // The GPS entry is looked up for the source time. Entries of other types leave the marker
        // where it is.
        Sensor sensor = gpsData.getSensorEntryForTimeInS(Sensor.Type.GPS, timeInS, true);
        if (sensor instanceof Sensor.GpsSensor) {
            final Sensor.GpsSensor gps = (Sensor.GpsSensor) sensor;
            final Marker m = marker;
            // The marker is moved on the main thread, with the GPS entry and the marker captured
            // in final locals.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    m.setPosition(new LatLng(gps.getLatitude(), gps.getLongitude()));
                }
            });
        }
    }

    private static void releaseCodec(MediaCodec codec) {
        // Stop and release run separately, each ignoring runtime errors, so a codec that fails to
        // stop is still released.
        if (codec == null) {
            return;
        }
        try {
            codec.stop();
        } catch (RuntimeException ignored) {
        }
        try {
            codec.release();
        } catch (RuntimeException ignored) {
        }
    }

    ///////////////////////////////////////////////////////////////
    // Audio
    //

    /**
     * 16-bit PCM from the audio track of a file, or silence, collected in an AudioDataManager at
     * the output rate and channel count. A looping source starts over at its end.
     */
    private static class PcmSource {
        /**
         * Extractor and decoder of the current pass. start() replaces both when a looping source
         * starts over.
         */
        private MediaExtractor extractor;
        private MediaCodec decoder;
        /**
         * Buffers PCM converted to 44.1 kHz stereo. It is created once per source, so a restart
         * keeps samples that are already buffered.
         */
        private AudioDataManager manager;
        /**
         * Input rate and channel count, used to size the silence padding in input frames. They
         * keep the output defaults until a track format gives other values.
         */
        private int inputRate = AUDIO_SAMPLE_RATE;
        private int inputChannels = AUDIO_CHANNELS;
        private boolean inputDone = false;
        private boolean outputDone = false;
        /**
         * Set when a pass decoded any audio. Looping restarts only after such a pass, so a file
         * whose audio decodes to nothing does not restart without end.
         */
        private boolean decodedSinceStart = false;
        /**
         * Consecutive empty output dequeues.
         */
        private int idleSteps = 0;
        private final boolean loop;
        private final String path;

        private PcmSource(String path, boolean loop) {
            this.path = path;
            this.loop = loop;
        }

        /** A source of silence. */
        static PcmSource silence() {
            // Silence only: the manager already has the output format, so no conversion happens,
            // and outputDone makes fill() pad with zeros at once.
            PcmSource source = new PcmSource(null, false);
            source.manager = new AudioDataManager(MediaFormat.createAudioFormat(MIME_AUDIO, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS), AUDIO_SAMPLE_RATE, AUDIO_CHANNELS);
            source.outputDone = true;
            return source;
        }

        /** The audio of the file, or null when it has none that can be decoded. */
        static PcmSource open(String path, boolean loop) {
            // Null when the file cannot be opened or has no audio track that can be decoded.
            PcmSource source = new PcmSource(path, loop);
            return source.start() ? source : null;
        }

        private boolean start() {
            // A previous pass is released first, because a looping source calls start() again on
            // the same object.
            release();
            extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    // Only the first audio track is used.
                    if (mime != null && mime.startsWith("audio/")) {
                        extractor.selectTrack(i);
                        decoder = MediaCodec.createDecoderByType(mime);
                        decoder.configure(format, null, null, 0);
                        decoder.start();
                        // The manager is set up only on the first start. A restarted pass reuses
                        // the conversion of the first pass.
                        if (manager == null) {
                            setInputFormat(format);
                        }
                        inputDone = false;
                        outputDone = false;
                        decodedSinceStart = false;
                        return true;
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "No audio from " + path, e);
            }
            // Every failure releases what was opened and reports false.
            release();
            return false;
        }

        private void setInputFormat(MediaFormat format) {
            // Keys missing from the format keep the previous values.
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                inputRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                inputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
            // A new manager converts from this format to the output rate and channels. Any samples
            // buffered in the old manager are dropped with it.
            manager = new AudioDataManager(format, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS);
        }

        private int available() {
            // The limit of the first channel buffer is taken as the number of frames ready.
            ShortBuffer buffer = manager != null ? manager.getChannelBuffer(0) : null;
            return buffer != null ? buffer.limit() : 0;
        }

        /** The manager holding at least the given number of frames; silence fills a gap at the end. */
        AudioDataManager fill(int frames) {
            while (available() < frames) {
                // Once the decoder is done, the gap is padded with silent input frames. At 48 kHz
                // a gap of 1024 output frames needs ceil(1024 * 48000 / 44100) + 1 = 1116 input
                // frames, times the channel count in shorts.
                if (outputDone) {
                    // a looping source starts over unless its last pass gave no audio at all
                    if (loop && path != null && decodedSinceStart && start()) {
                        continue;
                    }
                    int missing = frames - available();
                    int inputFrames = (int) Math.ceil(missing * (double) inputRate / AUDIO_SAMPLE_RATE) + 1;
                    manager.processSamples(ShortBuffer.wrap(new short[inputFrames * inputChannels]));
                } else {
                    // Otherwise one decode step runs, and the loop checks the buffer again.
                    step();
                }
            }
            return manager;
        }

        private void step() {
            // Each call feeds at most one input buffer and takes at most one output buffer, each
            // waiting up to 10 ms.
            try {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means the extractor is out of samples. An empty buffer
                        // flagged as end of stream tells the decoder so.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int index = decoder.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
                // a decoder that gives nothing for five seconds is taken as ended
                idleSteps = index == MediaCodec.INFO_TRY_AGAIN_LATER ? idleSteps + 1 : 0;
                // 500 empty dequeues of 10 ms each, about five seconds.
                if (idleSteps > 500) {
                    outputDone = true;
                }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The manager is rebuilt for the decoder's real output format only while it is
                    // still empty, so samples already buffered are never converted with the wrong
                    // format.
                    if (available() == 0) {
                        setInputFormat(decoder.getOutputFormat());
                    }
                } else if (index >= 0) {
                    ByteBuffer buffer = decoder.getOutputBuffer(index);
                    if (info.size > 0 && buffer != null) {
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        // The slice starts at the valid data, so the manager sees exactly
                        // info.size bytes.
                        manager.processBytes(buffer.slice());
                        decodedSinceStart = true;
                    }
                    decoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Audio decoding failed for " + path, e);
                // A decode error ends this source. fill() then pads the rest with silence, or
                // restarts a looping source.
                outputDone = true;
            }
        }

        void release() {
            // Also used by start() before a new pass. Calling it twice is harmless because both
            // fields are set to null.
            releaseCodec(decoder);
            decoder = null;
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
    }

    /**
     * Encodes the audio of the output to AAC: each clip's own audio for its time on the timeline
     * (silence for clips without audio, and no clip audio when speed segments change the timing),
     * replaced by or mixed with the soundtrack. Returns null when there is no audio at all.
     */
    private EncodedAudio encodeAudio(ArrayList<VideoTransition> clips, long totalOutUs) {
        // The clips' own audio is used only when no soundtrack replaces it and no speed segments
        // change the timing, and only when at least one clip has audio samples.
        boolean useClipAudio = (soundTrackUri == null || mixSoundTrack) && playbackTimes == null;
        boolean anyClipAudio = false;
        for (VideoTransition clip : clips) {
            anyClipAudio |= !clip.hasNoAudioSamples();
        }
        useClipAudio &= anyClipAudio;
        // The soundtrack loops, so it covers any output length. A file without audio leaves it
        // null.
        PcmSource soundtrack = soundTrackUri != null ? PcmSource.open(soundTrackUri, true) : null;
        // No clip audio and no soundtrack means the output is composed without an audio track.
        if (!useClipAudio && soundtrack == null) {
            return null;
        }

        EncodedAudio result = new EncodedAudio();
        MediaCodec encoder = null;
        PcmSource clipSource = null;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME_AUDIO, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
            // Room for four 1024-frame stereo 16-bit blocks: 1024 * 2 * 2 * 4 = 16384 bytes.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_BLOCK * AUDIO_CHANNELS * 2 * 4);
            encoder = MediaCodec.createEncoderByType(MIME_AUDIO);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            // Output length in PCM frames. A 10 s output needs 441000 frames.
            long totalFrames = totalOutUs * AUDIO_SAMPLE_RATE / 1000000L;
            long written = 0;
            int clipIndex = -1;
            long clipEndFrame = 0;
            boolean inputDone = false;
            int idleRounds = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!terminated) {
                // After the end of stream has been queued, only the output side runs.
                if (!inputDone) {
                    int index = encoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (index >= 0) {
                        // The end of stream is queued once enough frames are written. Since blocks
                        // are 1024 frames, 441000 frames take 431 blocks, or 441344 frames, and
                        // the muxer's audio limit trims the excess.
                        if (written >= totalFrames) {
                            encoder.queueInputBuffer(index, 0, 0, written * 1000000L / AUDIO_SAMPLE_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            ByteBuffer pcm;
                            if (useClipAudio) {
                                // The clip source changes whenever the written frames reach the
                                // current clip's end on the timeline. A next clip starting at 4000
                                // ms ends the first clip at 176400 frames.
                                while (written >= clipEndFrame && clipIndex + 1 < clips.size()) {
                                    clipIndex++;
                                    if (clipSource != null) {
                                        clipSource.release();
                                    }
                                    VideoTransition clip = clips.get(clipIndex);
                                    // Clips without audio, or whose audio cannot be opened, give
                                    // silence, so the following clips stay aligned on the
                                    // timeline.
                                    clipSource = clip.hasNoAudioSamples() ? null : PcmSource.open(clip.getUri(), false);
                                    if (clipSource == null) {
                                        clipSource = PcmSource.silence();
                                    }
                                    long endMs = clipIndex + 1 < clips.size() ? VideoTransition.getStartTime(clips, clipIndex + 1) : VideoTransition.getTotalDuration(clips);
                                    clipEndFrame = endMs * AUDIO_SAMPLE_RATE / 1000;
                                }
                                // One block of the clip's audio, mixed at full gain with one block
                                // of the soundtrack when there is one.
                                AudioDataManager own = clipSource.fill(AUDIO_BLOCK);
                                if (soundtrack != null) {
                                    pcm = own.mixWith(1.0f, soundtrack.fill(AUDIO_BLOCK), 1.0f);
                                } else {
                                    pcm = own.drainOutput(1.0f);
                                }
                            } else {
                                // Soundtrack alone, replacing the clips' audio.
                                pcm = soundtrack.fill(AUDIO_BLOCK).drainOutput(1.0f);
                            }
                            ByteBuffer input = encoder.getInputBuffer(index);
                            input.clear();
                            pcm.position(0);
                            input.put(pcm);
                            // Timestamps count written frames, so block n starts at n * 1024 /
                            // 44100 seconds. Block 1 starts at 23219 microseconds.
                            encoder.queueInputBuffer(index, 0, pcm.limit(), written * 1000000L / AUDIO_SAMPLE_RATE, 0);
                            written += AUDIO_BLOCK;
                        }
                    }
                }
                // While input is still being fed the dequeue does not wait. After the end of
                // stream it waits 10 ms per round and gives up after 500 empty rounds.
                int out = encoder.dequeueOutputBuffer(info, inputDone ? CODEC_TIMEOUT_US : 0);
                if (inputDone && out == MediaCodec.INFO_TRY_AGAIN_LATER && ++idleRounds > 500) {
                    Log.e(TAG, "The audio encoder did not finish");
                    break;
                }
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The format comes from the encoder's first output, and the muxer needs it to
                    // add the audio track.
                    result.format = encoder.getOutputFormat();
                } else if (out >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(out);
                    // Config buffers and empty buffers are skipped. The data is copied out because
                    // the buffer returns to the encoder.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && data != null) {
                        byte[] sample = new byte[info.size];
                        data.position(info.offset);
                        data.get(sample, 0, info.size);
                        result.samples.add(sample);
                        result.times.add(info.presentationTimeUs);
                        // The end-of-stream flag is removed from the stored flags, so the muxer
                        // receives only ordinary samples.
                        result.flags.add(info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    encoder.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Audio encoding failed, composing without audio", e);
            // An audio failure does not fail the job. The video is then composed without sound.
            return null;
        } finally {
            releaseCodec(encoder);
            if (clipSource != null) {
                clipSource.release();
            }
            if (soundtrack != null) {
                soundtrack.release();
            }
        }
        // Null when the encoder produced no format or no samples, in which case no audio track is
        // added.
        return result.format != null && !result.samples.isEmpty() ? result : null;
    }

    /** Encodes live audio to AAC and hands it to the RTMP client while the stream runs. */
    private boolean streamAudio() throws IOException {
        // LIVESTREAM_AUDIO runs until terminate() or until StreamerService reports that streaming
        // ended, and it returns true whenever it reaches the end without an exception.
        AudioRecord recorder = null;
        MediaCodec encoder = null;
        AudioDataManager manager;
        short[] recordBuffer = null;
        if (realtimeAudio) {
            int minSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // The recording buffer is at least the platform minimum and at least eight 1024-frame
            // blocks.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, AUDIO_BLOCK * 8));
            manager = new AudioDataManager(MediaFormat.createAudioFormat(MIME_AUDIO, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS), AUDIO_SAMPLE_RATE, AUDIO_CHANNELS);
            // One block of interleaved stereo shorts per read.
            recordBuffer = new short[AUDIO_BLOCK * AUDIO_CHANNELS];
        } else if (audioFormat != null) {
            // Queued bytes arrive in the caller's format and are converted to 44.1 kHz stereo.
            manager = new AudioDataManager(audioFormat, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS);
        } else {
            Log.e(TAG, "No audio format for live streaming");
            return false;
        }
        net.ossrs.yasea.SrsFlvMuxer client = null;
        int track = -1;
        MediaFormat encodedFormat = null;
        long encodedFrames = 0;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME_AUDIO, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
            encoder = MediaCodec.createEncoderByType(MIME_AUDIO);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            if (recorder != null) {
                recorder.startRecording();
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            ByteBuffer pending = null;
            // Each round takes in new PCM, feeds every block the manager has ready to the encoder,
            // then drains all encoded output to the RTMP client.
            while (!terminated && StreamerService.isStreaming()) {
                if (recorder != null) {
                    // Reads one block from the microphone. A read that returns no data adds
                    // nothing this round.
                    int read = recorder.read(recordBuffer, 0, recordBuffer.length);
                    if (read > 0) {
                        manager.processSamples(ShortBuffer.wrap(recordBuffer, 0, read));
                    }
                } else {
                    // The poll waits at most 50 ms, so the loop checks the streaming state
                    // regularly.
                    byte[] data = audioQueue.poll(50, TimeUnit.MILLISECONDS);
                    if (data != null && data.length > 0) {
                        manager.processBytes(ByteBuffer.wrap(data));
                    }
                }
                ByteBuffer pcm;
                // A block kept from a round without a free input buffer is fed before any new
                // block, which keeps the audio in order.
                while ((pcm = pending != null ? pending : manager.drainOutput(1.0f)) != null) {
                    int index = encoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (index < 0) {
                        // the block is kept for the next round
                        if (pending == null) {
                            // The block is copied into a buffer of its own before the loop breaks,
                            // so the manager can produce new output in the meantime.
                            pending = ByteBuffer.allocate(pcm.limit());
                            pcm.position(0);
                            pending.put(pcm);
                            pending.flip();
                        }
                        break;
                    }
                    pending = null;
                    ByteBuffer input = encoder.getInputBuffer(index);
                    input.clear();
                    input.put(pcm);
                    // Timestamps count encoded frames: the block after 44100 frames starts at
                    // exactly one second.
                    encoder.queueInputBuffer(index, 0, pcm.limit(), encodedFrames * 1000000L / AUDIO_SAMPLE_RATE, 0);
                    encodedFrames += AUDIO_BLOCK;
                }
                int out;
                // Drains without waiting until the encoder has nothing left.
                while ((out = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        encodedFormat = encoder.getOutputFormat();
                    } else if (out >= 0) {
                        ByteBuffer data = encoder.getOutputBuffer(out);
                        net.ossrs.yasea.SrsFlvMuxer current = StreamerService.getRtmpClient();
                        // The track is added again when StreamerService hands out another client,
                        // and once the encoder format is known for a client that has no track yet.
                        // Samples wait until both exist.
                        if (current != client || (track < 0 && current != null && encodedFormat != null)) {
                            client = current;
                            track = client != null && encodedFormat != null ? client.addTrack(encodedFormat) : -1;
                        }
                        // Config buffers are not sent. Samples that arrive while no client or
                        // track exists are dropped.
                        if (client != null && track >= 0 && data != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            data.position(info.offset);
                            data.limit(info.offset + info.size);
                            client.writeSampleData(track, data, info);
                        }
                        encoder.releaseOutputBuffer(out, false);
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the stream like a normal stop.
            Thread.currentThread().interrupt();
        } finally {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (RuntimeException ignored) {
                }
                recorder.release();
            }
            releaseCodec(encoder);
            // Data left in the queue is discarded.
            audioQueue.clear();
        }
        // Duration here counts the PCM frames sent to the encoder.
        worker.setDuration(encodedFrames);
        return true;
    }

    ///////////////////////////////////////////////////////////////
    // Cutting and combining with mp4parser
    //

    /** Cuts the ranges set with setCutRanges out of the video and joins them, without re-encoding. */
    private boolean cutVideo() throws IOException {
        // Needs a video and at least one start and end pair.
        if (videoUrl == null || cutRanges == null || cutRanges.length < 2) {
            Log.e(TAG, "Nothing to cut");
            return false;
        }
        Movie source = MovieCreator.build(videoUrl);
        sendProgress(10);
        // Each start moves back to the video's preceding sync sample so every piece decodes
        Track syncTrack = null;
        // The first track that has sync samples decides where every piece starts.
        for (Track track : source.getTracks()) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                syncTrack = track;
                break;
            }
        }
        // The length is rounded down to whole pairs, so five values give two ranges.
        float[] ranges = new float[cutRanges.length / 2 * 2];
        for (int i = 0; i + 1 < cutRanges.length; i += 2) {
            // Starts move back to the preceding sync sample time, while ends stay as given. A
            // start at 1.5 s with sync samples at 0 and 1.001 s becomes 1.001 s.
            ranges[i] = syncTrack != null ? (float) syncTimeBefore(syncTrack, cutRanges[i]) : cutRanges[i];
            ranges[i + 1] = cutRanges[i + 1];
        }
        Movie movie = new Movie();
        for (Track track : source.getTracks()) {
            List<Track> pieces = new ArrayList<>();
            for (int i = 0; i + 1 < ranges.length; i += 2) {
                // Times become sample indices separately for each track, because tracks differ in
                // timescale and sample duration.
                long start = sampleAtTime(track, ranges[i]);
                long end = sampleAtTime(track, ranges[i + 1]);
                if (end > start) {
                    pieces.add(new CroppedTrack(track, start, end));
                }
            }
            // One piece is used directly and several pieces are appended in range order. A track
            // without any piece is left out.
            if (pieces.size() == 1) {
                movie.addTrack(pieces.get(0));
            } else if (pieces.size() > 1) {
                movie.addTrack(new AppendTrack(pieces.toArray(new Track[pieces.size()])));
            }
        }
        // With nothing to write, or after a stop request, the source tracks are closed and the job
        // fails.
        if (movie.getTracks().isEmpty() || stopRequested()) {
            for (Track track : source.getTracks()) {
                track.close();
            }
            return false;
        }
        sendProgress(30);

        List<UserBox> boxes = new ArrayList<>();
        String xmp = Mp4MetadataReader.getXmpData(videoUrl);
        if (xmp != null) {
            boxes.add(createUserBox(UUID_XMP, xmp.getBytes(Charset.forName("UTF-8"))));
        }
        // The sensor data is cut to the same ranges, so its timestamps follow the new timeline.
        byte[] sensorBytes = Mp4MetadataReader.getSensorData(videoUrl);
        if (sensorBytes != null) {
            SensorDataManager sensors = new SensorDataManager(TAG, sensorBytes, videoUrl);
            sensors.mergeSensorData(ranges);
            byte[] merged = sensors.writeSensorDataArray();
            sensors.release(TAG);
            if (merged != null && merged.length > 0) {
                boxes.add(createUserBox(UUID_SENSOR, merged));
            }
        }
        // Output is the source name plus _cut.mp4 unless an output file name was set.
        return writeMovie(movie, boxes, getOutputFile(LibraryCommonUtils.removeExtension(LibraryCommonUtils.getFileName(videoUrl)) + "_cut.mp4"));
    }

    /** Appends the clips of the clip directory, in name order, without re-encoding. */
    private boolean combineClips() throws IOException {
        // An unset or unreadable clip directory leaves the list empty, and the job fails below.
        File[] files = clipDirectory != null ? clipDirectory.listFiles() : null;
        List<File> clips = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                // Hidden names are skipped, which also excludes the .tmp files this class writes.
                if (file.isFile() && !file.getName().startsWith(".") && LibraryCommonUtils.isVideoUrl(file.getName())) {
                    clips.add(file);
                }
            }
        }
        if (clips.isEmpty()) {
            Log.e(TAG, "No clips in " + clipDirectory);
            return false;
        }
        // Clips are joined in the natural order of their paths.
        Collections.sort(clips);
        // The first clip stands in for the input path when none was set, which getInputPath then
        // reports.
        if (videoUrl == null) {
            videoUrl = clips.get(0).getAbsolutePath();
        }
        List<Movie> movies = new ArrayList<>();
        SensorDataManager sensors = new SensorDataManager(TAG);
        boolean hasSensors = false;
        double offset = 0;
        for (int i = 0; i < clips.size(); i++) {
            String path = clips.get(i).getAbsolutePath();
            Movie clip = MovieCreator.build(path);
            movies.add(clip);
            byte[] bytes = Mp4MetadataReader.getSensorData(path);
            if (bytes != null) {
                // Each clip's sensor data is shifted by the total duration of the clips before it.
                // After clips of 10 s and 12 s, the third clip starts at 22 s.
                sensors.readSensorDataArray(bytes, true, offset, null);
                hasSensors = true;
            }
            offset += LibraryCommonUtils.getContentDurationMs(path) / 1000.0;
            // Reading the clips fills 5 to 30 percent. The first of four clips sends 5 + 25 * 1 /
            // 4 = 11.
            sendProgress(5 + 25 * (i + 1) / clips.size());
            if (stopRequested()) {
                for (Movie built : movies) {
                    for (Track track : built.getTracks()) {
                        track.close();
                    }
                }
                sensors.release(TAG);
                return false;
            }
        }
        // Tracks are appended by handler; a track type missing from any clip is left out
        Movie movie = new Movie();
        // The first clip's tracks set the track types, and from each clip the first track with the
        // same handler is taken.
        for (Track first : movies.get(0).getTracks()) {
            List<Track> parts = new ArrayList<>();
            for (Movie clip : movies) {
                for (Track track : clip.getTracks()) {
                    if (track.getHandler().equals(first.getHandler())) {
                        parts.add(track);
                        break;
                    }
                }
            }
            // A type is written only when every clip contributed a track. A single clip needs no
            // AppendTrack.
            if (parts.size() == movies.size()) {
                movie.addTrack(parts.size() == 1 ? parts.get(0) : new AppendTrack(parts.toArray(new Track[parts.size()])));
            }
        }
        List<UserBox> boxes = new ArrayList<>();
        // The XMP of the first clip stands for the combined file.
        String xmp = Mp4MetadataReader.getXmpData(clips.get(0).getAbsolutePath());
        if (xmp != null) {
            boxes.add(createUserBox(UUID_XMP, xmp.getBytes(Charset.forName("UTF-8"))));
        }
        if (hasSensors) {
            byte[] merged = sensors.writeSensorDataArray();
            if (merged != null && merged.length > 0) {
                boxes.add(createUserBox(UUID_SENSOR, merged));
            }
        }
        sensors.release(TAG);
        return writeMovie(movie, boxes, getOutputFile("combined.mp4"));
    }

    private boolean writeMovie(Movie movie, List<UserBox> boxes, File outputFile) throws IOException {
        // Builds the MP4 in memory, adds the metadata boxes, writes it to a hidden temp file and
        // renames it to the output file only after the write and without a stop request.
        DefaultMp4Builder builder = new DefaultMp4Builder();
        // the builder's own default fragmenter fails on appended cropped tracks
        builder.setFragmenter(new DefaultFragmenterImpl(0.5));
        Container container = builder.build(movie);
        // No trak box here, only moov boxes.
        addBoxes(container, boxes, null);
        sendProgress(40);
        File tempFile = new File(outputFile.getParentFile(), "." + outputFile.getName() + ".tmp");
        // The stream is closed even when the write throws, and the exception then reaches run() as
        // a failure.
        FileOutputStream stream = new FileOutputStream(tempFile);
        try {
            container.writeContainer(stream.getChannel());
        } finally {
            stream.close();
        }
        // Tracks are closed after the write, because their samples are read while the container is
        // written.
        for (Track track : movie.getTracks()) {
            track.close();
        }
        // A stop during the write discards the file, so a cancel() fails this job.
        if (stopRequested()) {
            tempFile.delete();
            return false;
        }
        sendProgress(95);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        if (!tempFile.renameTo(outputFile)) {
            tempFile.delete();
            return false;
        }
        outputPath = outputFile.getAbsolutePath();
        // Duration is the sample count of the written file.
        worker.setDuration(Mp4MetadataReader.getSampleCount(outputPath));
        return true;
    }

    /** Time in seconds of the last sync sample at or before the given time. */
    private static double syncTimeBefore(Track track, double timeSeconds) {
        // Returns 0 when no sync sample lies at or before the time. The walk assumes the sync
        // sample numbers ascend.
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        long timescale = track.getTrackMetaData().getTimescale();
        double time = 0;
        double syncTime = 0;
        int syncIndex = 0;
        for (int i = 0; i < durations.length; i++) {
            // sync sample numbers start at 1
            if (syncIndex < syncSamples.length && syncSamples[syncIndex] == i + 1) {
                // The first sync sample past the time ends the search, and the last one before it
                // wins. With 29.97 fps samples and sync samples 1, 31 and 61, a time of 1.5 s
                // returns 1.001 s.
                if (time > timeSeconds) {
                    break;
                }
                syncTime = time;
                syncIndex++;
            }
            // Durations are in timescale units. 1001 units at timescale 30000 add 0.03337 s.
            time += durations[i] / (double) timescale;
        }
        return syncTime;
    }

    /** Index of the first sample starting at or after the given time. */
    private static long sampleAtTime(Track track, double timeSeconds) {
        // Sample starts accumulate from 0. A time of 0 returns 0.
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        double time = 0;
        for (int i = 0; i < durations.length; i++) {
            if (time >= timeSeconds) {
                return i;
            }
            time += durations[i] / (double) timescale;
        }
        // Past the last sample the track length is returned, so a range end beyond the track crops
        // to its end.
        return durations.length;
    }

    ///////////////////////////////////////////////////////////////
    // MP4 metadata boxes
    //

    private static UserBox createUserBox(String uuid, byte[] data) {
        // The UUID string becomes the box's 16-byte user type.
        UserBox box = new UserBox(UUIDConverter.convert(UUID.fromString(uuid)));
        box.setData(data);
        return box;
    }

    /**
     * Puts the boxes into moov (and trackBox into the video trak), replacing boxes of the same
     * uuid, and moves the chunk offsets when moov precedes the media data.
     */
    private static void addBoxes(Container container, List<UserBox> moovBoxes, UserBox trackBox) {
        // A container without a moov box stays unchanged.
        MovieBox moov = null;
        for (Box box : container.getBoxes()) {
            if (box instanceof MovieBox) {
                moov = (MovieBox) box;
                break;
            }
        }
        if (moov == null) {
            return;
        }
        // The moov size before the change, to measure how much the boxes grew it.
        long before = moov.getSize();
        for (UserBox box : moovBoxes) {
            replaceUserBox(moov, box);
        }
        if (trackBox != null) {
            for (TrackBox trak : moov.getBoxes(TrackBox.class)) {
                // The spherical box goes only into the first trak whose handler type is vide.
                HandlerBox hdlr = Path.getPath(trak, "mdia[0]/hdlr[0]");
                if (hdlr != null && "vide".equals(hdlr.getHandlerType())) {
                    replaceUserBox(trak, trackBox);
                    break;
                }
            }
        }
        // Chunk offsets are absolute file positions, so growing a moov that lies before mdat moves
        // all media data. Adding 500 bytes there moves every chunk 500 bytes later.
        long delta = moov.getSize() - before;
        if (delta != 0) {
            for (Box box : container.getBoxes()) {
                // moov was found before any mdat, so the offsets are shifted by the size change.
                if (box == moov) {
                    Mp4MetadataReader.shiftChunkOffsets(container, delta);
                    break;
                }
                // mdat comes first, so moov lies after the media data and the offsets stay valid.
                if ("mdat".equals(box.getType())) {
                    break;
                }
            }
        }
    }

    private static void replaceUserBox(Container parent, UserBox box) {
        // Works on a copy of the child list and stores it back with setBoxes.
        List<Box> children = new LinkedList<>(parent.getBoxes());
        // Removing from the end keeps the indices of the remaining children valid while matching
        // boxes are dropped.
        for (int i = children.size() - 1; i >= 0; i--) {
            Box child = children.get(i);
            if ("uuid".equals(child.getType()) && child instanceof AbstractBox
                    && Arrays.equals(((AbstractBox) child).getUserType(), box.getUserType())) {
                children.remove(i);
            }
        }
        // The new box is appended as the last child.
        children.add(box);
        parent.setBoxes(children);
    }

    /** Adds the boxes to an MP4 file, rewriting it in place. */
    private static boolean addBoxesToFile(File file, List<UserBox> moovBoxes, UserBox trackBox) {
        // The result is written to a .meta sibling, then the original is deleted and the sibling
        // takes its name. True only when both steps succeed.
        File rewritten = new File(file.getParentFile(), file.getName() + ".meta");
        IsoFile iso = null;
        try {
            iso = new IsoFile(file.getAbsolutePath());
            addBoxes(iso, moovBoxes, trackBox);
            FileOutputStream stream = new FileOutputStream(rewritten);
            try {
                iso.writeContainer(stream.getChannel());
            } finally {
                stream.close();
            }
            iso.close();
            iso = null;
            // The IsoFile is closed first, so the original is no longer open when it is deleted.
            return file.delete() && rewritten.renameTo(file);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Writing metadata into " + file + " failed", e);
            // On failure the .meta file is deleted.
            rewritten.delete();
            return false;
        } finally {
            if (iso != null) {
                try {
                    iso.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String equirectangularXmp(int w, int h, boolean photo) {
        // Builds one XMP packet. Photo output adds the panorama attributes with the whole image as
        // the cropped area, for example 4096 x 2048 in both the cropped and the full size fields.
        StringBuilder sb = new StringBuilder();
        sb.append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">");
        sb.append("<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\" xmp:CreatorTool=\"Fly360\"");
        if (photo) {
            sb.append(" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" GPano:ProjectionType=\"equirectangular\"");
            sb.append(" GPano:UsePanoramaViewer=\"True\" GPano:CroppedAreaLeftPixels=\"0\" GPano:CroppedAreaTopPixels=\"0\"");
            sb.append(" GPano:CroppedAreaImageWidthPixels=\"").append(w).append("\" GPano:CroppedAreaImageHeightPixels=\"").append(h).append("\"");
            sb.append(" GPano:FullPanoWidthPixels=\"").append(w).append("\" GPano:FullPanoHeightPixels=\"").append(h).append("\"");
        }
        // The projection element spans the full sphere: 360 degrees of pan and 180 degrees of
        // tilt.
        sb.append("><Projection type=\"equirectangular\" panMin=\"-180\" panMax=\"180\" panRange=\"360\" tiltMin=\"-90\" tiltMax=\"90\" tiltRange=\"180\"/>");
        sb.append("</rdf:Description></rdf:RDF></x:xmpmeta>");
        return sb.toString();
    }

    private static String sphericalVideoXml() {
        // Fixed spherical-video XML for the equirectangular trak box. It marks the content as
        // stitched, spherical and equirectangular.
        return "<?xml version=\"1.0\"?><rdf:SphericalVideo xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\">"
                + "<GSpherical:Spherical>true</GSpherical:Spherical><GSpherical:Stitched>true</GSpherical:Stitched>"
                + "<GSpherical:StitchingSoftware>Fly360</GSpherical:StitchingSoftware>"
                + "<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType></rdf:SphericalVideo>";
    }

    /** Sets the orientation attribute of the video's XMP projection to the caption. */
    private boolean changeOrientation() {
        // Needs a source and a caption. The file is changed in place, and outputPath becomes the
        // input path.
        if (videoUrl == null || caption == null) {
            return false;
        }
        String xmp = Mp4MetadataReader.getXmpData(videoUrl);
        if (xmp == null) {
            Log.e(TAG, "No XMP metadata in " + videoUrl);
            return false;
        }
        sendProgress(20);
        String changed;
        // Replaces the value of every orientation or orientationYPR attribute, so orientation="0 0
        // 0" takes the caption as its value. quoteReplacement keeps a $ or backslash in the
        // caption literal.
        Matcher matcher = Pattern.compile("(orientation(?:YPR)?\\s*=\\s*\")[^\"]*(\")").matcher(xmp);
        if (matcher.find()) {
            changed = matcher.replaceAll("$1" + Matcher.quoteReplacement(caption) + "$2");
        } else {
            // Without such an attribute, one is inserted right after the name of the first
            // Projection element, with or without a namespace prefix.
            Matcher projection = Pattern.compile("<([A-Za-z0-9_]+:)?Projection\\b").matcher(xmp);
            if (!projection.find()) {
                Log.e(TAG, "No projection in the XMP metadata of " + videoUrl);
                return false;
            }
            changed = xmp.substring(0, projection.end()) + " orientation=\"" + caption + "\"" + xmp.substring(projection.end());
        }
        List<UserBox> boxes = new ArrayList<>();
        boxes.add(createUserBox(UUID_XMP, changed.getBytes(Charset.forName("UTF-8"))));
        sendProgress(50);
        // The new XMP replaces the XMP box of the source file itself.
        if (!addBoxesToFile(new File(videoUrl), boxes, null)) {
            return false;
        }
        outputPath = videoUrl;
        return true;
    }

    ///////////////////////////////////////////////////////////////
    // Photos and screenshots
    //

    /** Reads the current GL framebuffer into a bitmap. */
    private static Bitmap readPixels(int w, int h) {
        // RGBA pixels of the current framebuffer, read from its lower-left corner. SourceRenderer
        // converts them into the ARGB bitmap.
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4);
        buffer.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        SourceRenderer.setBitmapFromBuffer(buffer, bitmap);
        return bitmap;
    }

    private static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        // Quality 95 applies to JPEG. PNG ignores it, as Bitmap.compress documents for lossless
        // formats.
        OutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(file));
            return bitmap.compress(format, 95, stream);
        } catch (IOException e) {
            Log.e(TAG, "Saving " + file + " failed", e);
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Renders a view of a photo or of a video frame into a bitmap on the calling thread: the
     * given bitmap, or else the content set with setVideoUrl at timeMs. The camera profile comes
     * from the projection url, else from the content. Returns null on failure.
     */
    public Bitmap generateScreenshot(Bitmap bitmap, long timeMs, int w, int h) {
        // A given bitmap wins, and videoUrl is used only when no bitmap is passed. A video is
        // decoded, and a photo url is loaded as a bitmap.
        String url = bitmap == null ? videoUrl : null;
        boolean isVideo = url != null && LibraryCommonUtils.isVideoUrl(url);
        Bitmap image = bitmap;
        if (!isVideo && image == null) {
            if (url == null) {
                return null;
            }
            image = BitmapUtils.loadBitmap(url, false);
            if (image == null) {
                return null;
            }
        }
        OffScreenGLSurface surface = null;
        OffscreenModelRenderer model = null;
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        try {
            // A new offscreen GL surface of the requested size is made current for this thread,
            // which is the caller's thread, not this render thread.
            surface = new OffScreenGLSurface(w, h);
            model = new OffscreenModelRenderer(context, url, OffscreenModelRenderer.RenderType.SPHERE, null, isVideo, false, false, false);
            // Published so terminate() can stop the wait for the decoded frame.
            renderer = model;
            // The camera profile comes from projectionUrl first, then from the video when no
            // bitmap was given, and finally the default profile.
            String profileUrl = projectionUrl != null ? projectionUrl : (bitmap == null ? videoUrl : null);
            Hashtable<String, Object> profile = profileUrl != null ? CameraProfileLoader.loadProjections(TAG, context, profileUrl, 0, 0) : null;
            if (profile == null) {
                profile = CameraProfileLoader.loadDefaultProjections(context);
            }
            model.setParameters(profile);
            if (isVideo) {
                extractor = new MediaExtractor();
                extractor.setDataSource(url);
                // The first video track is selected. Without one there is no screenshot.
                MediaFormat format = selectTrack(extractor, "video/");
                if (format == null) {
                    return null;
                }
                int vw = format.getInteger(MediaFormat.KEY_WIDTH);
                int vh = format.getInteger(MediaFormat.KEY_HEIGHT);
                model.setSize(vw, vh);
                model.initSurfaceTexture(1, vw, vh);
                model.onSurfaceCreated(null, null);
                model.onSurfaceChanged(null, w, h);
                decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                // The decoder renders directly into texture 0 of the model renderer.
                decoder.configure(format, model.getSurface(0), null, 0);
                decoder.start();
                // Fails when no frame could be rendered, for example after terminate() or five
                // seconds without output.
                if (!decodeFrameAt(extractor, decoder, timeMs * 1000)) {
                    return null;
                }
                model.waitForFrame(0);
            } else {
                model.setSize(image.getWidth(), image.getHeight());
                model.setBitmap(image);
                model.onSurfaceCreated(null, null);
                model.onSurfaceChanged(null, w, h);
            }
            // A terminate() during decoding discards the image.
            if (terminated) {
                return null;
            }
            model.setFilterType(filterType);
            model.onDrawFrame(null);
            // The worker is created when there is none yet, so the size and duration below always
            // land somewhere.
            worker = worker != null ? worker : createWorker(mode);
            worker.setOutputSize(w, h);
            worker.setDuration(1);
            return readPixels(w, h);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Screenshot failed for " + (url != null ? url : projectionUrl), e);
            return null;
        } finally {
            releaseCodec(decoder);
            if (extractor != null) {
                extractor.release();
            }
            if (model != null) {
                try {
                    model.release();
                } catch (RuntimeException ignored) {
                }
            }
            renderer = null;
            if (surface != null) {
                surface.release();
            }
        }
    }

    private static MediaFormat selectTrack(MediaExtractor extractor, String mimePrefix) {
        // The first track whose MIME type starts with the prefix is selected and its format
        // returned. Null when none matches.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return format;
            }
        }
        return null;
    }

    /** Decodes from the sync sample before timeUs and renders the first frame at or after it. */
    private boolean decodeFrameAt(MediaExtractor extractor, MediaCodec decoder, long timeUs) {
        // Starts at the sync sample before the target time, so the frame at that time can be
        // decoded.
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        int idle = 0;
        // Stops after terminate() or after 500 dequeue rounds in a row without output.
        while (!terminated && idle < 500) {
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
                if (index >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                    if (size < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int out = decoder.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
            if (out >= 0) {
                idle = 0;
                boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // The first non-empty frame at or after the target is rendered, or the last frame
                // when the video ends earlier. Asking for 12 s of a 10 s clip gives its last
                // frame.
                boolean render = info.size > 0 && (info.presentationTimeUs >= timeUs || last);
                decoder.releaseOutputBuffer(out, render);
                if (render) {
                    return true;
                }
                // An end of stream without a frame to render means failure.
                if (last) {
                    return false;
                }
            } else if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                idle++;
            }
        }
        return false;
    }

    /** SCREENSHOT started as a thread: writes the view as a PNG into the output file. */
    private boolean screenshotToFile() {
        // Without a set size the screenshot is 640 x 360.
        int w = width > 0 ? width : 640;
        int h = height > 0 ? height : 360;
        Bitmap bitmap = generateScreenshot(null, positionMs, w, h);
        if (bitmap == null) {
            return false;
        }
        // The PNG is named after the video, for example clip.png in the output directory.
        File file = getOutputFile(LibraryCommonUtils.removeExtension(LibraryCommonUtils.getFileName(videoUrl)) + ".png");
        boolean saved = saveBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
        bitmap.recycle();
        if (saved) {
            outputPath = file.getAbsolutePath();
        }
        return saved;
    }

    /**
     * TAKE_PHOTO: draws the caller's source texture, as it is (the circular frame) with the
     * filter, at the set size in a context shared with the caller and saves it as a JPEG in the
     * photo directory, with the source photo's EXIF and properties.
     */
    private boolean takePhoto() {
        // Without a shared texture or a set size there is nothing to draw.
        if (sharedTextureId < 0 || width <= 0 || height <= 0) {
            Log.e(TAG, "No texture or size for the photo");
            return false;
        }
        boolean isVideo = videoUrl != null && LibraryCommonUtils.isVideoUrl(videoUrl);
        OffScreenGLSurface surface = null;
        OffscreenPlanarRenderer r = null;
        Bitmap bitmap;
        try {
            // The offscreen surface shares the caller's EGL context, which makes the caller's
            // texture id usable here.
            surface = new OffScreenGLSurface(sharedContext, width, height);
            r = new OffscreenPlanarRenderer(isVideo, sharedBgraMode, sharedHudMode);
            // The caller's blind-spot renderer is taken over. Null is passed through as is.
            r.setBlindSpotRenderer(sharedBlindSpotRenderer);
            r.setSize(width, height);
            // Draws the caller's texture directly. No decoder is involved.
            r.setTextureId(sharedTextureId);
            r.onSurfaceCreated(null, null);
            r.onSurfaceChanged(null, width, height);
            r.setFilterType(filterType);
            r.onDrawFrame(null);
            bitmap = readPixels(width, height);
        } finally {
            if (r != null) {
                try {
                    r.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (surface != null) {
                surface.release();
            }
        }
        worker.setOutputSize(width, height);
        worker.setDuration(1);
        String base = videoUrl != null ? LibraryCommonUtils.removeExtension(LibraryCommonUtils.getFileName(videoUrl)) : "photo";
        // With an output directory the name is base_position.jpg there. Otherwise a unique path in
        // the library storage is created, and a null path fails the job.
        String path = outputDirectory != null
                ? getOutputFile(base + "_" + positionMs + ".jpg").getAbsolutePath()
                : LibraryCommonUtils.createUniqueStoragePath(base + "_" + positionMs, "jpg");
        if (path == null) {
            return false;
        }
        File file = new File(path);
        boolean saved = saveBitmap(bitmap, file, Bitmap.CompressFormat.JPEG);
        bitmap.recycle();
        if (!saved) {
            return false;
        }
        // EXIF is copied only from an existing photo source, leaving out the size tags, because
        // the new image has its own size.
        if (videoUrl != null && !isVideo && new File(videoUrl).exists()) {
            ExifEditor.rewriteExif(new File(videoUrl), file, sizeTags());
        }
        if (videoUrl != null) {
            // Content properties are copied from any source, whether video or photo.
            LibraryCommonUtils.copyContentProperties(videoUrl, path);
        }
        outputPath = path;
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        return true;
    }

    /** EXIF tags describing the image size; they are not copied from a source of another size. */
    private static List<TagInfo> sizeTags() {
        // Width and height tags of both the EXIF IFD and IFD0.
        List<TagInfo> tags = new ArrayList<>();
        tags.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
        tags.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
        tags.add(ExifTagConstants.EXIF_TAG_IMAGE_WIDTH_IFD0);
        tags.add(ExifTagConstants.EXIF_TAG_IMAGE_HEIGHT_IFD0);
        return tags;
    }

    /**
     * COMPOSER_EQUIRECTANGULAR_JPEG: renders the photo as an equirectangular panorama (2:1, up to
     * 4096 wide) into a JPEG with the source's EXIF and panorama XMP.
     */
    private boolean composeEquirectangularPhoto() {
        // The photo is loaded with the flag set to true, and a load failure ends the job.
        if (videoUrl == null) {
            return false;
        }
        Bitmap image = BitmapUtils.loadBitmap(videoUrl, true);
        if (image == null) {
            Log.e(TAG, "Could not load " + videoUrl);
            return false;
        }
        // The width is twice the longer image side, aligned to 16, up to 4096, and the height is
        // half of it. 1920 x 960 gives 3840 x 1920, and 3000 x 1500 gives 4096 x 2048.
        int w = Math.min(4096, align16(Math.max(image.getWidth(), image.getHeight()) * 2));
        int h = w / 2;
        sendProgress(10);
        OffScreenGLSurface surface = null;
        OffscreenModelRenderer model = null;
        Bitmap result;
        try {
            surface = new OffScreenGLSurface(w, h);
            // The CYLINDRICAL render type produces the equirectangular layout, with the photo's
            // blind-spot mode.
            model = new OffscreenModelRenderer(context, videoUrl, OffscreenModelRenderer.RenderType.CYLINDRICAL,
                    PropertyUtils.getBlindSpotMode(videoUrl), false, false, AppFlags.blindSpotEnabled, false);
            renderer = model;
            model.setSize(image.getWidth(), image.getHeight());
            model.setBitmap(image);
            model.onSurfaceCreated(null, null);
            model.onSurfaceChanged(null, w, h);
            model.setFilterType(filterType);
            sendProgress(40);
            model.onDrawFrame(null);
            result = readPixels(w, h);
        } finally {
            if (model != null) {
                try {
                    model.release();
                } catch (RuntimeException ignored) {
                }
            }
            renderer = null;
            if (surface != null) {
                surface.release();
            }
            // The source bitmap is recycled in every case.
            image.recycle();
        }
        worker.setOutputSize(image.getWidth(), image.getHeight());
        worker.setOffset(w, h);
        worker.setDuration(1);
        sendProgress(70);
        File outputFile = getOutputFile(LibraryCommonUtils.removeExtension(LibraryCommonUtils.getFileName(videoUrl)) + "_equirectangular.jpg");
        // The pixels go to a hidden temp JPEG first. The XMP rewriter then copies it into the
        // output file with the panorama XMP.
        File plain = new File(outputFile.getParentFile(), "." + outputFile.getName() + ".tmp");
        boolean saved = saveBitmap(result, plain, Bitmap.CompressFormat.JPEG);
        result.recycle();
        if (!saved) {
            plain.delete();
            return false;
        }
        // The source EXIF, without the size tags, is written into the temp JPEG before the XMP
        // step copies it over.
        ExifEditor.rewriteExif(new File(videoUrl), plain, sizeTags());
        OutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(outputFile));
            new JpegXmpRewriter().updateXmpXml(plain, stream, equirectangularXmp(w, h, true));
        } catch (Exception e) {
            Log.e(TAG, "Writing XMP into " + outputFile + " failed", e);
            // A failed XMP step deletes the partial output, and the finally block deletes the temp
            // file in every case.
            outputFile.delete();
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            plain.delete();
        }
        outputPath = outputFile.getAbsolutePath();
        MediaScannerConnection.scanFile(context, new String[]{outputPath}, null, null);
        return true;
    }

    /**
     * Renders a 360° photo with a GPU filter at its own size and writes it as a JPEG to
     * outputPath, keeping the EXIF data and properties of the input. Runs on the calling thread.
     */
    public static boolean export360ImageWithFilter(Context context, String inputPath, String outputPath, GPUFilters.FilterType filterType) {
        // Runs entirely on the calling thread with its own GL surface, and needs no instance or
        // handler.
        Bitmap image = BitmapUtils.loadBitmap(inputPath, true);
        if (image == null) {
            Log.e(TAG, "Could not load " + inputPath);
            return false;
        }
        // Renders at the photo's own size, so the filter keeps its resolution.
        int w = image.getWidth();
        int h = image.getHeight();
        OffScreenGLSurface surface = null;
        OffscreenPlanarRenderer r = null;
        Bitmap result;
        try {
            surface = new OffScreenGLSurface(w, h);
            r = new OffscreenPlanarRenderer(false, false, false);
            r.setSize(w, h);
            r.setBitmap(image);
            r.onSurfaceCreated(null, null);
            r.onSurfaceChanged(null, w, h);
            r.setFilterType(filterType != null ? filterType : GPUFilters.FilterType.NONE);
            r.onDrawFrame(null);
            result = readPixels(w, h);
        } catch (RuntimeException e) {
            Log.e(TAG, "Filtering " + inputPath + " failed", e);
            return false;
        } finally {
            if (r != null) {
                try {
                    r.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (surface != null) {
                surface.release();
            }
            image.recycle();
        }
        File output = new File(outputPath);
        boolean saved = saveBitmap(result, output, Bitmap.CompressFormat.JPEG);
        result.recycle();
        if (!saved) {
            return false;
        }
        // A null tag list copies all EXIF tags, since the size is unchanged.
        ExifEditor.rewriteExif(new File(inputPath), output, null);
        LibraryCommonUtils.copyContentProperties(inputPath, outputPath);
        return true;
    }

    ///////////////////////////////////////////////////////////////
    // Playback test
    //

    /**
     * Plays the player's video into an offscreen texture and counts the frames that arrive until
     * cancel() (playback completed) or terminate() (player error).
     */
    private boolean playbackTest() {
        if (player == null) {
            Log.e(TAG, "No player to test");
            return false;
        }
        // An unknown video size falls back to 1920 x 1080.
        int w = player.getVideoWidth() > 0 ? player.getVideoWidth() : 1920;
        int h = player.getVideoHeight() > 0 ? player.getVideoHeight() : 1080;
        OffScreenGLSurface surface = null;
        OffscreenPlanarRenderer r = null;
        long frames = 0;
        try {
            surface = new OffScreenGLSurface(w, h);
            r = new OffscreenPlanarRenderer(true, false, false);
            // Published so cancel() and terminate() can stop waitForFrame.
            renderer = r;
            r.setSize(w, h);
            r.initSurfaceTexture(1, w, h);
            r.onSurfaceCreated(null, null);
            r.onSurfaceChanged(null, w, h);
            r.setFilterType(filterType);
            // Covers a stop request made before the renderer was published.
            if (stopRequested()) {
                r.terminate();
            }
            // The player decodes into texture 0 of the renderer.
            player.setSurface(r.getSurface(0));
            player.start();
            long duration = player.getDuration();
            while (!stopRequested()) {
                // Each frame that arrives is drawn and counted. Progress follows the player's
                // position over its duration.
                r.waitForFrame(0);
                if (stopRequested()) {
                    break;
                }
                r.onDrawFrame(null);
                frames++;
                worker.setDuration(frames);
                if (duration > 0) {
                    sendProgress((int) (100L * player.getCurrentPosition() / duration));
                }
            }
        } finally {
            if (r != null) {
                try {
                    r.release();
                } catch (RuntimeException ignored) {
                }
            }
            renderer = null;
            if (surface != null) {
                surface.release();
            }
        }
        worker.setOutputSize(player.getVideoWidth(), player.getVideoHeight());
        worker.setDuration(frames);
        // cancel() counts as success as long as frames arrived. terminate() or zero frames make
        // the job fail.
        return frames > 0 && !terminated;
    }

    ///////////////////////////////////////////////////////////////
    // Autopilot and object tracking
    //

    /**
     * ADVANCED: decodes the video and, every half second, finds the point to look at: the centre
     * of the strongest motion (AUTOPILOT) or the object found by motion and followed by patch
     * matching (OBJECT_TRACKING). Points are normalised to the planar source frame or to an
     * equirectangular view, y down; frames without a point get x = -1. The result is stored in
     * the video's autopilot CSV (partially when the job is stopped early).
     */
    private boolean computeCoordinates() throws IOException {
        // Only video sources are analysed.
        if (videoUrl == null || !LibraryCommonUtils.isVideoUrl(videoUrl)) {
            return false;
        }
        VideoTransition clip = new VideoTransition(videoUrl, null, 0, null, 0);
        ArrayList<VideoTransition> list = new ArrayList<>();
        list.add(clip);
        // The single clip goes through finalizeTransitions like a composing job before it is
        // decoded.
        if (!VideoTransition.finalizeTransitions(list)) {
            return false;
        }
        long durationMs = clip.getDuration();
        if (clip.getExtractor("video") == null) {
            return false;
        }
        MediaFormat format = clip.getVideoFormat();
        int vw = format.getInteger(MediaFormat.KEY_WIDTH);
        int vh = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Analysis runs at a small size. Planar content is 128 wide with the height following the
        // aspect ratio, so 1920 x 1080 gives 128 x 72, with at least 16 rows. Equirectangular
        // analysis is 256 x 128.
        int aw = planarMode ? 128 : 256;
        int ah = planarMode ? Math.max(16, 128 * vh / Math.max(vw, 1)) : 128;

        LinkedHashMap<Integer, ArrayList<PointF>> result = new LinkedHashMap<>();
        MotionTracker tracker = new MotionTracker(aw, ah, advancedMode == AdvancedMode.OBJECT_TRACKING);
        OffScreenGLSurface surface = null;
        OffscreenPlanarRenderer r = null;
        // Key time in milliseconds of the next point. Keys advance by 500 ms whatever the exact
        // frame time.
        int nextKey = 0;
        // True only when the video was decoded to its end.
        boolean complete = false;
        try {
            surface = new OffScreenGLSurface(aw, ah);
            if (planarMode) {
                r = new OffscreenPlanarRenderer(true, false, false);
            } else {
                // Equirectangular analysis renders through the CYLINDRICAL model renderer, and
                // planar analysis through the planar one.
                r = new OffscreenModelRenderer(context, videoUrl, OffscreenModelRenderer.RenderType.CYLINDRICAL, null, true, false, false, false);
            }
            renderer = r;
            r.setSize(vw, vh);
            r.initSurfaceTexture(1, vw, vh);
            r.onSurfaceCreated(null, null);
            r.onSurfaceChanged(null, aw, ah);
            if (!openDecoder(clip, r.getSurface(0))) {
                return false;
            }
            // One reusable buffer for the pixel reads, rewound before each read.
            ByteBuffer pixels = ByteBuffer.allocateDirect(aw * ah * 4).order(ByteOrder.nativeOrder());
            long frames = 0;
            while (!stopRequested()) {
                boolean ended = clip.decodeUntilOutput(false);
                if (clip.hasError() || clip.hasFailed()) {
                    return false;
                }
                if (ended) {
                    complete = true;
                    break;
                }
                r.waitForFrame(0);
                long timeMs = clip.getCurrentFrameTime() / 1000;
                clip.advanceFrame();
                if (timeMs < 0 || stopRequested()) {
                    // A negative frame time counts as the end of the video. A stop request makes
                    // the result partial.
                    complete = timeMs < 0;
                    break;
                }
                // Until the next key time, frames are only drawn so the texture keeps up. At 30
                // fps about one frame in fifteen is analysed.
                if (timeMs < nextKey) {
                    // the frame is latched so the texture keeps up, but not analysed
                    r.onDrawFrame(null);
                    continue;
                }
                r.onDrawFrame(null);
                pixels.rewind();
                // Reads the just-rendered analysis frame from the offscreen surface. MotionTracker
                // flips its rows.
                GLES20.glReadPixels(0, 0, aw, ah, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                PointF point = tracker.next(pixels);
                ArrayList<PointF> points = new ArrayList<>();
                points.add(point);
                result.put(nextKey, points);
                nextKey += COORDINATE_INTERVAL_MS;
                frames++;
                worker.setDuration(frames);
                if (durationMs > 0) {
                    // Progress uses 0 to 99 percent, and run() sends 100 on success.
                    sendProgress((int) (99 * timeMs / durationMs));
                }
            }
        } finally {
            clip.release();
            if (r != null) {
                try {
                    r.release();
                } catch (RuntimeException ignored) {
                }
            }
            renderer = null;
            if (surface != null) {
                surface.release();
            }
        }
        // The settings hold the analysis size.
        worker.setOutputSize(aw, ah);
        if (result.isEmpty()) {
            return false;
        }
        AutoPilotCsvStore store = new AutoPilotCsvStore();
        store.setFrameIndexed(false);
        store.setProjection(planarMode ? AutoPilotCsvStore.planarProjection : AutoPilotCsvStore.equirectangularProjection);
        store.setMode(advancedMode == AdvancedMode.OBJECT_TRACKING ? AutoPilotCsvStore.objectTrackingMode : AutoPilotCsvStore.autopilotMode);
        store.setCoordinates(result);
        // A stopped job saves what it has up to nextKey, but the job still reports failure.
        if (!complete) {
            store.savePartial(context, videoUrl, nextKey);
            return false;
        }
        if (!store.saveCoordinates(context, videoUrl)) {
            return false;
        }
        // The coordinates are taken back from the store after saving, and getCoordinates hands
        // them out once the status is DONE.
        coordinates = store.getCoordinates();
        return true;
    }

    /**
     * Finds the point of interest in successive small RGBA frames: the motion-weighted centre of
     * the pixels that changed since the previous frame, smoothed, or (tracking) the position of
     * the patch that best matches the object's patch of the previous frame, started and restarted
     * from the motion centre.
     */
    private static class MotionTracker {
        /**
         * A luma change above 24 counts as motion. PATCH 6 compares 13 x 13 patches, and SEARCH 8
         * tries 17 x 17 offsets.
         */
        private static final int MOTION_THRESHOLD = 24;
        private static final int PATCH = 6;
        private static final int SEARCH = 8;
        private final int w;
        private final int h;
        private final boolean tracking;
        /**
         * Luma of the previous frame, needed for both the motion and the patch comparison.
         */
        private int[] previous = null;
        /**
         * Running average of the autopilot point in normalised coordinates.
         */
        private PointF smoothed = null;
        /**
         * Pixel position of the tracked patch centre, -1 while no object is tracked.
         */
        private int trackX = -1;
        private int trackY = -1;

        /**
         * The tracker is sized to the analysis frame, whose RGBA pixels each call to next()
         * receives.
         */
        MotionTracker(int w, int h, boolean tracking) {
            this.w = w;
            this.h = h;
            this.tracking = tracking;
        }

        /**
         * Each call converts one RGBA frame to luma and compares it with the previous frame.
         */
        PointF next(ByteBuffer rgba) {
            int[] luma = new int[w * h];
            for (int row = 0; row < h; row++) {
                // GL rows are bottom-up; luma rows are top-down
                int src = (h - 1 - row) * w * 4;
                for (int x = 0; x < w; x++) {
                    int p = src + x * 4;
                    int red = rgba.get(p) & 0xff;
                    int green = rgba.get(p + 1) & 0xff;
                    int blue = rgba.get(p + 2) & 0xff;
                    // Integer luma with weights summing to 256: white 255 stays 255, and pure red
                    // 255 gives 255 * 77 >> 8 = 76.
                    luma[row * w + x] = (red * 77 + green * 150 + blue * 29) >> 8;
                }
            }
            // The first frame has nothing to compare with and returns (-1, -1).
            PointF point = new PointF(-1f, -1f);
            if (previous != null) {
                float[] centre = motionCentre(luma, previous);
                if (tracking) {
                    // Tracking uses the motion centre only to start or restart the object.
                    point = track(luma, centre);
                } else if (centre != null) {
                    PointF raw = new PointF(centre[0] / w, centre[1] / h);
                    if (smoothed == null) {
                        smoothed = raw;
                    } else {
                        // Each new point moves 35 percent toward the raw centre, so 0.5 followed
                        // by 0.7 gives 0.57.
                        smoothed = new PointF(smoothed.x + (raw.x - smoothed.x) * 0.35f, smoothed.y + (raw.y - smoothed.y) * 0.35f);
                    }
                    point = new PointF(smoothed.x, smoothed.y);
                }
            }
            // Kept for the next call, including the first frame.
            previous = luma;
            return point;
        }

        /** Motion-weighted centre in pixels, or null when too little changed. */
        private float[] motionCentre(int[] luma, int[] before) {
            // Accumulates, for each pixel whose change exceeds the threshold, the change and its
            // change-weighted position.
            double sum = 0;
            double sx = 0;
            double sy = 0;
            int count = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int diff = Math.abs(luma[y * w + x] - before[y * w + x]);
                    if (diff > MOTION_THRESHOLD) {
                        sum += diff;
                        sx += diff * (x + 0.5);
                        sy += diff * (y + 0.5);
                        count++;
                    }
                }
            }
            // At least four changed pixels, and at least one in 500: 65 for 256 x 128, 18 for 128
            // x 72.
            if (count < Math.max(4, w * h / 500)) {
                return null;
            }
            // Centre in pixel units, weighted by the size of each change.
            return new float[]{(float) (sx / sum), (float) (sy / sum)};
        }

        private PointF track(int[] luma, float[] centre) {
            // Compares the previous frame's patch at the old position with the current frame at
            // each offset and keeps the smallest sum of absolute differences.
            if (trackX >= 0) {
                // search the old patch of the object around its last position
                int bestX = -1;
                int bestY = -1;
                long best = Long.MAX_VALUE;
                for (int dy = -SEARCH; dy <= SEARCH; dy++) {
                    for (int dx = -SEARCH; dx <= SEARCH; dx++) {
                        long sad = patchDifference(luma, trackX + dx, trackY + dy, previous, trackX, trackY);
                        if (sad < best) {
                            best = sad;
                            bestX = trackX + dx;
                            bestY = trackY + dy;
                        }
                    }
                }
                int samples = (2 * PATCH + 1) * (2 * PATCH + 1);
                // The match is accepted when the mean difference per pixel is below 24, meaning a
                // sum below 169 * 24 = 4056. Otherwise the object is lost. A search where every
                // patch crosses the edge also loses it.
                if (bestX >= 0 && best / samples < MOTION_THRESHOLD) {
                    trackX = bestX;
                    trackY = bestY;
                } else {
                    trackX = -1;
                }
            }
            // A lost or new object restarts at the motion centre, clamped so its patch fits inside
            // the frame.
            if (trackX < 0 && centre != null) {
                trackX = clamp((int) centre[0], PATCH, w - PATCH - 1);
                trackY = clamp((int) centre[1], PATCH, h - PATCH - 1);
            }
            if (trackX < 0) {
                return new PointF(-1f, -1f);
            }
            // Normalised centre of the patch pixel. Pixel 127 of 256 gives 0.5.
            return new PointF((trackX + 0.5f) / w, (trackY + 0.5f) / h);
        }

        private long patchDifference(int[] a, int ax, int ay, int[] b, int bx, int by) {
            // A patch crossing the frame edge gets the largest value, so it never wins the search.
            if (ax < PATCH || ay < PATCH || ax >= w - PATCH || ay >= h - PATCH) {
                return Long.MAX_VALUE;
            }
            long sum = 0;
            for (int dy = -PATCH; dy <= PATCH; dy++) {
                for (int dx = -PATCH; dx <= PATCH; dx++) {
                    sum += Math.abs(a[(ay + dy) * w + ax + dx] - b[(by + dy) * w + bx + dx]);
                }
            }
            return sum;
        }

        /**
         * Keeps the value within min to max, both inclusive.
         */
        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
