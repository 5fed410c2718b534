package com.syvolin.library360.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.syvolin.library360.liveStreaming.StreamerService;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.utils.BitmapUtils;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;

import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.OkHttpClient;

public class FlyMediaPlayer extends MediaPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
        Handler.Callback, ExoPlayer.EventListener, VideoRendererEventListener {

    private static String TAG = "FlyMediaPlayer";

    /**
     * Selects the backend that each overridden method forwards to; while the mode field is null no
     * backend exists, and most overrides only cache their argument or do nothing.
     */
    public enum Mode {
        ExoPlayer,
        MediaPlayer,
        Live555
    }

    /**
     * These listener fields are static, so every FlyMediaPlayer instance shares them: setting a
     * listener on one instance replaces it for all of them, and releaseInternal on any instance
     * clears them all. The static MessageHandler can read them only because they are static.
     */
    private static OnInfoListener infoListener = null;
    private static OnErrorListener errorListener = null;
    private static OnPreparedListener preparedListener = null;
    private static OnCompletionListener completionListener = null;
    private static OnSeekCompleteListener seekCompleteListener = null;
    private static OnBufferingUpdateListener bufferingUpdateListener = null;
    private static OnVideoSizeChangedListener videoSizeChangedListener = null;
    /**
     * Each message sent to this handler carries the target instance in obj; MessageHandler drops
     * any message without one.
     */
    private static MessageHandler messageHandler = new MessageHandler();
    /**
     * Reference to this instance, passed to listeners and stored as obj in each posted message.
     */
    private FlyMediaPlayer self = null;

    /**
     * Null until the constructor, initPlayer or fallbackToMediaPlayer sets it; releaseInternal
     * sets it back to null.
     */
    private Mode mode = null;
    /**
     * Used by initPlayer when neither the constructor nor the URI scheme has chosen a mode, for
     * example for file URIs.
     */
    private Mode defaultMode = Mode.ExoPlayer;
    private Uri dataSourceUri = null;
    /**
     * Target of the last ExoPlayer seek; getCurrentPosition returns it while seekPending is true,
     * so the position does not jump back before the seek lands.
     */
    private int seekPosition = -1;
    private Surface surface = null;
    private Context context = null;
    /**
     * A value of -1 means no volume was set; createExoPlayer and applyListeners only apply volumes
     * that are 0 or more. wakeMode and videoScalingMode below use -1 in the same way.
     */
    private float volumeLeft = -1;
    private float volumeRight = -1;
    private boolean looping = false;
    private int wakeMode = -1;
    private boolean screenOnWhilePlaying = false;
    private int videoScalingMode = -1;
    /**
     * Cached size, filled from file metadata, from the ExoPlayer video renderer or from FlyLive555
     * messages; 0 means unknown.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Last ExoPlayer state seen by onPlayerStateChanged, -1 before the first one; stateName shows
     * that 1 is idle, 2 buffering, 3 ready and 4 ended.
     */
    private int playbackState = -1;
    /**
     * Last buffered percentage reported by updateExoPosition; -1 makes the next poll report
     * whatever value it reads.
     */
    private int bufferPercent = -1;
    /**
     * True from an ExoPlayer seekTo until the next change into the ready state, which then posts
     * the seek-complete message.
     */
    private boolean seekPending = false;
    private boolean surfaceSet = false;
    /**
     * Set only after the MediaPlayer fallback has started; from then on initPlayer returns at once
     * and onPrepared stays silent.
     */
    private boolean fallbackDone = false;
    /**
     * Set by onPlayerError when the video renderer can still probe smaller sizes;
     * onPlayerStateChanged consumes it on the next idle state and rebuilds ExoPlayer.
     */
    private boolean playerErrorRetry = false;
    /**
     * True for URIs without a host, such as file URIs; enables the metadata size lookup and stops
     * onVideoSizeChanged from reporting ExoPlayer sizes.
     */
    private boolean hostEmpty = false;
    /**
     * Set when loadVideoSizeFromMetadata finds a new size; setOnVideoSizeChangedListener consumes
     * it so that a size found before the listener existed still gets delivered.
     */
    private boolean videoSizeDirty = false;
    /**
     * True once createExoPlayer has called prepare; setVolume sends to the audio renderer only
     * then and otherwise leaves the value cached.
     */
    private boolean exoPrepared = false;
    /**
     * Records a prepareAsync call made while the mode was null; initPlayer answers it.
     */
    private boolean prepareAsyncPending = false;
    /**
     * Per-instance Handler whose callback is this object; it receives FlyLive555 messages in
     * handleMessage and carries ExoPlayer renderer events. setSurface treats its presence as a
     * sign that initPlayer has already run in Live555 mode.
     */
    private android.os.Handler eventHandler = null;

    private FlyLive555 h264Player = null;
    private ExoPlayer exoPlayer = null;
    private AudioRenderer audioRenderer = null;
    private VideoRenderer videoRenderer = null;

    /**
     * Passed to FlyLive555 when it is constructed, so they must be set before initPlayer or
     * setSurface creates that player.
     */
    private String rtspUsername = null;
    private String rtspPassword = null;

    /**
     * With no mode, initPlayer picks one from the URI scheme.
     */
    public FlyMediaPlayer() {
        super();
        self = this;
        Log.i(TAG, "FlyMediaPlayer()");
    }

    /**
     * The given mode is kept unless the device rule in initPlayer overrides it for local square
     * videos.
     */
    public FlyMediaPlayer(Mode mode) {
        super();
        this.mode = mode;
        self = this;

        Log.i(TAG, "FlyMediaPlayer() mode:" + mode.name());
    }

    /**
     * Returns null before initPlayer has run and after a release.
     */
    public Mode getMode() {
        return this.mode;
    }

    /**
     * Builds the backend for the stored URI on MessageHandler's thread, in response to the message
     * posted by setDataSource. The steps run in order: normalise the URI, compute hostEmpty,
     * choose the mode, read the local video size, apply the device rule, create the backend, and
     * answer a pending prepareAsync.
     */
    private void initPlayer() {
        // After a successful fallback the superclass player is already running and must not be
        // rebuilt.
        if (fallbackDone)
            return;

        //Paths without scheme are files, others get their file name part re-encoded
        if (dataSourceUri.getScheme() == null || dataSourceUri.getScheme().isEmpty()) {
            // A path such as /sdcard/v.mp4 becomes a file URI with an empty host, so hostEmpty
            // below is true and defaultMode applies.
            dataSourceUri = Uri.fromFile(new File(dataSourceUri.toString()));
        } else if (!dataSourceUri.toString().contains("acmecamvideostore")) {
            // URIs that contain the marker string checked above are kept exactly as given; all
            // other URIs with a scheme have their last segment re-encoded.
            String path = dataSourceUri.toString();
            String file = LibraryCommonUtils.getFileName(path);
            String urlBase = LibraryCommonUtils.getParentPath(path);
            // Decoding before encoding stops an already escaped name from being escaped twice:
            // a%20b.mp4 decodes to "a b.mp4" and encodes back to a%20b.mp4, not a%2520b.mp4.
            String encoded = urlBase + "/" + Uri.encode(Uri.decode(file));

            //Convert the media file path to the resource path
            encoded = encoded.replace("acmecam/media/file", "resource");

            dataSourceUri = Uri.parse(encoded);
        }

        // Computed on the rewritten URI, so a plain path counts as local.
        hostEmpty = (dataSourceUri.getHost() == null || dataSourceUri.getHost().isEmpty());

        //No mode was explicitly set, pick one by the scheme.
        if (mode == null && dataSourceUri.getScheme() != null) {
            // At most one of these three scheme checks can match; any other scheme leaves mode
            // null here, and defaultMode fills it in below.
            if (dataSourceUri.getScheme().equalsIgnoreCase("android.resource")) {
                Log.w(TAG, "Using native MediaPlayer to play Android raw resource");
                mode = Mode.MediaPlayer;
            }

            if (dataSourceUri.getScheme().equalsIgnoreCase("rtsp")) {
                Log.w(TAG, "Using Live555 Player to play RTSP stream");
                mode = Mode.Live555;
            }

            if (dataSourceUri.getScheme().equalsIgnoreCase("http") || dataSourceUri.getScheme().equalsIgnoreCase("https")) {
                Log.w(TAG, "Using ExoPlayer to play web stream!");
                mode = Mode.ExoPlayer;
            }
        }

        if (hostEmpty) {
            // A null mode also differs from MediaPlayer, so local sources without an explicit
            // MediaPlayer mode need a context; the metadata read below needs it as well.
            if (mode != FlyMediaPlayer.Mode.MediaPlayer && context == null)
                throw new IllegalStateException("Exo and Live555 Player require a context to be set before calling setDataSource(path)!");
            loadVideoSizeFromMetadata(dataSourceUri);
        }

        // This rule overrides even a mode passed to the constructor: a local 2880x2880 file on the
        // matching model is switched to ExoPlayer, while 2160x2160 or non-square files keep their
        // mode.
        if (!fallbackDone && hostEmpty &&
                videoWidth == videoHeight && videoHeight != 0 && videoWidth > 2160 &&
                android.os.Build.MODEL.toLowerCase().contains("g900") && android.os.Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            //Use ExoPlayer for large square local videos on Galaxy S5
            mode = FlyMediaPlayer.Mode.ExoPlayer;
        }

        if (mode == null) {
            mode = defaultMode;
        }

        Log.i(TAG, "initPlayer() in Mode:" + mode.name() + " on Model:" + android.os.Build.MODEL + " from:" + android.os.Build.MANUFACTURER + " in Thread:" + Thread.currentThread().getName() + " using Uri:" + dataSourceUri.toString());

        // The chosen mode drives the switch below and every override that is called later.
        switch (mode) {
            case Live555:
                if (eventHandler == null) {
                    // Created here on MessageHandler's thread, so FlyLive555 messages are handled
                    // on that thread too.
                    eventHandler = new android.os.Handler(this);
                }
                // Without a surface, the player is created later by setSurface; the 1440 by 1440
                // size given here is also what getVideoWidth and getVideoHeight report in this
                // mode.
                if (surface != null && h264Player == null) {
                    h264Player = new FlyLive555(context, surface, eventHandler, dataSourceUri.toString(), rtspUsername, rtspPassword, 1440, 1440);
                    h264Player.start();
                }
                break;
            case ExoPlayer:
                // createExoPlayer returns true only when the context or URI is missing; that
                // failure is reported to the error listener with what 1 and extra -1010.
                if (createExoPlayer(true)) {
                    messageHandler.sendMessage(messageHandler.obtainMessage(100100, 1, -1010, self));   //Report Error
                }
                break;
            case MediaPlayer:
                // Attached before setDataSource so that listeners and settings cached while the
                // mode was null reach the superclass.
                applyListeners();
                try {
                    super.setDataSource(context, dataSourceUri, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    messageHandler.sendMessage(messageHandler.obtainMessage(100100, 1, -1010, self));   //Report Error
                    break;
                }
                // The pending flag is not cleared on this path, but the check below skips
                // MediaPlayer mode, so prepared comes only from the superclass callback.
                if (prepareAsyncPending)
                    super.prepareAsync();
                break;
        }

        // For ExoPlayer and Live555, prepared is posted straight away and does not wait for the
        // backend; it is posted even after a createExoPlayer failure, just behind the error
        // message.
        if (prepareAsyncPending && mode != Mode.MediaPlayer) {
            prepareAsyncPending = false;
            messageHandler.sendMessage(messageHandler.obtainMessage(10001, self));   //onPrepared callback
        }
    }

    /**
     * Needed before setDataSource(String) whenever the source is local and the mode is not
     * MediaPlayer.
     */
    public void setContext(Context context) {
        Log.i(TAG, "setContext()");
        this.context = context;
    }

    /**
     * Runs on MessageHandler's thread after onPlayerError posts the fallback message. Outside
     * ExoPlayer mode it only reports an error. Otherwise it drops ExoPlayer and drives the
     * superclass synchronously through reset, setDataSource, prepare, setSurface and start.
     */
    private void fallbackToMediaPlayer() {
        Log.w(TAG, "fallbackToMediaPlayer() in thread:" + Thread.currentThread().getName());

        if (mode != Mode.ExoPlayer) {
            messageHandler.sendMessage(messageHandler.obtainMessage(100100, 1, -1010, self));   //Report Error
        } else {
            try {
                // Cleanup failures are swallowed so that the switch to MediaPlayer still takes
                // place.
                exoPlayer.removeListener(self);
                exoPlayer.stop();
                exoPlayer.release();
            } catch (Exception e) {
                //ignore error while cleaning up
            }
            exoPlayer = null;

            if (dataSourceUri.getScheme() == null || dataSourceUri.getScheme().isEmpty()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }

            mode = Mode.MediaPlayer;
            try {
                // reset returns the superclass to its idle state, the only state in which
                // setDataSource is allowed.
                super.reset();
                super.setDataSource(context, dataSourceUri, null);
                // Synchronous prepare blocks MessageHandler's thread, and so all queued callbacks,
                // until the media is ready.
                super.prepare();
                super.setSurface(surface);
                super.start();
            } catch (Exception e) {
                Log.e(TAG, "Exception while initializing MediaPlayer", e);
                messageHandler.sendMessage(messageHandler.obtainMessage(100100, 1, -1010, self));   //Report Error
                return;
            }
            // Set only once MediaPlayer has started. From then on initPlayer and onPrepared stay
            // silent.
            fallbackDone = true;
            // Listeners are attached only after start, so the synchronous prepare above produces
            // no prepared callback; later completion, error and info events do reach the
            // listeners.
            applyListeners();
        }
    }

    /**
     * Init ExoPlayer
     *
     * @return true on error
     */
    private boolean createExoPlayer(boolean newVideo) {
        Log.i(TAG, "Creating new ExoPlayer isNewVideo:" + newVideo);

        // Reached from initPlayer with newVideo true, and from restartExoPlayer with newVideo
        // false.
        if (context == null || dataSourceUri == null) {
            Log.e(TAG, "Error: No Context or no Uri!");
            return true;
        }

        if (eventHandler == null)
            eventHandler = new android.os.Handler(this);

        // On a restart the old renderer's probed size is carried over, and allowHdRetry is false,
        // so the new renderer skips the full-size attempt and starts probing below that size.
        int _videoWidth = 0;
        int _videoHeight = 0;

        if (!newVideo && videoRenderer != null) {
            _videoWidth = videoRenderer.getWidth();
            _videoHeight = videoRenderer.getHeight();
        }

        // Passes 500 ms as the allowed joining time and 50 as the dropped-frame count after which
        // onDroppedFrames is reported, and sends renderer events to this object on eventHandler.
        videoRenderer = new VideoRenderer(context, com.google.android.exoplayer2.mediacodec.MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                500L, eventHandler, this, 50, newVideo, _videoWidth, _videoHeight);
        // The audio renderer gets no event listener, so its events are not observed here.
        audioRenderer = new AudioRenderer(com.google.android.exoplayer2.mediacodec.MediaCodecSelector.DEFAULT, eventHandler, null);

        MediaCodecRenderer[] renderers = { videoRenderer, audioRenderer };
        DefaultLoadControl loadControl = new DefaultLoadControl();

        // Create the player
        exoPlayer = ExoPlayerFactory.newInstance(renderers, new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(), loadControl);
        // ExoPlayer state and error callbacks arrive in onPlayerStateChanged and onPlayerError.
        exoPlayer.addListener(this);

        com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
        // OkHttp is used for http and https hosts other than the camera host; the camera host and
        // all other schemes use DefaultDataSourceFactory. The scheme is never null here because
        // initPlayer gives scheme-less paths the file scheme.
        if ((dataSourceUri.getScheme().equals("http") || dataSourceUri.getScheme().equals("https"))
                && !dataSourceUri.getHost().equals(FlyConnectionUtils.getCameraHost())) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.retryOnConnectionFailure(true);

            final Dispatcher dispatcher = new Dispatcher();
            // Limits this client to one request at a time.
            dispatcher.setMaxRequests(1);   //Allow only 1 request at a time with OkHttp
            builder.dispatcher(dispatcher);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Network activeNetwork;
                if (dataSourceUri.getHost().equals(FlyConnectionUtils.getCameraHost()))
                    activeNetwork = FlyConnectionUtils.getFlyNetwork();
                else
                    activeNetwork = FlyConnectionUtils.getActiveNetwork();

                // Binding both sockets and DNS lookups to the chosen Network sends the stream over
                // that network rather than the system default.
                if (activeNetwork != null) {
                    SocketFactory socketFactory = activeNetwork.getSocketFactory();
                    builder.socketFactory(socketFactory);
                    Dns dns = new Dns() {
                        @Override
                        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                            return Arrays.asList(activeNetwork.getAllByName(hostname));
                        }
                    };
                    builder.dns(dns);
                }
            }
            dataSourceFactory = new com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory(builder.build(), Util.getUserAgent(context, "AcmeCamAndroid"), null);
        } else {
            dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "AcmeCamAndroid"), null);
        }

        // This is the MediaSource representing the media to be played.
        com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
        // The extractor source reads containers through whichever data source factory was chosen
        // above.
        com.google.android.exoplayer2.source.ExtractorMediaSource videoSource =
                new com.google.android.exoplayer2.source.ExtractorMediaSource(dataSourceUri, dataSourceFactory, extractorsFactory, null, null);

        // Prepare the player with the source.
        exoPlayer.prepare(videoSource);
        // From here on, setVolume sends its value to the audio renderer instead of only caching
        // it.
        exoPrepared = true;

        //Apply a surface that was set before the player existed
        if (surface != null) {
            // A blocking send attaches the surface before this method returns;
            // VideoRenderer.handleMessage stores a message of type 1 as the surface that
            // initDecoder configures the codec with.
            ExoPlayer.ExoPlayerMessage[] surfaceMsg = { new ExoPlayer.ExoPlayerMessage(videoRenderer, 1, surface) };
            exoPlayer.blockingSendMessages(surfaceMsg);
        }

        //Apply a volume that was set before the player existed
        if (volumeLeft >= 0) {
            // Only the left volume reaches ExoPlayer; the right volume is ignored in this mode.
            ExoPlayer.ExoPlayerMessage[] volMsg = { new ExoPlayer.ExoPlayerMessage(audioRenderer, 2, volumeLeft) };
            exoPlayer.sendMessages(volMsg);
        }

        return false;
    }

    /**
     * Returns true on failure, like createExoPlayer. It releases the current player, builds a new
     * one that keeps the last probed size, attaches the surface again and starts playback.
     */
    private boolean restartExoPlayer() {
        if(exoPlayer != null) {
            exoPlayer.removeListener(self);
            exoPlayer.release();
            exoPlayer = null;
        }
        exoPrepared = false;
        if(!createExoPlayer(false)) {
            ExoPlayer.ExoPlayerMessage[] surfaceMsg = { new ExoPlayer.ExoPlayerMessage(videoRenderer, 1, surface) };
            exoPlayer.blockingSendMessages(surfaceMsg);
            // start sets playWhenReady, and first seeks to 0 if the last seen state was ended.
            start();
            return false;
        }
        else {
            return true;
        }
    }

    //Poll the buffered percentage and report changes
    private void updateExoPosition() {
        // Called only from getCurrentPosition, so in ExoPlayer mode buffering updates appear only
        // while the caller polls the position. For example, 40 then 55 posts 55, and another 55
        // posts nothing.
        int newPercent = exoPlayer.getBufferedPercentage();
        if (bufferPercent != newPercent) {
            bufferPercent = newPercent;
            messageHandler.sendMessage(messageHandler.obtainMessage(10003, bufferPercent, 0, self));
        }
    }

    /**
     * Only resets the FlyLive555 render delay; it neither stops nor releases that player.
     */
    public void stopLive555() {
        if (h264Player != null)
            h264Player.resetRenderDelay();
    }

    public void setRtspCredentials(String rtspUsername, String rtspPassword) {
        this.rtspUsername = rtspUsername;
        this.rtspPassword = rtspPassword;
    }

    /**
     * Registers this object with the superclass only for those slots that have a static listener,
     * then pushes the cached settings. The superclass then calls this object's onX methods, which
     * forward to the static listeners with self.
     */
    private void applyListeners() {
        if (infoListener != null)
            super.setOnInfoListener(this);

        if (errorListener != null)
            super.setOnErrorListener(this);

        if (preparedListener != null)
            super.setOnPreparedListener(this);

        if (completionListener != null)
            super.setOnCompletionListener(this);

        if (seekCompleteListener != null)
            super.setOnSeekCompleteListener(this);

        if (bufferingUpdateListener != null)
            super.setOnBufferingUpdateListener(this);

        if (videoSizeChangedListener != null)
            super.setOnVideoSizeChangedListener(this);

        //Apply state manually now
        super.setLooping(looping);
        // Cached values of -1 mean never set and are skipped below.
        super.setScreenOnWhilePlaying(screenOnWhilePlaying);

        if (volumeLeft >= 0)
            super.setVolume(volumeLeft, volumeRight);

        if (wakeMode >= 0)
            super.setWakeMode(context, wakeMode);

        if (videoScalingMode >= 0)
            super.setVideoScalingMode(videoScalingMode);
    }

    /**
     * Stores the context and URI. Unless the constructor chose MediaPlayer mode, the backend is
     * built later by initPlayer; a default-constructed player therefore always takes the deferred
     * path.
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        this.context = context;
        this.dataSourceUri = uri;

        Log.i(TAG, "setDataSource(context, uri) : " + uri.toString());
        // Outside explicit MediaPlayer mode, player creation is deferred to initPlayer through
        // message 100400.
        if (mode != Mode.MediaPlayer) {
            // Because the call is posted, initPlayer runs after this method returns, so
            // setSurface, prepareAsync and the listener setters called in between see a null mode
            // and only cache their arguments.
            messageHandler.sendMessage(messageHandler.obtainMessage(100400, self));   //initPlayer
        } else {
            super.setDataSource(context, uri);
        }
    }

    /**
     * Parses the path and uses whatever context is stored; initPlayer turns a scheme-less result
     * into a file URI.
     */
    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        Log.i(TAG, "setDataSource(path) path:" + path);

        // Uses the context from setContext or an earlier call. It may still be null, which
        // initPlayer rejects for local sources outside MediaPlayer mode.
        if (mode == Mode.MediaPlayer)
            super.setDataSource(path);
        else
            setDataSource(context, Uri.parse(path));
    }

    /**
     * Outside MediaPlayer mode this does nothing and produces no prepared callback; callers need
     * prepareAsync or the prepared listener for those modes.
     */
    @Override
    public void prepare() throws IOException, IllegalStateException {
        Log.i(TAG, "prepare()");

        if (mode != null) {
            switch (mode) {
                case MediaPlayer:
                    super.prepare();
                    break;
            }
        }
    }

    /**
     * In ExoPlayer and Live555 modes prepared is posted at once, whether or not the backend has
     * loaded anything.
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        Log.i(TAG, "prepareAsync() + mMode:" + mode);

        // Before the mode is known, the request is remembered and answered by initPlayer.
        if (mode == null) {
            prepareAsyncPending = true;
            return;
        }

        switch (mode) {
            case ExoPlayer:
            case Live555:
                messageHandler.sendMessage(messageHandler.obtainMessage(10001, self));   //onPrepared callback
                break;
            case MediaPlayer:
                super.prepareAsync();
                break;
        }

    }

    /**
     * Does nothing while the mode is null.
     */
    @Override
    public void start() throws IllegalStateException {
        Log.i(TAG, "start()");
        if (mode != null) {
            switch (mode) {
                case ExoPlayer:
                    // Restart from the beginning when playback has ended
                    if (playbackState == 4) {
                        // After playback has ended (state 4), this returns to the start; it also
                        // sets seekPending, so isPlaying is true until the player is ready again.
                        seekTo(0);
                    }

                    exoPlayer.setPlayWhenReady(true);
                    break;
                case MediaPlayer:
                    super.start();
                    break;
            }
        }
    }

    /**
     * In Live555 mode the call is ignored.
     */
    @Override
    public void stop() throws IllegalStateException {
        Log.i(TAG, "stop()");

        if (mode != null) {
            switch (mode) {
                case ExoPlayer:
                    // Stop the playback.
                    if (exoPlayer != null)
                        exoPlayer.stop();
                    break;
                case MediaPlayer:
                    super.stop();
                    break;
            }
        }
    }

    /**
     * In Live555 mode the call is ignored.
     */
    @Override
    public void pause() throws IllegalStateException {
        Log.i(TAG, "pause()");
        if (mode != null) {
            switch (mode) {
                case ExoPlayer:
                    if (exoPlayer != null)
                        exoPlayer.setPlayWhenReady(false);
                    break;
                case MediaPlayer:
                    super.pause();
                    break;
            }
        }
    }

    /**
     * A non-null context here also replaces the stored context. In MediaPlayer mode the wake mode
     * is applied at once, or later by applyListeners; the other modes only cache it.
     */
    @Override
    public void setWakeMode(Context context, int mode) {
        Log.i(TAG, "setWakeMode() mode:" + mode);
        wakeMode = mode;
        if(context != null)
            this.context = context;

        if (this.mode != null) {
            if (this.mode == Mode.MediaPlayer)
                super.setWakeMode(context, mode);
            else
                Log.w(TAG, "setWakeMode() is not supported for other players than MediaPlayer!");
        }
    }

    /**
     * Cached for applyListeners; only MediaPlayer mode applies it.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        Log.i(TAG, "setScreenOnWhilePlaying()");
        screenOnWhilePlaying = screenOn;

        if (mode != null) {
            if (mode == Mode.MediaPlayer)
                super.setScreenOnWhilePlaying(screenOn);
            else
                Log.w(TAG, "setScreenOnWhilePlaying() is not supported for other players than MediaPlayer!");
        }
    }

    /**
     * In ExoPlayer mode this is the cached size, from metadata or from the renderer's probed size.
     * Live555 always reports 1440, the size given to FlyLive555. With no mode the result is 0.
     */
    @Override
    public int getVideoHeight() {
        int ret = 0;

        if (mode != null) {
            switch (mode) {
                case ExoPlayer:
                    ret = videoHeight;
                    break;
                case MediaPlayer:
                    ret = super.getVideoHeight();
                    break;
                case Live555:
                    ret = 1440;
                    break;
            }
        }
        return ret;
    }

    /**
     * Same sources as getVideoHeight.
     */
    @Override
    public int getVideoWidth() {
        int ret = 0;

        if (mode != null) {
            switch (mode) {
                case ExoPlayer:
                    ret = videoWidth;
                    break;
                case MediaPlayer:
                    ret = super.getVideoWidth();
                    break;
                case Live555:
                    ret = 1440;
                    break;
            }
        }
        return ret;
    }

    @Override
    public boolean isPlaying() {
        boolean ret = false;

        if (mode == null)
            return ret;

        switch (mode) {
            // True only while playWhenReady is set and the player is ready, buffering or seeking;
            // a paused or ended player reports false.
            case ExoPlayer:
                // playing while ready (3), seeking or buffering (2)
                ret = (exoPlayer != null && exoPlayer.getPlayWhenReady() && (playbackState == 3 || seekPending || playbackState == 2));
                break;
            case MediaPlayer:
                ret = super.isPlaying();
                break;
            // Live555 counts as playing whenever its player object exists.
            case Live555:
                ret = (h264Player != null);
                break;
        }

        return ret;
    }

    @Override
    public void setLooping(boolean looping) {
        Log.i(TAG, "setLooping() looping:" + looping);

        this.looping = looping;
        if (mode != null) {
            switch (mode) {
                case MediaPlayer:
                    super.setLooping(looping);
                    break;
            }
        }
    }

    /**
     * ExoPlayer and Live555 report the cached flag; for ExoPlayer, onPlayerStateChanged uses that
     * flag to restart playback at the end.
     */
    @Override
    public boolean isLooping() {
        boolean isLooping = false;

        if (mode == null) {
            return looping;
        }

        switch (mode) {
            case Live555:
            case ExoPlayer:
                isLooping = looping;
                break;
            case MediaPlayer:
                isLooping = super.isLooping();
                break;
        }

        return isLooping;
    }

    /**
     * In ExoPlayer mode, polling the position also produces the buffering-update callbacks, and
     * during a seek it returns the seek target.
     */
    @Override
    public int getCurrentPosition() {
        int ret = 0;
        if (mode != null) {
            switch (mode) {
                case ExoPlayer:
                    if (exoPlayer != null) {
                        // Runs before the position is read, so each call may post a buffering
                        // update.
                        updateExoPosition();
                        ret = seekPending ? seekPosition: (int) exoPlayer.getCurrentPosition();
                    }
                    break;
                case MediaPlayer:
                    ret = super.getCurrentPosition();
                    break;
            }
        }

        return ret;
    }

    /**
     * Returns -1 with no mode and 0 in Live555 mode.
     */
    @Override
    public int getDuration() {
        int ret = 0;

        if (mode == null) {
            ret = -1;
        } else {
            switch (mode) {
                case ExoPlayer:
                    if (exoPlayer != null) {
                        ret = (int) exoPlayer.getDuration();
                    }
                    break;
                case MediaPlayer:
                    ret = super.getDuration();
                    break;
            }
        }
        return ret;
    }

    /**
     * Returns null outside MediaPlayer mode.
     */
    @Override
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        if (mode != null) {
            if (mode == Mode.MediaPlayer)
                return super.getTrackInfo();
            else
                Log.w(TAG, "getTrackInfo() is not supported for other players than MediaPlayer!");
        }
        return null;
    }

    /**
     * In ExoPlayer mode, the seek-complete callback is posted only when onPlayerStateChanged next
     * sees the ready state. In Live555 mode the call is ignored.
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        Log.i(TAG, "seekTo() pos:" + msec);
        if (mode != null) {
            switch (mode) {
                case ExoPlayer:
                    if (exoPlayer != null) {
                        exoPlayer.seekTo(msec);
                        seekPending = true;
                        seekPosition = msec;
                    }
                    break;
                case MediaPlayer:
                    super.seekTo(msec);
                    break;
            }
        }
    }

    /**
     * Volume values are cached so they can be applied once a player exists.
     *
     * @param leftVolume  Volume value for left channel
     * @param rightVolume Volume value for right channel
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // Repeated calls with the same values are not logged, but the values are still applied.
        if (volumeLeft != leftVolume || volumeRight != rightVolume) {
            Log.i(TAG, "setVolume() left:" + leftVolume + " right:" + rightVolume);
        }

        volumeLeft = leftVolume;
        volumeRight = rightVolume;

        if (mode != null) {
            switch (mode) {
                case ExoPlayer:
                    // Before createExoPlayer has prepared the player, the value stays cached and
                    // createExoPlayer sends it once the player exists.
                    if (exoPrepared) {
                        ExoPlayer.ExoPlayerMessage[] volumeMsg = { new ExoPlayer.ExoPlayerMessage(audioRenderer, 2, leftVolume) };
                        exoPlayer.sendMessages(volumeMsg);
                    }
                    break;
                case MediaPlayer:
                    super.setVolume(leftVolume, rightVolume);
                    break;
            }
        }
    }

    /**
     * Only MediaPlayer mode applies this value; the ExoPlayer video renderer always uses
     * scale-to-fit, fixed when it is created.
     */
    @Override
    public void setVideoScalingMode(int mode) {
        Log.i(TAG, "setVideoScalingMode()");
        videoScalingMode = mode;

        if (this.mode != null) {
            switch (this.mode) {
                case MediaPlayer:
                    super.setVideoScalingMode(mode);
                    break;
            }
        }
    }

    /**
     * The surface is kept for any backend created later.
     */
    @Override
    public void setSurface(Surface surface) {
        Log.i(TAG, "setSurface()");
        this.surface = surface;

        if (this.mode != null) {
            switch (this.mode) {
                // Creates FlyLive555 here only if initPlayer has already run in Live555 mode,
                // which is when eventHandler exists, and no player exists yet.
                case Live555:
                    if (eventHandler != null && h264Player == null) {
                        h264Player = new FlyLive555(context, this.surface, eventHandler, dataSourceUri.toString(), rtspUsername, rtspPassword, 1440, 1440);
                        h264Player.start();
                    }
                    break;
                // If ExoPlayer does not exist yet, createExoPlayer sends the cached surface when
                // it builds the player.
                case ExoPlayer:
                    if (exoPlayer != null) {
                        ExoPlayer.ExoPlayerMessage[] videoSurface = { new ExoPlayer.ExoPlayerMessage(videoRenderer, 1, surface) };
                        exoPlayer.blockingSendMessages(videoSurface);
                    }

                    // Lets setOnPreparedListener post prepared at once in ExoPlayer mode.
                    surfaceSet = true;
                    break;
                case MediaPlayer:
                    super.setSurface(surface);
                    break;
            }
        }
    }

    /**
     * Outside MediaPlayer mode the holder's surface goes through setSurface; with a null holder
     * the earlier surface is reused.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        Log.i(TAG, "setDisplay()");
        if(sh != null)
            surface = sh.getSurface();

        if (mode != null) {
            switch (mode) {
                case Live555:
                case ExoPlayer:
                    setSurface(surface);
                    break;
                case MediaPlayer:
                    super.setDisplay(sh);
                    break;
            }
        }
    }

    /**
     * For ExoPlayer and Live555, reset is a full release: listeners, cached state and the
     * superclass are all cleared, and the mode becomes null.
     */
    @Override
    public void reset() {
        Log.i(TAG, "reset()");
        if (mode == null) {
            Log.e(TAG, "No DataSource set, ignoring reset()");
            return;
        }

        switch (mode) {
            case Live555:
            case ExoPlayer:
                release();
                break;
            case MediaPlayer:
                super.reset();
                break;
        }
    }

    /**
     * Releases without waiting for the FlyLive555 thread or for ExoPlayer shutdown.
     */
    @Override
    public void release() {
        releaseInternal(false);
    }

    /**
     * Release the player. With dispose set, waits for the Live555 thread and gives ExoPlayer time to shut down.
     */
    public void releaseInternal(boolean dispose) {
        // Teardown order: clear the mode, stop FlyLive555, release ExoPlayer and the streaming
        // audio thread, release the surface, drop pending messages, clear the listeners, release
        // the superclass, then reset the cached fields.
        Log.i(TAG, "release() wait:" + dispose);
        boolean wait = false;
        // Decided before the mode is cleared on the next line.
        if (dispose && mode == Mode.ExoPlayer)
            wait = true;

        // Clearing the mode first makes handleMessage ignore FlyLive555 messages that arrive
        // during teardown.
        mode = null;

        // With dispose, waits for the Live555 thread to end after release().
        if (h264Player != null) {
            h264Player.release();
            if (dispose) {
                try {
                    // join waits for the FlyLive555 thread to finish, so nothing it does overlaps
                    // the cleanup below.
                    h264Player.join();
                } catch (Exception e) {}
            }

            h264Player = null;
        }

        if (exoPlayer != null) {
            exoPlayer.removeListener(self);
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }

        // Stops the thread that forwards decoded audio to live streaming.
        if (audioRenderer != null && audioRenderer.offscreenRenderer != null)
            OffscreenRenderThread.stopThread(audioRenderer.offscreenRenderer);
        audioRenderer = null;
        videoRenderer = null;

        try {
            // The surface given by the caller is released here as well.
            if (surface != null && surface.isValid()) {
                surface.release();
                surface = null;
            }
        } catch (Exception e) {
            //ignore any exceptions after player close
        }

        // The handler is shared, so this also removes pending messages meant for other instances,
        // including a queued initPlayer or error report.
        messageHandler.removeCallbacksAndMessages(null);

        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
            eventHandler = null;
        }

        // These fields are static, so the listeners are cleared for every instance.
        infoListener = null;
        errorListener = null;
        preparedListener = null;
        completionListener = null;
        seekCompleteListener = null;
        bufferingUpdateListener = null;
        videoSizeChangedListener = null;

        super.release();

        dataSourceUri = null;
        seekPosition = -1;

        surface = null;
        context = null;
        volumeLeft = -1;
        volumeRight = -1;
        looping = false;
        videoWidth = 0;
        videoHeight = 0;
        playbackState = -1;
        bufferPercent = -1;
        seekPending = false;
        surfaceSet = false;
        videoSizeDirty = false;
        playerErrorRetry = false;
        exoPrepared = false;

        // The 500 ms pause on the calling thread happens only for releaseInternal(true) in
        // ExoPlayer mode.
        if (wait) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
        }

        Log.i(TAG, "release() done");
    }

    /**
     * In ExoPlayer mode, once a surface has been set, prepared is posted as soon as a listener is
     * registered, so a caller may receive prepared from here and again from prepareAsync.
     */
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        Log.i(TAG, "setOnPreparedListener()");
        preparedListener = listener;

        if (mode != null) {
            switch (mode) {
                // surfaceSet is set only by setSurface in ExoPlayer mode, so Live555 never posts
                // prepared from here.
                case ExoPlayer:
                case Live555:
                    if(surfaceSet)      //Prepare only after the surface is set.
                        messageHandler.sendMessage(messageHandler.obtainMessage(10001, self));   //onPrepared callback
                    break;
                case MediaPlayer:
                    super.setOnPreparedListener(this);
                    break;
            }
        }
    }

    /**
     * ExoPlayer completion comes from onPlayerStateChanged through MessageHandler, so only the
     * field is needed outside MediaPlayer mode.
     */
    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        Log.i(TAG, "setOnCompletionListener()");
        completionListener = listener;

        if (mode != null) {
            switch (mode) {
                case MediaPlayer:
                    super.setOnCompletionListener(this);
                    break;
            }
        }
    }

    /**
     * ExoPlayer buffering updates come from updateExoPosition, which only getCurrentPosition
     * calls.
     */
    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        Log.i(TAG, "setOnBufferingUpdateListener()");
        bufferingUpdateListener = listener;

        if (mode != null) {
            switch (mode) {
                case MediaPlayer:
                    super.setOnBufferingUpdateListener(this);
                    break;
            }
        }
    }

    /**
     * ExoPlayer seek completion is posted by onPlayerStateChanged when a pending seek reaches the
     * ready state.
     */
    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        Log.i(TAG, "setOnSeekCompleteListener()");
        seekCompleteListener = listener;

        if (mode != null) {
            switch (mode) {
                case MediaPlayer:
                    super.setOnSeekCompleteListener(this);
                    break;
            }
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        Log.i(TAG, "setOnVideoSizeChangedListener()");
        videoSizeChangedListener = listener;

        if (mode != null) {
            switch (mode) {
                case Live555:
                case ExoPlayer:
                    // Delivers a size that the metadata read found before this listener was
                    // registered, once only.
                    if(videoSizeDirty) {
                        videoSizeDirty = false;
                        messageHandler.sendMessage(messageHandler.obtainMessage(10005, videoWidth, videoHeight, self));
                    }
                    break;
                case MediaPlayer:
                    super.setOnVideoSizeChangedListener(this);
                    break;
            }
        }
    }

    /**
     * Errors from other modes come through MessageHandler messages.
     */
    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        Log.i(TAG, "setOnErrorListener()");
        errorListener = listener;

        if (mode != null) {
            switch (mode) {
                case MediaPlayer:
                    super.setOnErrorListener(this);
                    break;
            }
        }
    }

    /**
     * Rendering-start info from other modes comes through MessageHandler messages.
     */
    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        Log.i(TAG, "setOnInfoListener()");
        infoListener = listener;

        if (mode != null) {
            switch (mode) {
                case MediaPlayer:
                    super.setOnInfoListener(this);
                    break;
            }
        }
    }

    /**
     * Superclass callback; the listener's return value goes back to the superclass, which calls
     * onCompletion when it is false.
     */
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (errorListener != null) {
            Log.i(TAG, "Calling onError() what:" + what + " extra:" + extra);
            return errorListener.onError(self, what, extra);
        } else {
            return false;
        }
    }

    /**
     * Suppressed after the fallback so that the fallback's own prepare is not reported as a new
     * preparation.
     */
    public void onPrepared(MediaPlayer mp) {
        if (preparedListener != null && !fallbackDone) {
            Log.i(TAG, "Calling onPrepared()");
            preparedListener.onPrepared(self);
        }
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        if (completionListener != null) {
            Log.i(TAG, "Calling onCompletion()");
            completionListener.onCompletion(self);
        }
    }

    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (bufferingUpdateListener != null) {
            bufferingUpdateListener.onBufferingUpdate(self, percent);
        }
    }

    /**
     * The cached size is updated only while a listener is registered, and an unchanged size is not
     * reported again.
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.e(TAG, "onVideoSizeChanged() width:" + width + " height:" + height);

        if (videoSizeChangedListener != null) {
            if (videoWidth != width || videoHeight != height) {
                videoWidth = width;
                videoHeight = height;

                Log.i(TAG, "Calling onVideoSizeChanged() width:" + width + " height:" + height);
                videoSizeChangedListener.onVideoSizeChanged(self, width, height);
            }
        }
    }

    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (seekCompleteListener != null) {
            Log.i(TAG, "Calling onSeekComplete()");
            seekCompleteListener.onSeekComplete(self);
        }
    }

    /**
     * Returns false whatever the listener returns.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (infoListener != null) {
            Log.i(TAG, "Calling onInfo() what:" + what + " extra:" + extra);
            infoListener.onInfo(self, what, extra);
        }

        return false;
    }

    /**
     * Used only for logging.
     */
    private String stateName(int state) {
        // Map the playback state integer to a human readable name.
        String newPlaybackStateName;
        if (state == 2) {
            newPlaybackStateName = "Buffering";
        } else if (state == 4) {
            newPlaybackStateName = "Ended";
        } else if (state == 1) {
            newPlaybackStateName = "Idle";
        } else if (state == 3) {
            newPlaybackStateName = "Ready";
        } else {
            newPlaybackStateName = "Unknown!?";
        }
        return newPlaybackStateName;
    }

    /**
     * Required by VideoRendererEventListener; nothing to do.
     */
    @Override
    public void onVideoEnabled(com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters) {
    }

    @Override
    public void onVideoDisabled(com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters) {
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        Log.i(TAG, "ExoPlayer onDecoderInitialized() dcoder:" + decoderName + " elapsedRealtimeinMs:" + elapsedRealtimeMs + " initializationDurationMs:" + initializationDurationMs);
    }

    @Override
    public void onDroppedFrames(int droppedFrames, long elapsedMs) {
        Log.w(TAG, "ExoPlayer onDroppedFrames() count:" + droppedFrames + " elapsed:" + elapsedMs);
    }

    /**
     * The sizes passed in are ignored in favour of the renderer's probed size. For example, a
     * 2880x2880 stream decoded after probing at 2160x2160 is reported as 2160x2160.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.i(TAG, "ExoPlayer onVideoSizeChanged() width:" + width + " height:" + height + " ratio:" + pixelWidthHeightRatio + " unappliedRotationDegrees:" + unappliedRotationDegrees);

        // The renderer holds the size actually used for decoding
        int newWidth = videoRenderer.getWidth();
        // Read from the renderer's fields, which configureCodec updates on each attempt.
        int newHeight = videoRenderer.getHeight();
        if (newWidth != videoWidth || newHeight != videoHeight)
        {
            videoWidth = newWidth;
            videoHeight = newHeight;

            // Local files are not reported here; their size comes from metadata through
            // setOnVideoSizeChangedListener.
            if (!hostEmpty) {
                messageHandler.sendMessage(messageHandler.obtainMessage(10005, videoWidth, videoHeight, self));
            }
        }
    }

    /**
     * Reported to the info listener as video rendering start, just like the Live555 rendering
     * message.
     */
    @Override
    public void onRenderedFirstFrame(Surface surface) {
        Log.i(TAG, "ExoPlayer onRenderedFirstFrame() valid:" + surface.isValid());
        messageHandler.sendMessage(messageHandler.obtainMessage(100200, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0, self));
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Repeated states are ignored, including changes of only playWhenReady. Ready after a seek
     * posts seek complete. Ended either restarts when looping or pauses and posts completion.
     * Buffering resets bufferPercent. Idle after an error triggers the rebuild.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (this.playbackState == playbackState)
            return;

        Log.i(TAG, "ExoPlayer onPlayerStateChanged() playWhenReady:" + playWhenReady + " playbackState:" + stateName(playbackState));

        this.playbackState = playbackState;
        if (playbackState == 3 && seekPending) {          // ready
            seekPending = false;
            messageHandler.sendMessage(messageHandler.obtainMessage(10004, self));   //onSeekComplete callback
        } else if (playbackState == 4) {                  // ended
            seekPending = false;

            // start sees state 4 and seeks to 0 first, so looping restarts from the beginning.
            if (looping) {
                start();
            } else {
                exoPlayer.setPlayWhenReady(false);
                messageHandler.sendMessage(messageHandler.obtainMessage(10002, self));   //onCompletion callback
            }
        } else if (playbackState == 2) {                  // buffering
            // -1 makes the next getCurrentPosition poll report the new percentage, even if it is
            // the same as the last one.
            bufferPercent = -1;
        }
         else if(playbackState == 1 && playerErrorRetry) { // idle after a player error
            // Cleared first so that the idle state reported by the new player cannot start another
            // rebuild.
            playerErrorRetry = false;
            Log.e(TAG, "Restarting ExoPlayer after player error!");
            if(restartExoPlayer()) {
                messageHandler.sendMessage(messageHandler.obtainMessage(100100, 1, -1010, self));   //Report Error
            }
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    /**
     * The order of checks fixes the escalation: rebuild while the decoder has been initialised and
     * smaller sizes remain, then a single MediaPlayer fallback, then a plain error report.
     */
    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        Log.e(TAG, "ExoPlayer onPlayerError()", exception);

        // The rebuild is not started here; setting the flag defers it until the player reports
        // idle.
        if (videoRenderer != null && videoRenderer.decoderInitialized && !videoRenderer.isProbeExhausted()) {
            playerErrorRetry = true;
        } else
        if (mode == Mode.ExoPlayer && !fallbackDone) {
            //Fallback is done in the event handler
            messageHandler.sendMessage(messageHandler.obtainMessage(100300, self));   //fallbackToMediaPlayer
        } else {
            // Reached after the fallback is done, or when ExoPlayer fails in another mode.
            messageHandler.sendMessage(messageHandler.obtainMessage(100100, 1, -1010, self));   //Report Error
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onPositionDiscontinuity() {
        Log.e(TAG, "ExoPlayer onPositionDiscontinuity()");
    }

    /**
     * Handles events of the Live555 player.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Receives FlyLive555 messages on eventHandler. Outside Live555 mode, and for unknown
        // codes, it returns false so the message is not consumed; each known code is turned into a
        // MessageHandler message.
        Log.i(TAG, "handleMessage what:" + msg.what + " arg1:" + msg.arg1 + " arg2:" + msg.arg2);

        // Also true after release, because releaseInternal sets the mode to null.
        if (mode != Mode.Live555)
            return false;

        if (msg.what == 55874) {            // report rendering start
            messageHandler.sendMessage(messageHandler.obtainMessage(100200, MEDIA_INFO_VIDEO_RENDERING_START, 0, self));
            return true;
        } else if (msg.what == 55873) {     // report error -1010
            messageHandler.sendMessage(messageHandler.obtainMessage(100100, 1, -1010, self));
            return true;
        } else if (msg.what == 55875) {     // report error -110
            messageHandler.sendMessage(messageHandler.obtainMessage(100100, 1, -110, self));
            return true;
        } else if (msg.what == 55876) {     // report error -1004
            messageHandler.sendMessage(messageHandler.obtainMessage(100100, 1, -1004, self));
            return true;
        } else if (msg.what == 55877) {     // report video size
            // The size message carries the width in arg1 and the height in arg2.
            videoWidth = msg.arg1;
            videoHeight = msg.arg2;
            messageHandler.sendMessage(messageHandler.obtainMessage(10005, videoWidth, videoHeight, self));
            return true;
        }

        return false;
    }

    /**
     * Configures the codec itself so that a failed configuration can be retried at smaller sizes.
     * The size that worked is kept in width and height, and the outer class reads it, along with
     * decoderInitialized and probeExhausted, to choose between a rebuild and a fallback.
     */
    private class VideoRenderer extends com.google.android.exoplayer2.video.MediaCodecVideoRenderer {
        private Surface surface = null;
        private int width = 0;
        private int height = 0;
        private int scalingMode;

        /**
         * videoWidth and videoHeight carry over an earlier probed size; 0 means configureCodec
         * takes the size from the format.
         */
        VideoRenderer(Context context, com.google.android.exoplayer2.mediacodec.MediaCodecSelector selector, int scalingMode,
                      long allowedJoiningTimeMs, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFrameCount,
                      boolean allowHdRetry, int videoWidth, int videoHeight) {
            super(context, selector, allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFrameCount);
            this.scalingMode = scalingMode;
            // Field initialisers run before this constructor body, so the value assigned here
            // replaces the default of true.
            this.allowHdRetry = allowHdRetry;
            this.width = videoWidth;
            this.height = videoHeight;
        }

        /**
         * When false, configureCodec skips the attempt at the format's own size and goes straight
         * to probing.
         */
        private boolean allowHdRetry = true;
        private boolean probeExhausted = false;
        private boolean decoderInitialized = false;

        //Sizes probed for square videos
        int[] probeResolutions = new int[]{2160, 1920, 1504, 1440, 1280, 1080, 720};

        //Sizes probed for other videos
        int[] sdWidths = new int[]{2560, 1920, 1280, 854};
        /**
         * Paired by index with sdWidths: 2560x1440, 1920x1080, 1280x720, 854x480. Square videos
         * use probeResolutions above for both dimensions.
         */
        int[] sdHeights = new int[]{1440, 1080, 720, 480};

        /**
         * True once the last probe size has been tried, even if that attempt succeeded.
         */
        boolean isProbeExhausted() {
            return probeExhausted;
        }

        int getWidth() {
            return width;
        }

        int getHeight() {
            return height;
        }

        /**
         * Keeps the surface from message type 1 so initDecoder can configure the codec with it.
         */
        @Override
        public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
            // The surface is stored before the superclass sees the message, so initDecoder has it.
            if (messageType == 1)
                surface = (Surface) message;

            super.handleMessage(messageType, message);
        }

        /**
         * Returns null on success or the exception thrown by configure or setVideoScalingMode. The
         * decoder counts as initialised even when configuration fails, which lets onPlayerError
         * choose a rebuild.
         */
        private Exception initDecoder(MediaCodec codec, MediaFormat format, MediaCrypto crypto)
        {
            decoderInitialized = true;

            Log.i("FMP VideoTrackRenderer", "initDecoder(): " + codec.getName() + " with format:" + format);
            Exception trace;
            try {
                trace = null;
                codec.configure(format, surface, crypto, 0);
                codec.setVideoScalingMode(scalingMode);
            }
            catch (Exception e) {
                trace = e;
                Log.e("FMP VideoTrackRenderer", "Codec Exception");
            }

            return trace;
        }

        /**
         * For every video MIME type this returns the fixed value 11 without asking the selector;
         * other formats use the superclass check.
         */
        @Override
        protected int supportsFormat(com.google.android.exoplayer2.mediacodec.MediaCodecSelector mediaCodecSelector, Format format) throws MediaCodecUtil.DecoderQueryException {
            if (format.sampleMimeType.startsWith("video")) {
                return 11;
            } else {
                return super.supportsFormat(mediaCodecSelector, format);
            }
        }

        /**
         * Configures the codec, retrying with smaller sizes when the configuration fails.
         */
        @Override
        protected void configureCodec(com.google.android.exoplayer2.mediacodec.MediaCodecInfo codecInfo, MediaCodec codec, Format format, MediaCrypto crypto) {
            // Tries the full size first unless allowHdRetry is off, then walks a size list
            // downward, skipping sizes not smaller than the current width. Example: 3840x3840
            // fails, then 2160x2160 is tried, then 1920x1920, and so on. A 1920x1080 failure skips
            // 2560 and 1920 and tries 1280x720, then 854x480.
            Log.i("FMP VideoTrackRenderer", "configureCodec() format:" + format);
            boolean _2k = false;
            boolean is16x9 = BitmapUtils.isAspectRatio16x9(width, height);
            Exception trace = null;

            //Take the size from the format unless it is known already
            if (height == 0 || width == 0) {
                // On a rebuild the carried-over size is kept, so probing continues below the size
                // that last worked.
                width = format.width;
                height = format.height;
                is16x9 = BitmapUtils.isAspectRatio16x9(width, height);
                Log.i("FMP VideoTrackRenderer", "Width:" + width + " Height:" + height);
            }

            // Square videos use the square probe list below.
            if (height == width && height != 0) {
                _2k = true;
            }

            // On that device model and SDK level, large square videos skip the full-size attempt
            // and start probing at 2160.
            if (_2k && width > 2160 && Build.VERSION.SDK_INT < 21 &&
                    android.os.Build.MODEL.toLowerCase().contains("g900") && android.os.Build.MANUFACTURER.toLowerCase().equals("samsung")) {
                allowHdRetry = false;
            }

            if(allowHdRetry) {
                trace = initDecoder(codec, format.getFrameworkMediaFormatV16(), crypto);
                if (trace == null)
                    return;
                // Only square or 16:9 videos are probed; for other shapes the first failure ends
                // the attempt.
                if(!_2k && !is16x9)
                    throw new RuntimeException("Not retrying because this is not a 360 or HD video!", trace);
            }

            int[] w = sdWidths;
            int[] h = sdHeights;
            if(_2k) {
                w = probeResolutions;
                h = probeResolutions;
            }

            //Try each smaller size until the codec accepts one
            for (int i = 0; i < w.length; i++) {
                // Skips sizes not smaller than the current width; a 2160-wide square video starts
                // at 1920.
                if(w[i] >= width)
                    continue;

                // The fields are updated before each attempt, so after a success they hold the
                // accepted size that onVideoSizeChanged and the next rebuild read.
                width = w[i];
                height = h[i];

                // Copies the format with only the width and height replaced.
                format = Format.createVideoSampleFormat(format.id, format.sampleMimeType, format.codecs, format.bitrate,
                        format.maxInputSize, width, height, format.frameRate, format.initializationData, format.drmInitData);

                Log.i("FMP VideoTrackRenderer", "Retrying with " + width + "x" + height);

                // Marked before the last attempt, so a later player error after success at the
                // smallest size leads to the fallback rather than another rebuild.
                if(i == w.length-1)
                    probeExhausted = true;

                trace = initDecoder(codec, format.getFrameworkMediaFormatV16(), crypto);
                if (trace == null)
                    return;
            }

            // Also reached when every listed size was skipped, for example a 720-wide square
            // video, which then throws without any retry.
            probeExhausted = true;
            throw new RuntimeException("No resolutions to probe left!", trace);
        }
    }

    /**
     * Audio renderer that also feeds decoded audio to the live stream while streaming.
     */
    private class AudioRenderer extends com.google.android.exoplayer2.audio.MediaCodecAudioRenderer {
        /**
         * Kept from configureCodec to build the audio format for the live-stream thread.
         */
        private Format mAudioFormat = null;
        /**
         * Created on demand while streaming and stopped when streaming ends or in releaseInternal.
         */
        private OffscreenRenderThread offscreenRenderer = null;

        AudioRenderer(com.google.android.exoplayer2.mediacodec.MediaCodecSelector selector, Handler eventHandler, com.google.android.exoplayer2.audio.AudioRendererEventListener eventListener) {
            super(selector, eventHandler, eventListener);
        }

        /**
         * Records the format and wraps its first initialisation data entry, if there is one,
         * before configuring the codec as usual.
         */
        @Override
        protected void configureCodec(com.google.android.exoplayer2.mediacodec.MediaCodecInfo codecInfo, MediaCodec codec, Format format, MediaCrypto crypto) {
            mAudioFormat = format;
            Log.i(TAG, "mAudioFormat:" + mAudioFormat);

            // Empty initialisation data, or an entry of zero length, leaves csd0Buffer null.
            csd0Buffer = mAudioFormat.initializationData.isEmpty() ? null : ByteBuffer.wrap(mAudioFormat.initializationData.get(0));
            if (csd0Buffer != null && csd0Buffer.limit() > 0) {
                net.ossrs.yasea.SrsFlvMuxer.a(TAG + " csd-0", csd0Buffer, csd0Buffer.limit());
            } else {
                csd0Buffer = null;
            }

            super.configureCodec(codecInfo, codec, format, crypto);
        }

        /**
         * Repeated calls for a buffer with the same presentation time queue its data only once.
         */
        private long lastTimestamp = -1;
        private ByteBuffer csd0Buffer;

        /**
         * Streams a copy of each decoded audio buffer while StreamerService is streaming, then
         * always lets the superclass play the buffer.
         */
        @Override
        protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer, int bufferIndex, int bufferFlags, long bufferPresentationTimeUs, boolean shouldSkip) throws ExoPlaybackException {

            // Stops the forwarding thread as soon as streaming has ended.
            if (!StreamerService.isStreaming() && offscreenRenderer != null) {
                OffscreenRenderThread.stopThread(offscreenRenderer);
                offscreenRenderer = null;
            }

            // Skipped buffers, codec-config buffers and repeated timestamps are not forwarded.
            if (!shouldSkip && StreamerService.isStreaming() && (bufferFlags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 &&
                    lastTimestamp != bufferPresentationTimeUs) {
                lastTimestamp = bufferPresentationTimeUs;

                // The thread starts only on the first forwarded buffer, using the format saved in
                // configureCodec.
                if (offscreenRenderer == null) {
                    offscreenRenderer = new OffscreenRenderThread(FlyMediaPlayer.this.context, OffscreenRenderThread.Mode.LIVESTREAM_AUDIO);
                    MediaFormat format = mAudioFormat.getFrameworkMediaFormatV16();
                    Log.e(TAG, "mAudioFormat:" + mAudioFormat + " Channels:" + mAudioFormat.channelCount);
                    Log.e(TAG, "Format:" + format.toString());
                    offscreenRenderer.setAudioFormat(format);
                    offscreenRenderer.start();
                }

                //Copy the output without changing the buffer's position and limit
                int curPosition = buffer.position();
                // buffer.get advances the position, so the position and limit are restored for the
                // superclass to read the same bytes.
                int curLimit = buffer.limit();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);

                buffer.position(curPosition);
                buffer.limit(curLimit);

                // Queues a copy, so reuse of the codec buffer does not affect the queued data.
                offscreenRenderer.queueAudioData(data);
            }

            // Playback continues unchanged whether or not audio is streamed.
            return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags, bufferPresentationTimeUs, shouldSkip);
        }
    }

    /**
     * Created through the no-argument Handler constructor during class initialisation, so it is
     * bound to the looper of the thread that first loads the class; all listener callbacks,
     * initPlayer and the fallback run on that thread.
     */
    private static class MessageHandler extends Handler
    {
        /**
         * Maps the message codes to callbacks: 10001 prepared, 10002 completion, 10003 buffering
         * with the percentage in arg1, 10004 seek complete, 10005 size, 100100 error, 100200 info,
         * 100300 fallback, 100400 initPlayer. The static listeners are read at delivery time, so a
         * listener cleared before then is not called.
         */
        public void handleMessage(Message msg) {
            FlyMediaPlayer self = null;
            // Each message carries its instance in obj, because one static handler serves all
            // instances.
            if(msg.obj != null)
                self = (FlyMediaPlayer) msg.obj;

            if(self == null) {
                Log.e(TAG, "ERROR: FlyMediaPlayer instance missing in handleEvent()!");
                return;
            }

            switch (msg.what) {
                case 10001:
                    if(preparedListener != null) {
                        Log.i(TAG, "Calling onPrepared()");
                        preparedListener.onPrepared(self);
                    }
                    break;
                case 10002:
                    if(completionListener != null) {
                        Log.i(TAG, "Calling onCompletion()");
                        completionListener.onCompletion(self);
                    }
                    break;
                case 10003:
                    if(bufferingUpdateListener != null) {
                        bufferingUpdateListener.onBufferingUpdate(self, msg.arg1);
                    }
                    break;
                case 10004:
                    if(seekCompleteListener != null) {
                        Log.i(TAG, "Calling onSeekComplete()");
                        seekCompleteListener.onSeekComplete(self);
                    }
                    break;
                case 10005:
                    if(videoSizeChangedListener != null) {
                        Log.i(TAG, "Calling mOnVideoSizeChangedListener()");
                        videoSizeChangedListener.onVideoSizeChanged(self, msg.arg1, msg.arg2);
                    }
                    break;
                case 100100:
                    if(errorListener != null) {
                        Log.i(TAG, "Calling onError() arg1:" + msg.arg1 + " arg2:" + msg.arg2);
                        errorListener.onError(self, msg.arg1, msg.arg2);
                    }
                    break;
                case 100200:
                    if(infoListener != null) {
                        Log.i(TAG, "Calling onInfo() what:" + msg.arg1 + " extra:" + msg.arg2);
                        infoListener.onInfo(self, msg.arg1, msg.arg2);
                    }
                    break;
                // These two run player work, not listener calls, on this handler's thread.
                case 100300:
                    self.fallbackToMediaPlayer();
                    break;
                case 100400:
                    self.initPlayer();
                    break;
            }
        }
    }

    /**
     * Reads the video size from the media metadata and marks it dirty when it changed.
     */
    private void loadVideoSizeFromMetadata(Uri uri) {
        // Reads the width and height from the media metadata; if either is missing or the read
        // fails, the previous size is kept. Only a real change sets videoSizeDirty, for example
        // 0x0 changing to 3840x1920.
        int width = videoWidth;
        int height = videoHeight;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Uses the stored context, which initPlayer requires for local sources outside
            // MediaPlayer mode.
            retriever.setDataSource(context, uri);

            String metaWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String metaHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            // A missing key gives null, and Integer.valueOf then throws, which the empty catch
            // turns into keeping the old size.
            width = Integer.valueOf(metaWidth);
            height = Integer.valueOf(metaHeight);
        } catch (Exception e) {
        }

        // Released in its own try so that a failed read still frees the retriever.
        try {
            retriever.release();
        } catch (Exception e) {
        }

        // The flag lets setOnVideoSizeChangedListener report this size once a listener exists.
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;
            videoSizeDirty = true;
        }

        Log.i(TAG, "MediaMetadataRetriever returned mVideoWidth:" + videoWidth + " mVideoHeight:" + videoHeight);
    }
}
