/*
 * Plays a 360 video on top of PlaybackActivity and adds editing to it. Heart-marked segments are
 * composed into a clip, a captured frame becomes a still picture or the clip thumbnail,
 * soundtracks are mixed against the video, a GPS track is drawn on a map, and live streams start
 * from the capture controls. The state read from the intent decides the flow: Normal hands the
 * segments to FlyCreateVideoActivity, a thumbnail capture passes the edits on to
 * FlyEditClipSaveActivity, and back in Preview reopens the Normal player. Clip downloads from the
 * camera are chained through broadcasts, one index at a time. Background results come back through
 * local broadcasts and through a Handler that calls handleMessage.
 */
package com.syvolin.fly360.activities;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.dialog.DialogUtils;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.FlyParcelableNameValuePair;
import com.syvolin.fly360.http.VideoExtractRequest;
import com.syvolin.fly360.livestreaming.FacebookLiveHelper;
import com.syvolin.fly360.livestreaming.LiveStreamingUtils;
import com.syvolin.fly360.livestreaming.RtmpStreamerConnection;
import com.syvolin.fly360.livestreaming.StreamerSessionConnection;
import com.syvolin.fly360.livestreaming.YoutubeLiveApi;
import com.syvolin.fly360.media.ThumbnailManager;
import com.syvolin.fly360.upload.NetworkCheckTask;
import com.syvolin.fly360.utils.FlyShareUtils;
import com.syvolin.fly360.utils.MusicManager;
import com.syvolin.fly360.utils.NetworkUtils;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.accelData.Sensor;
import com.syvolin.library360.activities.PlaybackActivity;
import com.syvolin.library360.listeners.PlayerControllerListener;
import com.syvolin.library360.controls.PlayerControllerNavView;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.modelRenderers.ExternalTextureRenderer;
import com.syvolin.library360.modelRenderers.ModelRenderer;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.playerExport.PlaybackPositionManager;
import com.syvolin.library360.playerExport.WayPointManager;
import com.syvolin.library360.playerFilters.GPUFilters;
import com.syvolin.library360.playerMotionControls.PlaybackTimeEntry;
import com.syvolin.library360.playerOverlayViews.PlayerControllerOverlayTutorialView;
import com.syvolin.library360.playerOverlayViews.SoundtrackOverlayView;
import com.syvolin.library360.renderer.SourceRenderer;
import com.syvolin.library360.songs.Song;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Plays a 360 video and handles edit preview, clip composing, still capture, soundtracks,
 * the GPS map overlay and live streaming.
 */
public class FlyMediaPlayerActivity extends PlaybackActivity implements MediaPlayer.OnCompletionListener, Handler.Callback, PlayerControllerListener, PanoramaController.TapListener, SourceRenderer.BitmapListener, OnMapReadyCallback {
    /**
     * Time scale of the video, read from the intent in initEditButton and forwarded to the player,
     * composer and save activities. Clip times are multiplied by it to get the start and end
     * values in a camera clip request. It is static, so it outlives a single instance of this
     * activity.
     */
    private static int videoScale;

    private static final String TAG3 = FlyMediaPlayerActivity.class.getSimpleName();

    /**
     * Where the video being played comes from.
     */
    private static FlyMediaPlayerSource playerSource = FlyMediaPlayerSource.Mobile;
    /**
     * Only Fly changes behavior here. Composing first downloads the clips from the camera, and a
     * non-C model home device disables playback. For thumbnails, Mobile uses the thumbnail
     * directory and every other source uses the thumbnail root directory.
     */
    public enum FlyMediaPlayerSource {Mobile, Web, Fly};

    /**
     * Static, so it keeps the value last read in initEditButton. It selects the cached device
     * whose host serves clip downloads and is forwarded to every player or composer this activity
     * starts.
     */
    private static String deviceId = null;

    /**
     * Created in onCreate with this activity as the callback. Messages from the renderer, filter
     * thumbnail generation and the live streaming sessions therefore land in handleMessage.
     */
    private Handler handler;

    /**
     * Intent extras cached by initEditButton; the edit button click reads full_res_video_url from
     * them, so initEditButton must have run first.
     */
    private Bundle extras;

    /**
     * Video URL passed on after a successful compose.
     */
    private String videoUrl = null;

    /**
     * Passed as full_res_video_url to the preview player that onForwardPressed starts.
     */
    private String fullResVideoUrl = null;

    /**
     * Passed as originial_video_url to the preview player that onForwardPressed starts.
     */
    private String originalVideoUrl = null;

    /**
     * Refers to the previous video which is being edited. This only applies
     * to the preview case.
     */
    private String oldVideoUrl = null;

    /**
     * The original video source.
     */
    private String originalVideoSrc = null;

    /**
     * The edit button.
     */
    private Button editButton = null;

    /**
     * An enum indicating the state of this activity.
     */
    public enum FlyMediaPlayerState { Normal, Preview }

    /**
     * A ProgressDialog shown during compose and thumbnail generation
     */
    private ProgressDialog composeProgressDialog = null;

    /**
     * Used to track the last time the "No Wifi" toast was shown so we don't spam
     */
    private long lastWifiToastTime = 0;

    /**
     * The current state of this activity, normal playback or preview.
     */
    private FlyMediaPlayerState state = FlyMediaPlayerState.Normal;

    /**
     * A View used for the flash animation on still capture
     */
    private View fadeView = null;

    /**
     * Used for still capture flash
     */
    private Animation fadeInAnimation = null;

    /**
     * Plays sounds for still capture
     */
    private MediaActionSound mediaActionSound = null;

    /**
     * Contains the video URL of the current video to be composed.
     */
    private String composeUrl = "";

    /**
     * Flat list of start and end times, with clip i at indexes 2i and 2i+1, so the clip count is
     * length / 2. It is filled from the heart segments in composeFromUrl and replaced by the span
     * from the first to the last waypoint in startVideoCreation.
     */
    private float[] clipSegments = null;
    /**
     * Index of the clip being downloaded. It is written on the done receiver's worker thread and
     * read on the UI thread by the progress receiver.
     */
    private int clipIndex = 0;
    /**
     * The download in flight. The done receiver reads its progress times, and
     * onClipPreviewCancelled cancels it and sets this field to null.
     */
    private VideoExtractRequest clipDownloadTask = null;
    /**
     * Empty until ensureClipsFolder fills it; after that it ends with a path separator, ready for
     * a file name to be appended.
     */
    private String clipsFolder = "";

    /**
     * Synchronized together with getClipIndex, so the done receiver's worker thread and the UI
     * thread agree on the current index.
     */
    private synchronized void setClipIndex(int clipIndex) {
        this.clipIndex = clipIndex;
    }

    private synchronized int getClipIndex() {
        return this.clipIndex;
    }

    /**
     * The filter of the preview, restored after the effects are closed.
     */
    private GPUFilters.FilterType filterType = GPUFilters.FilterType.NONE;

    /**
     * The OffscreenRenderThread used for the compose.
     */
    private OffscreenRenderThread offscreenRenderThread = null;

    /**
     * Contains the media player and the song of the current soundtrack.
     */
    private class SoundtrackHolder {
        /**
         * Null until prepareSoundtrack creates the player. Looping is off, so
         * syncSoundtrackPosition and onSeekCompleted wrap positions into the track length
         * themselves.
         */
        MediaPlayer player;
        Song soundtrack;
    }

    /**
     * releaseSoundtrack sets this holder to null in onDestroy. Soundtrack code checks the holder
     * for null before using the player.
     */
    private SoundtrackHolder soundtrackHolder = new SoundtrackHolder();

    /**
     * The current soundtrack name or null if no soundtrack is selected
     */
    private String soundtrackName;

    /**
     * Shared by the soundtrack list and soundtrack detail fetches. fetchSoundtracks or
     * onSongDownload shows it, and the soundtrack receivers dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Set only in onMapReady when GPS samples exist. While it is null, onBlindSpotUpdate skips the
     * map type sync.
     */
    private GoogleMap googleMap;

    /**
     * Receives the Facebook login results that onActivityResult forwards to it.
     */
    private com.facebook.CallbackManager facebookCallbackManager;
    /**
     * YouTube live session created in onPlaybackPaused and released in onDestroy.
     */
    private StreamerSessionConnection liveStreamingSession;
    /**
     * Facebook RTMP session created on a successful login in onReset and released in onDestroy.
     */
    private RtmpStreamerConnection facebookLiveSession;

    /**
     * Created once in onCreate and reused for every stream start and stop. handleMessage dismisses
     * it when a stream goes live, fails or disconnects.
     */
    ProgressDialog streamProgressDialog;

    /**
     * Account used for YouTube live. It comes from saved settings or from the account picker
     * result in onActivityResult.
     */
    private String liveStreamingAccount;

    /**
     * OAuth credential built in onPlaybackPaused; onActivityResult sets the picked account on it.
     */
    GoogleAccountCredential googleCredential;

    /**
     * The current default Volume Mix setting for when a new soundtrack is selected.
     */
    private LibraryCommonUtils.VolumeMix volumeMix = LibraryCommonUtils.VolumeMix.HALF;

    /**
     * Deep copy of the speed segments, taken in hideLoadingOverlay or onEffectsDone.
     * onMotionClosed copies it again into motionSegments and hands that copy to the renderer.
     */
    private List<PlaybackTimeEntry> speedSegments = new ArrayList<PlaybackTimeEntry>();
    /**
     * Speed segments last applied to the renderer. onSoundtrackOverlayClosed gives them back to
     * the effects view.
     */
    private ArrayList<PlaybackTimeEntry> motionSegments = null;

    /**
     * Marker returned when the GPS track is drawn. onBlindSpotUpdate moves it to the current
     * sample and sets its title.
     */
    private Marker positionMarker = null;
    /**
     * GPS entries from the sensor source, loaded and refined once in hideLoadingOverlay.
     * onMapReady only uses the map when this list holds at least one sample.
     */
    private List<Sensor.GpsSensor> gpsSamples = null;
    /**
     * Creation time of the video. It is loaded lazily the first time a coordinates title is built.
     */
    private Date videoStartDate = null;
    private boolean showGpsCoordinates = false;
    /**
     * Wall clock time of the last map redraw, used to throttle redraws in onBlindSpotUpdate.
     */
    long lastMapUpdate = 0;

    private boolean renderFlag = true;
    private boolean unusedFlag = true;
    /**
     * Map type the map should show. onProgressUpdate and onMapTypeChanged set it, and
     * onBlindSpotUpdate applies it to the map.
     */
    private int mapType = GoogleMap.MAP_TYPE_SATELLITE;

    /**
     * Returns the renderer that draws the current source, or null while the GL surface or its
     * source renderer does not exist.
     */
    private ModelRenderer getModelRenderer() {
        ModelRenderer r = null;

        if((getGlSurface() != null) && (getGlSurface().getSourceRenderer() != null)) {

            // The ModelRenderer for this SourceRenderer.
            r = getGlSurface().getSourceRenderer().getActiveRenderer();
        }

        return r;
    }

    /**
     * Runs after the loading overlay is hidden and does the setup that needs a ready renderer and
     * player controller. In Preview it restores the waypoints, playback positions, speed segments
     * and filter passed in the intent. It then builds the compose dialog and registers the
     * listeners, restores the soundtrack and volume mix, adds the flash view, hooks completion,
     * prepares the GPS map, and finally attaches the progress handlers.
     */
    @Override
    protected void hideLoadingOverlay() {
        super.hideLoadingOverlay();
        ModelRenderer r = getModelRenderer();

        if((r != null) && (state == FlyMediaPlayerState.Preview)) {
            // These extras come from the intent that opened this Preview. A key that is absent
            // gives null, and that item is skipped.
            WayPointManager wayPointManager = (WayPointManager)getIntent().getExtras().getSerializable("waypointmanager");
            if(wayPointManager != null) {
                r.setWayPointManager(wayPointManager);
            }
            PlaybackPositionManager ppm = (PlaybackPositionManager)getIntent().getExtras().getSerializable("playbackpositionmanager");
            if(ppm != null) {
                r.setPlaybackPositionManager(ppm);
            }
            // The segments go through onSpeedSegmentsChanged, which stores a deep copy in
            // motionSegments and passes them to the renderer. They are also shown in the secondary
            // controls.
            ArrayList<PlaybackTimeEntry> speedSegments = getIntent().getExtras().getParcelableArrayList("speedsegments");
            if(speedSegments != null) {
                onSpeedSegmentsChanged(speedSegments);
                if((getPlayerController() != null) && (getPlayerController().getSecondaryControls() != null)) {
                    getPlayerController().getSecondaryControls().setSpeedAdjustSegmentList(speedSegments);
                }
                // Keep a copy of the speed segments for a later capture.
                this.speedSegments = new ArrayList<>(speedSegments.size());
                for (PlaybackTimeEntry pte : speedSegments) {
                    this.speedSegments.add(new PlaybackTimeEntry(pte));
                }
            }

            // Store the filter for this preview in case of a later capture
            filterType = GPUFilters.findFilterType(getIntent().getExtras().getString("video_filter_name"));
            r.setFilterType(filterType);
        }

        // The dialog is only prepared here. The thumbnail paths create a fresh one that cannot be
        // cancelled and show that one instead.
        composeProgressDialog = new ProgressDialog(getPlaybackContext());
        composeProgressDialog.setMessage(getString(R.string.composing_video));

        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fly_fade_in);

        // Taps now reach onTap and captured bitmaps reach onBitmapCaptured. onDestroy removes both
        // listeners again.
        getGlSurface().getPanoInternals().addTapListener((PanoramaController.TapListener) this);

        // Register this to be called when the preview bitmap is available.
        getGlSurface().getSourceRenderer().addBitmapListener(this);

        getPlayerController().getControllerView().setFlyComposerPlayerControllerListener(this);

        /**
         * This logic loads the Soundtrack.
         */
        final String storedSong = getIntent().getExtras().getString("video_soundtrack_uuid");
        // A stored soundtrack is restored only when MusicManager knows the song and the bottom
        // overlay exists. onSoundtrackApplied then prepares the song, syncs it to the video
        // position and starts both.
        if (storedSong != null) {
            Song song = MusicManager.getInstance(getPlaybackContext()).findSong(storedSong);
            Log.e(TAG3, "SoundTrack:" + song);
            if (song != null) {
                if ((getPlayerController() != null) && (getPlayerController().getBottomOverlay() != null)) {
                    getPlayerController().getBottomOverlay().setCurrentSoundtrack(song);
                    getPlayerController().getBottomOverlay().setPreviouslySelectedSoundtrack(song);
                    onSoundtrackApplied(song);
                }
            }
        }

        // The stored mix is a boolean: true restores FULL, and false or absent restores HALF. FULL
        // mutes the video in onVolumeMixChanged, so the sound volume button is shown selected to
        // match.
        if(storedSong != null) {
            boolean isFullMixLevel = getIntent().getExtras().getBoolean("video_volume_mix", false);
            volumeMix = LibraryCommonUtils.VolumeMix.HALF;
            if(isFullMixLevel) {
                volumeMix = LibraryCommonUtils.VolumeMix.FULL;
            }
            onVolumeMixChanged(volumeMix);
            if (volumeMix == LibraryCommonUtils.VolumeMix.FULL) {
                Log.e(TAG3, "Selecting sound volume button!");
                getPlayerController().getControllerView().getPlayerControllerEffectsView().setSoundVolumeSelected(true);
            }
        }
        addFadeView();

        // Lets onCompletion handle the end of the video.
        if ((getPlayerController() != null) && (getPlayerController().getPlayer() != null)) {
            getPlayerController().getPlayer().setOnCompletionListener(this);
        }
        // The URL and source of the video being edited are kept so that onBackPressed can reopen
        // it in Normal state.
        if(state == FlyMediaPlayerState.Preview) {
            oldVideoUrl = getIntent().getExtras().getString("originial_video_url");

            originalVideoSrc = getIntent().getExtras().getString("original_video_src");

            if((getPlayerController() != null) && (getPlayerController().getTutorialOverlay() != null)) {
                getPlayerController().getTutorialOverlay().showTutorial(PlayerControllerOverlayTutorialView.TutorialNavPointers.PREVIEW_EDITS, "PREVIEW");
            }
        }

        // The map needs sensor data. Samples are read only once, because later calls find
        // gpsSamples already set.
        if (sensorSource != null) {
            if (gpsSamples == null) {
                gpsSamples = sensorSource.getSensors(Sensor.Type.GPS);
                gpsSamples = sensorSource.refineGpsEntries(gpsSamples);
            }
            MapView mapView = getMapView();
            if (mapView != null) {
                // The map view is created with an empty Bundle here. getMapAsync calls onMapReady
                // once the map is available.
                mapView.onCreate(new Bundle());
                mapView.getMapAsync(this);

                // The value is read from the video's properties. parseBoolean gives false for null
                // or for anything other than "true", ignoring case.
                String showGpsCoorStr = PropertyUtils.getProperty(PlaybackActivity.getVideoPath(), "show_gps_coordinates");
                showGpsCoordinates = Boolean.parseBoolean(showGpsCoorStr);
            }
        }

        onRendererRebuilt();
    }

    @Override
    public void onRendererRebuilt() {
        // The renderer gets both progress bar handlers only when the controller view, the progress
        // controller and the active renderer all exist. Otherwise nothing happens, and
        // onSoundtrackOverlayClosed tries again.
        if((getPlayerController() != null) && (getPlayerController().getControllerView() != null) && (getPlayerController().getPlaybackControls() != null)) {
            if((getGlSurface() != null) && (getGlSurface().getSourceRenderer() != null) && (getGlSurface().getSourceRenderer().getActiveRenderer() != null)) {
                // The controller view's handler goes first and the playback controls' handler
                // second. The renderer receives both in this order.
                ArrayList<Handler> progressHandlers = new ArrayList<>();
                progressHandlers.add(getPlayerController().getControllerView().getProgressBarHandler());
                progressHandlers.add(getPlayerController().getPlaybackControls().getProgressBarHandler());
                ModelRenderer r = getGlSurface().getSourceRenderer().getActiveRenderer();
                r.setProgressHandlers(progressHandlers);
            }
        }
    }

    /**
     * In radial mode only, refreshes the HUD and the map from the GPS sample at the current
     * playback position. The sample is looked up in seconds, so a position of 12500 ms asks for
     * 12.5 s. Its bearing sets the blind spot zoom, and its coordinates move the marker. Outside
     * radial mode nothing happens.
     */
    @Override
    public void onBlindSpotUpdate() {
        if(radialMode) {
            // Map and blind spot support is enabled.
            ModelRenderer r = null;
            if ((getGlSurface() != null) && (getGlSurface().getSourceRenderer() != null)) {
                r = getGlSurface().getSourceRenderer().getActiveRenderer();
            }
            boolean sideBySide = false;
            if (r != null && r.getOverlayRenderer() != null) {
                sideBySide = r.getOverlayRenderer().isSideBySide();
            }

            // Cleared first, so a missing player or sensor source leaves no stale sample for the
            // HUD or the marker.
            sensorCallback = null;
            if (getPlayerController() != null && getPlayerController().getPlayer() != null) {
                int playbackPositionMillis = getPlayerController().getPlayer().getCurrentPosition();

                if (sensorSource != null) {
                    sensorCallback = (Sensor.GpsSensor) sensorSource.getSensorEntryForTimeInS(Sensor.Type.GPS, playbackPositionMillis * 0.001, true);

                    if (r != null) {
                        if (sensorCallback != null) {
                            r.setBlindSpotZoom(sensorCallback.getBearing());
                        } else {
                            r.setBlindSpotZoom(0);  // if there is no GPS data, zoom to equator
                        }
                    }
                }
            }

            // The HUD is updated when either layout exists. updateHud receives both layouts, and
            // one of them may be null.
            if ((rootLayout != null || glLayout != null) && (getPlayerController() != null) && (getPlayerController().getPlayer() != null)) {
                int playbackPositionMillis = getPlayerController().getPlayer().getCurrentPosition();
                ExternalTextureRenderer.updateHud(getPlaybackContext(), sensorSource, rootLayout, glLayout, r, sensorCallback, sideBySide, renderFlag, playbackPositionMillis * 0.001);
            }

            if (rootLayout != null) {
                rootLayout.invalidate();
            }

            if (glLayout != null) {
                glLayout.invalidate();
            }

            if (blindSpotLayout != null) {
                // update the position of the marker
                if (positionMarker != null) {
                    // Without a sample for this position the marker stays where it was.
                    if (sensorCallback != null) {
                        positionMarker.setPosition(new LatLng(sensorCallback.getLatitude(), sensorCallback.getLongitude()));
                    }

                    // With coordinates enabled, the info window shows the recording time at this
                    // position. With them disabled, an open info window is closed.
                    if (showGpsCoordinates) {
                        String latitude = String.format(Locale.US, "Lat: %.2f", positionMarker.getPosition().latitude);
                        String longitude = String.format(Locale.US, "Long: %.2f", positionMarker.getPosition().longitude);
                        Log.d(TAG3, latitude + " " + longitude);

                        String title = null;
                        if (getPlayerController() != null && getPlayerController().getPlayer() != null) {
                            int playbackPositionMillis = getPlayerController().getPlayer().getCurrentPosition();
                            // If the creation time cannot be read it stays null, is tried again on
                            // the next update, and the title is left unchanged.
                            if (videoStartDate == null) {
                                videoStartDate = LibraryCommonUtils.getVideoCreationTime(PlaybackActivity.getVideoPath());
                            }
                            if (videoStartDate != null) {
                                // The title is the creation time plus the playback offset,
                                // formatted in UTC. For a creation time of 10:00:00 and a position
                                // of 90000 ms it reads 10:01:30 followed by the date.
                                Date currentDate = new Date(videoStartDate.getTime() + playbackPositionMillis);
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy", Locale.US);
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                title = sdf.format(currentDate);
                                positionMarker.setTitle(title);
                            }
                        }

                        positionMarker.showInfoWindow();
                    } else {
                        if (positionMarker.isInfoWindowShown()) {
                            positionMarker.hideInfoWindow();
                        }
                    }
                }

                // throttle the maps update to every 100ms
                if ((System.currentTimeMillis() - lastMapUpdate > 100) ||
                        (googleMap != null && googleMap.getMapType() != mapType)) {
                    // A changed map type skips the throttle so the switch shows at once.
                    // Otherwise, with updates 40 ms apart, the map is redrawn only on every third
                    // call.
                    if (googleMap != null && googleMap.getMapType() != mapType) {
                        googleMap.setMapType(mapType);
                    }
                    blindSpotLayout.invalidate();
                    lastMapUpdate = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * In preview, returns to the normal player for the original video; otherwise behaves as usual.
     */
    @Override
    public void onBackPressed() {

        Log.i(TAG3, "onBackPressed");

        // While autopilot runs (compass button selected), its run time and the video duration are
        // reported to analytics before leaving.
        if ((getPlayerController() != null) && (getPlayerController().getCaptureControls() != null) && (getPlayerController().getCaptureControls().getCompassButton() != null) && getPlayerController().getCaptureControls().getCompassButton().isSelected()) {
            long timeTaken = System.currentTimeMillis() - getPlayerController().getCaptureControls().getAutopilotRunTime();
            GoogleAnalyticsUtils.sendTiming(getPlaybackContext(), "Autopilot", timeTaken, "Autopilot duration", "Back pressed playback");

            if((getPlayerController() != null) && (getPlayerController().getPlayer() != null)) {
                long videoDuration = getPlayerController().getPlayer().getDuration();
                GoogleAnalyticsUtils.sendTiming(getPlaybackContext(), "Autopilot", videoDuration, "Video duration", "Back pressed playback");
            }
        }

        if(state == FlyMediaPlayerState.Preview) {

            // The player is released before the new instance starts, so this video stops playing.
            if(getPlayerController() != null) {
                getPlayerController().releasePlayer();
            }

            Intent intent = new Intent(getPlaybackContext(), FlyMediaPlayerActivity.class);

            // Both URL extras point to the video that was being edited, so the reopened Normal
            // player composes from that same source.
            intent.putExtra("video_url", oldVideoUrl);
            intent.putExtra("full_res_video_url", oldVideoUrl);
            intent.putExtra("state_extra", FlyMediaPlayerState.Normal);
            intent.putExtra("video_src", originalVideoSrc);
            intent.putExtra("PLAYER_SOURCE_EXTRA", playerSource);
            intent.putExtra("device_id", deviceId);
            intent.putExtra("video_scale", videoScale);

            // Enable heart editing in the restarted player.
            intent.putExtra("HEART_EDIT_ENABLED_EXTRA", true);
            // With CLEAR_TOP, any activities above an existing instance of this activity in the
            // task are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            ModelRenderer r = getModelRenderer();

            // The current waypoints and playback positions travel back, so these edits survive the
            // return to the Normal player.
            if(r != null) {
                WayPointManager wpm = r.getWayPointManager();
                if(wpm != null) {
                    intent.putExtra("waypointmanager", wpm);
                }

                PlaybackPositionManager ppm = r.getPlaybackPositionManager();
                if(ppm != null) {
                    intent.putExtra("playbackpositionmanager", ppm);
                }
            }

            boolean success = false;
            startActivity(intent);
            success = true;

            if(success) {
                ViewUtils.applyExitTransition(getPlaybackContext());
                finish();
            }

        } else {
            super.onBackPressed();
        }
    }


    /**
     * Adds fadeView to the container for the still capture flash animation.
     */
    private void addFadeView() {
        fadeView = new View(getPlaybackContext());
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        fadeView.setLayoutParams(flp);
        // Starts transparent and white. playFlashAnimation makes it visible and animates its
        // alpha, and the flash listener hides it again.
        fadeView.setAlpha(0.0f);
        fadeView.setBackgroundColor(Color.WHITE);
        getContainer().addView(fadeView);
    }

    /**
     * Pauses the player and hands the callback handler to the renderer.
     */
    private void pausePlayback() {

        // Handing the handler to the renderer routes its messages, such as the one for a finished
        // still capture, to handleMessage.
        if((getPlayerController() != null) && (getPlayerController().getPlayer() != null)) {
            if (getPlayerController().getPlayer().isPlaying()) {
                getPlayerController().getPlayer().pause();
            }
        }

        if((getGlSurface() != null) && (getGlSurface().getSourceRenderer() != null) && (getGlSurface().getSourceRenderer().getActiveRenderer() != null)) {
            getGlSurface().getSourceRenderer().getActiveRenderer().setCallbackHandler(handler);
        }
    }


    /**
     * Like pausePlayback, but it also seeks to the middle of the video so the thumbnail frame
     * comes from there. A 60000 ms video seeks to 30000 ms. The seek happens even if the player
     * was already paused.
     */
    private void pauseAndSeekHalf() {

        if(getPlayerController() != null) {
            if (getPlayerController().getPlayer() != null) {
                if (getPlayerController().getPlayer().isPlaying()) {
                    getPlayerController().getPlayer().pause();

                }
            }

            // Jump to half way thru the video
            if(getPlayerController().getPlayer() != null)
            getPlayerController().getPlayer().seekTo((getPlayerController().getPlayer().getDuration() / 2));
        }

        if((getGlSurface() != null) && (getGlSurface().getSourceRenderer() != null) && (getGlSurface().getSourceRenderer().getActiveRenderer() != null)) {
            getGlSurface().getSourceRenderer().getActiveRenderer().setCallbackHandler(handler);
        }

    }

    /**
     * Initializes the edit button depending on whether the activity is in normal or preview mode.
     * @param button
     */
    private void initEditButton(Button button) {
        // Reads the URL, device, scale and state from the intent on every call. The button is
        // shown only in Preview and invisible in Normal. With an empty or absent URL the button is
        // left as it is and editButton is not reassigned.
        extras = getIntent().getExtras();
        String url = extras.getString("video_url");
        deviceId = extras.getString("device_id");
        videoScale = extras.getInt("video_scale");
        Log.d(TAG3, "Video URI: " + url);

        // The state is overwritten only when the extra exists; otherwise the value set in onCreate
        // stays.
        if(extras.containsKey("state_extra")) {
            state = (FlyMediaPlayerState) extras.getSerializable("state_extra");
            Log.d(TAG3, "Getting state: " + state);
        }

        if((url != null) && (!url.isEmpty())) {

            if (extras.containsKey("PLAYER_SOURCE_EXTRA")) {
                playerSource = (FlyMediaPlayerSource) extras.getSerializable("PLAYER_SOURCE_EXTRA");
            } else {
                Log.d(TAG3, "Setting default player source:" + FlyMediaPlayerSource.Mobile);
                playerSource = FlyMediaPlayerSource.Mobile;
            }

            editButton = button;

            if (state == FlyMediaPlayerState.Normal) {
                editButton.setVisibility(View.INVISIBLE);
            } else if (state == FlyMediaPlayerState.Preview) {
                editButton.setVisibility(View.VISIBLE);
            }

            // In both states the click goes to previewClickListener, which composes only in Normal
            // state.
            editButton.setOnClickListener(previewClickListener);
        } else {
            Log.e(TAG3, "Unable to play video, empty or missing Uri");
        }
    }


    /**
     * Starts composing the full resolution video when the edit button is clicked in normal mode.
     */
    private View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if((getPlayerController() != null) && (getPlayerController().getCaptureControls() != null) && (getPlayerController().getCaptureControls().getCompassButton() != null) && getPlayerController().getCaptureControls().getCompassButton().isSelected()) {
                long timeTaken = System.currentTimeMillis() - getPlayerController().getCaptureControls().getAutopilotRunTime();
                GoogleAnalyticsUtils.sendTiming(getPlaybackContext(), "Autopilot", timeTaken, "Autopilot duration", "DONE pressed preview");

                if(getPlayerController().getPlayer() != null) {
                    long videoDuration = getPlayerController().getPlayer().getDuration();
                    GoogleAnalyticsUtils.sendTiming(getPlaybackContext(), "Autopilot", videoDuration, "Video duration", "DONE pressed preview");
                }
            }

            if(state == FlyMediaPlayerState.Normal) {

                // Reads full_res_video_url from the extras cached by initEditButton. When it is
                // absent the click does nothing more.
                String fullResVideoUrl = extras.getString("full_res_video_url");

                if(fullResVideoUrl != null) {
                    composeFromUrl(fullResVideoUrl);
                }
            }
        }
    };

    /**
     * Stores the times of the downloaded clip and schedules the next clip download,
     * or starts the combine after the last one.
     */
    private BroadcastReceiver clipExtractDoneReceiver = new BroadcastReceiver() {

        // The work runs on a new thread, so the index update and the next request do not hold up
        // the main thread, where local broadcasts are delivered.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG3, "mFlyVideoExtractRequestDoneReceiver");

            Thread thmvert = new Thread(new Runnable() {
                @Override
                public void run() {
                final VideoExtractRequest task = clipDownloadTask;
                // Only a task that broadcasts progress counts. After onClipPreviewCancelled sets
                // the task to null, a late done broadcast ends the chain here.
                if ((task != null) && (task.isBroadcastProgress()) && (clipSegments != null)) {
                    float start = task.getProgressStart();
                    float end = task.getProgressEnd();
                    float duration = end - start;

                    Log.d(TAG3, "Clip start time:" + start + " end time:" + end + " duration:" + duration);

                    int i = getClipIndex();

                    // Times of 0 and 0 are not stored, so the segment keeps the times it was
                    // requested with.
                    if ((start != 0) || (end != 0)) {
                        clipSegments[i * 2] = start;
                        clipSegments[i * 2 + 1] = end;
                    }

                    // Start the next clip download
                    setClipIndex(i + 1);
                    // For 3 clips (length 6), finishing index 0 requests clip 1 and finishing
                    // index 1 requests clip 2. Finishing index 2 gives 3, which is not below 3, so
                    // the combine starts.
                    if (getClipIndex() < clipSegments.length / 2) {
                        Log.i(TAG3, "Initiate clip extract " + (getClipIndex() + 1) + " of " + clipSegments.length / 2);
                        requestClipDownload(getClipIndex());

                    } else {
                        // After all clips have been downloaded, compose them.
                        Log.i(TAG3, "Running composer for video on the fly");
                        startCombine();
                    }
                }
                }
            }, "mFlyVideoExtractRequestDoneReceiver");
            thmvert.start();
        }
    };

    /**
     * Updates the circular progress bar from the clip download progress.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        // The percent covers the current clip only, so each clip takes an equal share of the bar.
        // With 4 clips at index 2 and 40 percent of that clip, completed is 50, the clip adds 10,
        // and the bar is set to 0.6.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Bundle bundle = intent.getExtras();
            // The bar is a view, so the update is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The filter also admits the compose requested action, but only the progress
                    // action moves the bar.
                    if (action.equals("com.eyesee360.fly360.services.FlyHTTPRequestService.PROGRESS") && (clipSegments != null)) {
                        int percent = bundle.getInt("BROADCAST_ACTION_PROGRESS_PERCENT_EXTRA");
                        int clipCount = clipSegments.length / 2;
                        float completed = 100.0f / clipCount * getClipIndex();
                        float progress = percent / clipCount + completed;
                        if ((getPlayerController() != null) && (getPlayerController().getInfoOverlay() != null) && (getPlayerController().getInfoOverlay().getPlayerCircularProgressBar() != null)) {
                            getPlayerController().getInfoOverlay().getPlayerCircularProgressBar().setProgress(progress * 0.01f);
                        }
                    }
                }
            });
        }
    };

    /**
     * Hands composing to FlyCreateVideoActivity and finishes this activity. The mode passes
     * through unchanged: CUT from composeFromUrl, COMBINE from startCombine. The intent also
     * carries the segments, the source URL, the player source, device and scale.
     */
    private void startVideoCreation(OffscreenRenderThread.Mode mode) {

        Intent intent = new Intent(getPlaybackContext(), FlyCreateVideoActivity.class);

        ModelRenderer r = getModelRenderer();
        if(r != null) {
            {
                WayPointManager wpm = r.getWayPointManager();
                if (wpm != null && wpm.getWayPoints().size() > 1) {
                    intent.putExtra("waypointmanager", wpm);

                    // The segment is the time span from the first to the last waypoint.
                    ArrayList<WayPointManager.WayPoint> wayPoints = r.getWayPointManager().getWayPoints();
                    // With two or more waypoints, the segment list becomes a single span from the
                    // first to the last waypoint, replacing the heart segments.
                    clipSegments = new float[2];
                    clipSegments[0] = wayPoints.get(0).getTime();
                    clipSegments[1] = wayPoints.get(wayPoints.size() - 1).getTime();
                }
                PlaybackPositionManager ppm = r.getPlaybackPositionManager();
                if (ppm != null && ppm.hasSegments()) {
                    intent.putExtra("playbackpositionmanager", ppm);
                }
            }
        }

        intent.putExtra("mode", mode);
        intent.putExtra("videoUrl", composeUrl);
        intent.putExtra("segments", clipSegments);

        // Pass the video source so the player will have it afterwards
        intent.putExtra("PLAYER_SOURCE_EXTRA", playerSource);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("video_scale", videoScale);

        intent.putExtra("original_video_src", getVideoSrc());

        // finish follows startActivity, so this player does not stay in the back stack behind the
        // composer.
        startActivity(intent);
        finish();

    }

    /**
     * Called on the done receiver's worker thread once every clip is downloaded. A failing pause
     * is ignored, so the COMBINE hand-off still happens.
     */
    private void startCombine() {

        if((getPlayerController() != null) && (getPlayerController().getPlayer() != null)) {
            try {
                getPlayerController().getPlayer().pause();
            } catch (Exception e) {
                // Do nothing.
            }
        }
        startVideoCreation(OffscreenRenderThread.Mode.COMBINE);
    }


    /**
     * Starts composing the video at the given URL: cuts it locally, or downloads the
     * clips from the camera first when the video is on the camera.
     */
    private void composeFromUrl(String url) {

        Log.i(TAG3, "compose() url:" + url);
        // Everything below needs the player controller; without one, nothing is composed.
        if(getPlayerController() != null) {

            if(getPlayerController().getControllerView() != null) {
                getPlayerController().getControllerView().hide();
            }
            if(getPlayerController().getPlaybackControls() != null) {
                getPlayerController().getPlaybackControls().hide();
            }
            if(getPlayerController().getInfoOverlay() != null) {
                getPlayerController().getInfoOverlay().showState("SHOW_EDIT_PROGRESS");
            }

            composeUrl = url;
            if(getPlayerController().getControllerView() != null) {
                // The heart segments become the clip list. startVideoCreation may still replace
                // them with the waypoint span.
                clipSegments = getPlayerController().getControllerView().getHeartSegmentArray();
            }

            if(getPlayerController().getPlayer() != null) {
                try {
                    getPlayerController().getPlayer().pause();
                } catch (Exception e) {
                    // Do nothing.
                }
            }

            // Only videos on the camera need the clip downloads first. Every other source goes
            // straight to the composer in CUT mode.
            if (!playerSource.equals(FlyMediaPlayerSource.Fly)) {
                startVideoCreation(OffscreenRenderThread.Mode.CUT);
            } else {
                extractFlyClips();
            }

            // Both progress bars are reset after the composer or the first download has been
            // started.
            resetComposeProgress();
        }
    }

    /**
     * Prepares the clips folder and starts the download chain at clip 0; clipExtractDoneReceiver
     * continues it from there. The source check repeats the caller's, so a call for any other
     * source does nothing.
     */
    private void extractFlyClips() {

        if (playerSource.equals(FlyMediaPlayerSource.Fly)) {
            clipsFolder = ensureClipsFolder(clipsFolder);

            setClipIndex(0);             // Start with first clip download
            // Every file in the folder is deleted before the first download, so only the clips of
            // this compose remain there.
            clearClipsFolder();          // Delete old clip files

            Log.i(TAG3, "Initiate clip extract " + (getClipIndex() + 1) + " of " + clipSegments.length / 2);

            if((getPlayerController() != null) && (getPlayerController().getPlayer() != null)) {
                Log.i(TAG3, "pause player");
                getPlayerController().getPlayer().pause();
            }

            requestClipDownload(getClipIndex());
        }
    }

    /**
     * Pauses playback and the soundtrack and shows a progress dialog while the thumbnail is generated.
     */
    @Override
    public void onSelectThumbnail() {

        // Pausing also hands the renderer the handler, so the capture result reaches
        // onBitmapCaptured, which dismisses the dialog shown below.
        pausePlayback();
        if(soundtrackHolder != null && soundtrackHolder.player != null) {
            if (soundtrackHolder.player.isPlaying()) {
                soundtrackHolder.player.stop();
            }
        }
        // A fresh dialog replaces the one from hideLoadingOverlay. It cannot be cancelled and is
        // dismissed in onBitmapCaptured.
        composeProgressDialog = new ProgressDialog(getPlaybackContext());
        composeProgressDialog.setMessage(getString(R.string.generating_thumbnail));
        composeProgressDialog.setCancelable(false);
        composeProgressDialog.setCanceledOnTouchOutside(false);
        composeProgressDialog.show();
    }

    /**
     * With watch-me active, the thumbnail is taken from the middle of the video at once. Otherwise
     * the ready image is shown, its click runs previewClickListener, and the controls switch to
     * thumbnail selection.
     */
    @Override
    public void onClipPreviewSave(ImageView mediaReadyImageView) {
                    ModelRenderer r = getModelRenderer();
                    if((r != null) && (r.isWatchMeActive())) {
                        generateWatchMeThumbnail();
                    } else {
                        mediaReadyImageView.setVisibility(View.VISIBLE);
                        mediaReadyImageView.setOnClickListener(previewClickListener);
                        resetControllers();
                    }
    }

    @Override
    public void onImageSave() {
        if(getPlayerController() != null) {
            getPlayerController().pendingCapturePosition = 0;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Prepare the shutter sound and register the compose progress and clip extract receivers.
        mediaActionSound = new MediaActionSound();
        // The shutter sound is loaded ahead of time so playFlashAnimation can play it without
        // delay. onStop releases it, and each start loads it again.
        mediaActionSound.load(MediaActionSound.SHUTTER_CLICK);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eyesee360.fly360.FlyMediaPlayerActivity.FlyMediaPlayerActivity.COMPOSE_REQUESTED");
        filter.addAction("com.eyesee360.fly360.services.FlyHTTPRequestService.PROGRESS");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(progressReceiver, filter);
        // onStop unregisters both receivers, so clip download results and progress only arrive
        // while the activity is started.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(clipExtractDoneReceiver, new IntentFilter("BROADCAST_MEDIA_EXTRACT_DONE"));
    }

    /**
     * Each resume binds the process to an unknown WiFi and fetches the soundtrack list. Passing
     * true means no progress dialog is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindWifiNetwork();

        fetchSoundtracks(true);

    }


    /**
     * The map view's pause call is forwarded, and any throwable it raises, Errors included, is
     * ignored.
     */
    @Override
    public void onPause() {

        Log.i(TAG3, "onPause");

        super.onPause();

        MapView mapView = getMapView();
        if(mapView != null) {
            try {
                mapView.onPause();
            } catch(Exception | Error e) {
                // Do nothing
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG3, "onStop");

        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
        }

        if(clipExtractDoneReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(clipExtractDoneReceiver);
        }
        // Releases the shutter sound that onStart loaded.
        mediaActionSound.release();
    }

    /**
     * Tears down in this order: the map view, the bitmap and tap listeners, the renderer, the
     * soundtrack player, the soundtrack receivers registered in onCreate, and both live sessions.
     * The base class runs last.
     */
    @Override
    public void onDestroy() {

        Log.i(TAG3, "onDestroy");

        MapView mapView = getMapView();
        if(mapView != null) {
            try {
                mapView.onDestroy();
            } catch(Exception | Error e) {
                // Do nothing
            }
        }

        if(getGlSurface() != null) {
            if(getGlSurface().getSourceRenderer() != null) {
                getGlSurface().getSourceRenderer().removeBitmapListener(this);
            }
            if(getGlSurface().getPanoInternals() != null) {
                getGlSurface().getPanoInternals().removeTapListener(this);
            }
        }

        // Registered in onStart.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);

        if((getGlSurface() != null) && (getGlSurface().getSourceRenderer() != null) && (getGlSurface().getSourceRenderer().getActiveRenderer() != null)) {
            getGlSurface().getSourceRenderer().getActiveRenderer().release();
        }

        releaseSoundtrack();

        if(soundtrackListReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(soundtrackListReceiver);
        }

        if(soundtrackDetailsReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(soundtrackDetailsReceiver);
        }
        if(soundtrackListFailedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(soundtrackListFailedReceiver);
        }
        if(soundtrackDetailsFailedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(soundtrackDetailsFailedReceiver);
        }

        if(liveStreamingSession != null) {
            liveStreamingSession.release();
        }

        if(facebookLiveSession != null) {
            facebookLiveSession.release();
        }

        super.onDestroy();
    }

    /**
     * Constants used in onActivityResult().
     */
    private static final int REQUEST_ACCOUNT_PICKER = 2;
    /**
     * Matched in onActivityResult. An account picker result saves the account and retries
     * streaming, and a refused authorization reopens the picker.
     */
    private static final int REQUEST_AUTHORIZATION = 3;

    /**
     * Deletes the entries directly inside clipsFolder. listFiles gives null for a folder that does
     * not exist, and then nothing happens. As with File.delete, directories are removed only when
     * empty, and failed deletes are not reported.
     */
    private void clearClipsFolder() {
        Log.i(TAG3, "Clear all files in clips folder");
        File myDir =new File(clipsFolder);
        File[] files = myDir.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                f.delete();
            }
        }
    }

    /**
     * Shows the edit button with a fade in once a heart edit longer than one second exists.
     */
    @Override
    public void updateDoneButton(Button button) {
        // initEditButton runs first so that the state and extras are current. In Preview the
        // button is already visible, so no animation plays.
        float heartEditDuration = getPlayerController().getControllerView().getHeartEditDuration();
        initEditButton(button);
        // A heart edit of 0.8 leaves the button hidden; one of 1.5 fades it in and enables it.
        if ((editButton.getVisibility() != View.VISIBLE) && (heartEditDuration > 1.0f)) {
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fly_fade_in);
            editButton.setVisibility(View.VISIBLE);
            editButton.startAnimation(fadeIn);
            editButton.setEnabled(true);
        }
    }

    @Override
    public void onCardboardModeChanged(boolean mode) {
    }

    /**
     * Flashes fadeView white. Alpha rises to 0.9 over 150 ms, then after a 150 ms offset falls
     * back to 0 over 250 ms, so the flash lasts 400 ms. The shutter click plays at the start. At
     * the end the view is hidden, the capture button is reset and still capture is disabled.
     */
    private void playFlashAnimation() {

        fadeInAnimation.setFillAfter(true);
        Animation fi = new AlphaAnimation(0.0f, 0.90f);
        fi.setInterpolator(new DecelerateInterpolator());
        fi.setDuration(150);
        fi.setFillAfter(true);

        Animation fo = new AlphaAnimation(0.90f, 0.0f);
        fo.setInterpolator(new AccelerateInterpolator());
        fo.setStartOffset(150);
        fo.setDuration(250);
        fo.setFillAfter(true);

        fadeView.setVisibility(View.VISIBLE);
        fadeView.setAlpha(1.0f);

        // false lets each animation keep its own interpolator instead of sharing one.
        AnimationSet flashSet = new AnimationSet(false);

        flashSet.addAnimation(fi);
        flashSet.addAnimation(fo);
        flashSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeView.setVisibility(View.GONE);
                resetRevolverButton();
                getPlayerController().getControllerView().setStillCaptureEnabled(false);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeView.startAnimation(flashSet);

    }


    /**
     * Saves the captured bitmap. In still capture mode it is stored as a picture (and shared
     * if requested); otherwise it becomes the thumbnail of the edited clip, which is then
     * handed to FlyEditClipSaveActivity.
     */
    @Override
    public void onBitmapCaptured(final Bitmap bmp) {

        final FlyMediaPlayerActivity ctx = this;

        // Encoding and writing the PNG run on a new thread; view changes are posted back with
        // runOnUiThread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                boolean isShareRequested = false;

                // Used by both branches. The still picture gets a unique path built from this
                // name, and the thumbnail file is named after it.
                String nameWithoutExt = LibraryCommonUtils.removeExtension(LibraryCommonUtils.getFileName(PlaybackActivity.getVideoPath()));

                // A non-null still capture mode selects the still picture branch; otherwise the
                // bitmap becomes the clip thumbnail.
                if ((getPlayerController() != null) && (getPlayerController().getStillCaptureOverlay() != null) && (getPlayerController().getStillCaptureOverlay().getStillCaptureMode() != null)) {

                        if ((getPlayerController().getControllerView() != null) && (getPlayerController().getControllerView() != null) && (getPlayerController().getControllerView().getPlayer() != null) && (getPlayerController().getControllerView().getPlayer().isPlaying())) {
                            getPlayerController().getControllerView().pause();
                        }
                        final String storagePath = LibraryCommonUtils.createUniqueStoragePath(nameWithoutExt, "png");
                        // writeBitmap reports success by checking that the file exists, because
                        // saveBitmap deletes the file on any failure.
                        if((storagePath != null) && writeBitmap(bmp, storagePath, Bitmap.CompressFormat.PNG)) {
                            // Scanning registers the new picture with the media store so galleries
                            // can list it.
                            MediaScannerConnection.scanFile(FlyMediaPlayerActivity.this, new String[]{storagePath}, null, null);
                            if ((getPlayerController() != null) && (getPlayerController().getStillCaptureOverlay() != null)) {
                                isShareRequested = getPlayerController().getStillCaptureOverlay().isStillCaptureShare();
                                if (isShareRequested) {
                                    // The share flag is cleared first, so a later capture is not
                                    // shared as well.
                                    getPlayerController().getStillCaptureOverlay().setStillCaptureShare(false);
                                    final String pngFile = LibraryCommonUtils.getFileName(storagePath);
                                    ((Activity) getPlaybackContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The controller's progress dialog is cancelled before
                                            // the share is started.
                                            ProgressDialog progressDialog = getPlayerController().getControllerView().getProgressDialog();

                                            progressDialog.cancel();
                                            String message = null;
                                            FlyShareUtils.share(getPlaybackContext(), pngFile, storagePath, getPlaybackContext(), message);
                                        }
                                    });
                                }
                            }
                        } else if ((storagePath != null) && (getPlayerController() != null) && (getPlayerController().getStillCaptureOverlay() != null) && getPlayerController().getStillCaptureOverlay().isStillCaptureShare()) {
                            // Writing failed, so the share request is dropped and its
                            // progress dialog closed.
                            getPlayerController().getStillCaptureOverlay().setStillCaptureShare(false);
                            ((Activity) getPlaybackContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getPlayerController().getControllerView().getProgressDialog().cancel();
                                }
                            });
                        }
                } else {
                    // The path is the chosen directory plus the video name and the PNG extension.
                    // A second capture of the same video therefore overwrites the first thumbnail.
                    String storagePath = playerSource == FlyMediaPlayerSource.Mobile ? ThumbnailManager.getThumbnailDirPath(ctx) : ThumbnailManager.getThumbnailRootDir(ctx);
                    final String pngPath = storagePath + File.separator + nameWithoutExt + "." + ThumbnailManager.PNG_EXTENSION;
                    saveBitmap(bmp, pngPath, Bitmap.CompressFormat.PNG);
                    FlyMediaPlayerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((getPlayerController() != null) && (getPlayerController().getControllerView() != null)) {
                                getPlayerController().getControllerView().hide();
                            }
                        }
                    });


                    String soundTrackUuid = null;
                    String soundTrackName = null;
                    // The soundtrack extras are set only when a soundtrack is selected and its
                    // song is known; otherwise both stay null.
                    if ((soundtrackName != null) && (soundtrackHolder != null)) {
                        if ((!soundtrackName.isEmpty()) && (soundtrackHolder.soundtrack != null)) {
                            soundTrackUuid = soundtrackHolder.soundtrack.getUuid();
                            soundTrackName = LibraryCommonUtils.removeExtension(soundtrackHolder.soundtrack.getName());
                        }
                    }

                    // The filter stays NONE when no active renderer exists.
                    String filter = GPUFilters.FilterType.NONE.name();
                    if((getGlSurface() != null) && (getGlSurface().getSourceRenderer() != null) && (getGlSurface().getSourceRenderer().getActiveRenderer() != null)) {
                        filter = getGlSurface().getSourceRenderer().getActiveRenderer().getFilterType().name();
                    }

                    if (composeProgressDialog != null) {
                        composeProgressDialog.dismiss();
                        composeProgressDialog = null;
                    }

                    // The URL extras of this Preview are passed on unchanged, together with the
                    // written thumbnail and the chosen soundtrack, filter and volume mix.
                    String video_url = getIntent().getExtras().getString("video_url");
                    String originial_video_url = getIntent().getExtras().getString("originial_video_url");
                    Log.d(TAG3, "video paths: " + originial_video_url + " " + video_url);

                    Intent intent = new Intent(getPlaybackContext(), FlyEditClipSaveActivity.class);

                    intent.putExtra("video_name", "Title");
                    intent.putExtra("video_desc", "Description");

                    intent.putExtra("video_soundtrack_uuid", soundTrackUuid);                    // Null if no soundtrack is selected.
                    intent.putExtra("video_soundtrack_name", soundTrackName);                    // Null if no soundtrack is selected.
                    intent.putExtra("video_input_path", video_url);
                    intent.putExtra("thumb_path", pngPath);
                    // The mix travels as a boolean, with FULL as true, and hideLoadingOverlay
                    // reads it back the same way.
                    intent.putExtra("video_volume_mix", volumeMix == LibraryCommonUtils.VolumeMix.FULL);

                    intent.putExtra("video_old_path", oldVideoUrl);
                    intent.putExtra("video_filter_name", filter);

                    intent.putExtra("video_url", video_url);
                    intent.putExtra("full_res_video_url", video_url);

                    intent.putExtra("originial_video_url", originial_video_url);

                    // Pass the video source so the player will have it afterwards
                    intent.putExtra("PLAYER_SOURCE_EXTRA", playerSource);
                    intent.putExtra("device_id", deviceId);
                    intent.putExtra("video_scale", videoScale);

                    intent.putExtra("original_video_src", PlaybackActivity.getVideoSrc());

                    ModelRenderer r = getModelRenderer();
                    if(r != null) {
                        WayPointManager wpm = r.getWayPointManager();
                        // A single waypoint is enough here, while startVideoCreation needs at
                        // least two.
                        if((wpm != null) && (wpm.getWayPoints().size() > 0)) {
                            intent.putExtra("waypointmanager", r.getWayPointManager());
                        }
                        PlaybackPositionManager ppm = r.getPlaybackPositionManager();
                        if((ppm != null) && (ppm.hasSegments())) {
                            intent.putExtra("playbackpositionmanager", ppm);
                        }
                        ArrayList<PlaybackTimeEntry> speedSegments = r.getTimeEntries();
                        if(speedSegments != null) {
                            intent.putParcelableArrayListExtra("speedsegments", speedSegments);
                        }
                    } else {
                        Log.e(TAG3, "No ModelRenderer!?");
                    }

                    // edit_mode is watch_me when the renderer is in watch-me mode, and
                    // clip_capture otherwise, including when no renderer exists.
                    intent.putExtra("edit_mode", ((getGlSurface() != null && (getGlSurface().getSourceRenderer() != null) && (getGlSurface().getSourceRenderer().getActiveRenderer() != null)) ? getGlSurface().getSourceRenderer().getActiveRenderer().isWatchMeMode() : false) ? "watch_me" : "clip_capture");

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                    finish();
                }
            }
        }, "onThumbnailReady");

        t.start();
    }

    /**
     * Writes the bitmap at quality 100 and recycles it on success, so the caller must not use bmp
     * afterwards. Any failure, including a false result from compress, is printed and the file is
     * deleted. The finally block closes the stream only when the normal close was not reached.
     */
    private void saveBitmap(Bitmap bmp, String fileName, Bitmap.CompressFormat format) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(fileName));
            if (!bmp.compress(format, 100, out)) {
                throw new IOException("Bitmap compression failed");
            }
            bmp.recycle();
            out.close();
            out = null;
        } catch (Exception e) {
            // Failures are printed and the incomplete file is removed, so no file remains at the path.
            e.printStackTrace();
            new File(fileName).delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns true when the file exists after saving, which after a failed save it does not.
     */
    private boolean writeBitmap(Bitmap bmp, String fileName, Bitmap.CompressFormat format) {
        saveBitmap(bmp, fileName, format);
        return new File(fileName).exists();
    }

    /**
     * Returns the still capture toggle, its progress bar and the effects view to their idle look.
     * The work is posted to the UI thread, so it can be called from any thread.
     */
    private void resetRevolverButton() {

        FlyMediaPlayerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if((getPlayerController() != null) && (getPlayerController().getControllerView() != null)) {
                    PlayerControllerView v = getPlayerController().getControllerView();
                    if(v.getRevolverToggleImageView() != null) {
                        v.getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_still_capture_grey);
                    }
                    if(v.getRevolverProgressBar() != null) {
                        v.getRevolverProgressBar().setProgress(0);
                    }
                    if(v.getPlayerControllerEffectsView() != null) {
                        v.getPlayerControllerEffectsView().setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Prepares the thumbnail from the middle of the video. The player pauses and seeks to half its
     * duration, the soundtrack stops, and a dialog that cannot be cancelled waits until
     * onBitmapCaptured dismisses it.
     */
    public void generateWatchMeThumbnail() {
        Log.i(TAG3, "thumbdebug: onWatchMePreviewDirectSave");

        pauseAndSeekHalf();
        if(soundtrackHolder != null && soundtrackHolder.player != null) {
            if (soundtrackHolder.player.isPlaying()) {
                soundtrackHolder.player.stop();
            }
        }
        composeProgressDialog = new ProgressDialog(getPlaybackContext());
        composeProgressDialog.setMessage(getString(R.string.generating_thumbnail));
        composeProgressDialog.setCancelable(false);
        composeProgressDialog.setCanceledOnTouchOutside(false);
        composeProgressDialog.show();
    }

    /**
     * Asks whether to use the default thumbnail. Yes pauses at the middle of the video and shows
     * the waiting dialog, as generateWatchMeThumbnail does; the soundtrack was already stopped
     * before the question. No only closes the dialog.
     */
    @Override
    public void onClipPreviewRequested() {
        Log.i(TAG3, "thumbdebug:onPreviewDirectSave");

        if(soundtrackHolder != null && soundtrackHolder.player != null) {
            if (soundtrackHolder.player.isPlaying()) {
                soundtrackHolder.player.stop();
            }
        }
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.CustomFontTheme);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw, R.style.Theme_360fly_AlertDialogStyle);
        alertDialogBuilder.setTitle(R.string.default_thumbnail);
        alertDialogBuilder
                .setMessage(R.string.default_thumbnail_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.default_thumbnail_yes,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        pauseAndSeekHalf();
                        composeProgressDialog = new ProgressDialog(getPlaybackContext());
                        composeProgressDialog.setMessage(getString(R.string.generating_thumbnail));
                        composeProgressDialog.setCancelable(false);
                        composeProgressDialog.setCanceledOnTouchOutside(false);
                        composeProgressDialog.show();
                    }
                })
                .setNegativeButton(R.string.default_thumbnail_cancel,null);

        AlertDialog dialog = alertDialogBuilder.create();
        if(dialog.getWindow() != null) {
            // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        dialog.show();
    }

    /**
     * Requests the download of one clip of the video from the camera. A broadcast is sent when it is done.
     *
     * @param whichClip Index of the clip segment to download.
     */
    private void requestClipDownload(int whichClip) {

        // The file name is the part of composeUrl after the last slash; a URL without any slash is
        // used whole.
        String filename = composeUrl.substring(composeUrl.lastIndexOf('/') + 1).trim();

        clipDownloadTask = new VideoExtractRequest(getApplicationContext());

        clipDownloadTask.setBroadcastProgress(true);
        HashMap requestSettings = new HashMap();
        String hostName = null;
        // The host comes from the cached device for deviceId; without one, the default camera host
        // is used.
        FlyDevice device = FlyApplication.getCache(this).getDevice(deviceId);
        if (device != null && device.getConnection() != null) {
            hostName = device.getConnection().getHost();
        }
        if(hostName == null) hostName = FlyConnectionUtils.getCameraHost();
        requestSettings.put("HTTP_REQUEST_PATH_KEY", hostName + "/360fly/video/clip/" + filename);

        requestSettings.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
        requestSettings.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", deviceId);
        requestSettings.put("HTTP_REQUEST_TIME_OUT_KEY", 30000);

        // Each clip gets its own file in the clips folder. For video.mp4 and clip 2 the name is
        // video_2.mp4.
        String tempPartialFilename = LibraryCommonUtils.removeExtension(filename) + "_" + whichClip + ".mp4";

        requestSettings.put("HTTP_REQUEST_OUTPUT_FILENAME_KEY", tempPartialFilename);
        requestSettings.put("HTTP_REQUEST_OUTPUT_PATH_KEY", clipsFolder);


        ArrayList<FlyParcelableNameValuePair> nameValuePairs = new ArrayList<>();

        // Times are converted with videoScale. With a scale of 30, a segment from 2.5 to 7.0 gives
        // start 75 and end 210, sent as start 75, duration 135 and timescale 30.
        int start = toScaledFrame(clipSegments[whichClip * 2]);

        // A clip must not start at 0
        if(start == 0) {
            // A start that truncates to 0 becomes 1, which also shortens the duration by one.
            start = 1;
        }
        int end = toScaledFrame(clipSegments[whichClip * 2 + 1]);
        nameValuePairs.add(new FlyParcelableNameValuePair("start", String.valueOf(start)));
        nameValuePairs.add(new FlyParcelableNameValuePair("duration", String.valueOf(end - start)));
        nameValuePairs.add(new FlyParcelableNameValuePair("timescale", String.valueOf(videoScale)));

        requestSettings.put("HTTP_REQUEST_PARAMETERS_KEY", nameValuePairs);

        // If the request cannot be started, the error is printed and the method returns without a
        // retry.
        try {
            clipDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestSettings);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The cast truncates toward zero, so 1.99 at a scale of 1 gives 1.
     */
    private int toScaledFrame(float f) {
        return (int) (f * videoScale);
    }

    /**
     * Creates the clips folder if the given folder is empty.
     *
     * @param folder
     * @return the folder path
     */
    private String ensureClipsFolder(String folder) {
        // Returns the given folder unchanged unless it is empty. In that case it builds a Clips
        // subfolder under the public Movies directory, creates it if needed, and returns its path
        // with a trailing separator. A failed create is only logged, and the path is returned
        // either way.
        if(folder.isEmpty()) {
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "360fly/Clips");
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d(TAG3, "failed to create directory");
                }
                mediaStorageDir.mkdirs();
            }
            folder = mediaStorageDir.getPath() + File.separator;
        }
        return folder;
    }

    /**
     * Starts a new player in preview state for the composed video.
     */
    @Override
    public void onForwardPressed() {

        Log.i(TAG3, "Composer Success, calling MediaPlayerActivity");

        // The renderer is released before the new player starts.
        if(getModelRenderer() != null) {
            getGlSurface().getSourceRenderer().getActiveRenderer().release();
        }

        Intent intent = new Intent(getApplicationContext(), FlyMediaPlayerActivity.class);

        // Pass in the properties for the new video
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("full_res_video_url", fullResVideoUrl);
        intent.putExtra("originial_video_url", originalVideoUrl);
        intent.putExtra("state_extra", FlyMediaPlayerState.Preview);

        // Pass the video source so the player will have it afterwards
        intent.putExtra("PLAYER_SOURCE_EXTRA", playerSource);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("video_scale", videoScale);

        // The new player gets a fixed preview marker as its video source. The source of the video
        // being edited travels as original_video_src, which onBackPressed later passes back as
        // video_src.
        intent.putExtra("video_src", "VIDEO_SRC_CLIP_CAPTURE_PREVIEW");
        intent.putExtra("original_video_src", getVideoSrc());

        startActivity(intent);
        finish();
    }
    /**
     * Handles onClipPreviewCancelled. Resets UI and enables edit button.
     */
    @Override
    public void onClipPreviewCancelled() {

        // Stops any offscreen render and cancels a clip download in flight. Clearing the task
        // means a done broadcast that still arrives ends the chain. The effects, overlay, progress
        // and controller are then restored, and resetRevolver leaves edit mode.
        OffscreenRenderThread.stopThread(offscreenRenderThread);
        offscreenRenderThread = null;

        // Also cancel downloading of clip files
        if(null != clipDownloadTask) {
            clipDownloadTask.cancel(true);
            clipDownloadTask = null;

            Log.d(TAG3, "Cancelled downloading of clips!");
        }

        if(getPlayerController() != null) {
            if(getPlayerController().getSecondaryControls() != null) {
                getPlayerController().getSecondaryControls().resetEffects();
            }
            if(getPlayerController().getInfoOverlay() != null) {
                getPlayerController().getInfoOverlay().hideOverlay();
            }
            if(getPlayerController().getPlaybackControls() != null) {
                getPlayerController().getPlaybackControls().updateProgress();
            }
            if(getPlayerController().getControllerView() != null) {
                getPlayerController().getControllerView().showController(0);
            }
        }
        resetRevolver();
    }

    /**
     * Clears the circular and revolver progress bars and leaves edit mode, checking each view for
     * null along the way.
     */
    public void resetRevolver() {

        if(getPlayerController() != null) {
            if(getPlayerController().getInfoOverlay() != null) {
                if(getPlayerController().getInfoOverlay().getPlayerCircularProgressBar() != null) {
                    getPlayerController().getInfoOverlay().getPlayerCircularProgressBar().setProgress(0.0f);
                }
            }
            if(getPlayerController().getControllerView() != null) {
                if (getPlayerController().getControllerView().getRevolverProgressBar() != null) {
                    getPlayerController().getControllerView().getRevolverProgressBar().setProgress(0.0f);
                }
                getPlayerController().getControllerView().exitEditMode();
            }
        }
    }

    /**
     * Clears both progress bars and resets the controller view state. The controller, its info
     * overlay and the controller view must all exist.
     */
    public void resetComposeProgress() {
        getPlayerController().getInfoOverlay().getPlayerCircularProgressBar().setProgress(0.0f);
        getPlayerController().getControllerView().getRevolverProgressBar().setProgress(0.0f);
        getPlayerController().getControllerView().resetState();
    }

    /**
     * Shows the controller, refreshes the playback progress and switches the controller view to
     * thumbnail selection. The controller and its views must exist.
     */
    private void resetControllers() {
        getPlayerController().setControllerVisible(true);
        getPlayerController().getPlaybackControls().updateProgress();
        getPlayerController().getControllerView().showThumbSelect();
    }

    /**
     * Cancelling a capture behaves like back: in Preview it returns to the Normal player.
     */
    @Override
    public void onClipCaptureCancelled() {
        onBackPressed();
    }

    /**
     * Prepares the filter strip. Outside still capture, and with a pano reference, the filters are
     * listed from the renderer directly. Otherwise the thumbnails are cleared and rebuilt in the
     * background, and handleMessage fills the effects view when they are done. Outside still
     * capture, a paused video and its soundtrack are resumed.
     */
    @Override
    public void onFiltersShown() {

        if((getGlSurface() != null) && (getGlSurface().getSourceRenderer() != null) && (getGlSurface().getSourceRenderer().getActiveRenderer() != null)) {
            ModelRenderer r = getGlSurface().getSourceRenderer().getActiveRenderer();

            if ((r.getPanoInternalsRef() != null) && ((getPlayerController() == null) || (getPlayerController().getStillCaptureOverlay() == null) || (getPlayerController().getStillCaptureOverlay().getStillCaptureMode() == null)))
            {
                if ((getPlayerController() != null) && (getPlayerController().getSecondaryControls() != null)) {
                    getPlayerController().getSecondaryControls().populateFilters(r);
                    getPlayerController().getSecondaryControls().setSelectionFrameToFilterImage(0);
                }
            } else {
                // Regenerate the filter thumbnails
                r.setFilterThumbnails((Bitmap[])null);
                if((getPlayerController().getControllerView() != null) && (getPlayerController().getControllerView().getPlayerControllerEffectsView() != null)) {
                // The result arrives in handleMessage as a success or failure message, and a
                // success fills the effects view.
                r.generateFilterThumbnails(getPlayerController().getControllerView().getPlayerControllerEffectsView().getGPUFilterList(), true, handler);}
                if(getPlayerController().getInfoOverlay() != null) {
                    getPlayerController().getInfoOverlay().showState("SHOW_PREPARE_FILTERS");
                }
            }

            if(((getPlayerController() == null) || (getPlayerController().getStillCaptureOverlay() == null) || (getPlayerController().getStillCaptureOverlay().getStillCaptureMode() == null))
                    && (getPlayerController() != null) && (getPlayerController().getPlayer() != null) && !getPlayerController().getPlayer().isPlaying())
            {
                getPlayerController().getPlayer().start();
                if ((soundtrackName != null) && (!soundtrackName.isEmpty())) {
                    Log.d(TAG3, "Starting soundtrack: " + soundtrackName);
                    if(soundtrackHolder != null && soundtrackHolder.player != null) {
                        soundtrackHolder.player.start();
                    }
                }
            }
        }
    }

    /**
     * Reads the player source first, because whether playback is enabled depends on it. Then it
     * sets up the handler, the state, the soundtrack receivers, the map view, the stream dialog
     * and the Facebook login.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();

        FlyDevice current = FlyApplication.getCache(this).getHomeDevice();

        // Without a home device the camera does not count as a non-C model, so playback stays
        // enabled. Only a Fly video on a non-C model disables it.
        boolean isNexusCamera = false;
        if (current != null) {
            isNexusCamera = current.isNonCModel();
        }

        if (b.containsKey("PLAYER_SOURCE_EXTRA")) {
            playerSource = (FlyMediaPlayerSource) b.getSerializable("PLAYER_SOURCE_EXTRA");
        } else {
            Log.d(TAG3, "Setting default player source:" + FlyMediaPlayerSource.Mobile);
            playerSource = FlyMediaPlayerSource.Mobile;
        }

        // Playback is disabled for videos played from a non-C model camera
        setPlaybackEnabled(!isNexusCamera || !FlyMediaPlayerSource.Fly.equals(playerSource));

        handler = new Handler(this);

        motionSegments = new ArrayList<>();
        // A state extra overrides the Normal default; initEditButton reads it again later.
        if(getIntent().getExtras().getSerializable("state_extra") != null) {
            state = (FlyMediaPlayerState) getIntent().getExtras().getSerializable("state_extra");
        }

        // These four receivers stay registered until onDestroy, so soundtrack results also arrive
        // while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(soundtrackListReceiver, new IntentFilter("SONG_LIST_SUCCESS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(soundtrackDetailsReceiver, new IntentFilter("SONG_DETAILS_SUCCESS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(soundtrackListFailedReceiver, new IntentFilter("SONG_LIST_FAILED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(soundtrackDetailsFailedReceiver, new IntentFilter("SONG_DETAILS_FAILED"));

        MapView mapView = getMapView();
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }

        streamProgressDialog = new ProgressDialog(this);
        streamProgressDialog.setCanceledOnTouchOutside(false);

        // The SDK is initialized before the callback manager is created; onReset and
        // onActivityResult use that manager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        facebookCallbackManager = CallbackManager.Factory.create();

    }
    /**
     * arg2 carries a percent: 45 sets the bar to 0.45. The update is posted to the UI thread.
     */
    private void updateComposeProgress(Message msg) {

        final int progress = msg.arg2;

        if((getPlayerController() != null) && (getPlayerController().getInfoOverlay() != null)) {
            if(getPlayerController().getInfoOverlay().getPlayerCircularProgressBar() != null) {

                FlyMediaPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getPlayerController().getInfoOverlay().getPlayerCircularProgressBar().setProgress(progress * 0.01f);
                    }
                });
            }
        }

    }

    /**
     * Dispatches messages by their what code and always returns false, so the Handler's own
     * handleMessage runs afterwards as well.
     */
    @Override
    public boolean handleMessage(Message msg) {

    // Compose progress
    if(msg.what == 10100) {
        // Only progress tagged with the hash of the CUT mode moves the bar.
        if(msg.arg1 == OffscreenRenderThread.Mode.CUT.hashCode()) {
            updateComposeProgress(msg);
        }
    }

    // Still capture completed
    if(msg.what == -45235) {
        // The captured frame is read from the renderer's preview bitmap and handled like any
        // captured bitmap.
        if((getGlSurface() != null) && (getGlSurface().getSourceRenderer() != null) && (getGlSurface().getSourceRenderer().getActiveRenderer() != null)) {
            onBitmapCaptured(getGlSurface().getSourceRenderer().getActiveRenderer().getPreviewBitmap());
        }
    }

    if(msg.what == 10004) {
        Log.d(TAG3, "Filter thumbnails creation success.");
        if((getPlayerController() != null) && (getPlayerController().getControllerView() != null) && (getPlayerController().getControllerView().getPlayerControllerEffectsView() != null)) {
            getPlayerController().getControllerView().getPlayerControllerEffectsView().populateFilters(getGlSurface().getSourceRenderer().getActiveRenderer());
            getPlayerController().getControllerView().getPlayerControllerEffectsView().setSelectionFrameToFilterImage(0);
            getPlayerController().getInfoOverlay().hideOverlay();
            // offscreenRenderThread is cleared on both success and failure of thumbnail
            // generation.
            offscreenRenderThread = null;
        }
    } else if(msg.what == 10005) {
        Log.e(TAG3, "Filter thumbnails creation failed.");
        offscreenRenderThread = null;
    } else if(msg.what == 3) {
        // Live stream connected
        getPlayerController().getCaptureControls().getLiveStreamingButton().setBackground(ContextCompat.getDrawable(this, R.drawable.broadcast_connected));
    } else if(msg.what == 7) {
        // Live streaming started
        streamProgressDialog.dismiss();
        getPlayerController().getCaptureControls().getLiveStreamingButton().setBackground(ContextCompat.getDrawable(this, R.drawable.broadcast_live));
        getPlayerController().getCaptureControls().getLiveStreamingTextView().setVisibility(View.VISIBLE);

    } else if (msg.what == 10) {
        // Live stream connection error
        streamProgressDialog.dismiss();
        getPlayerController().getCaptureControls().getLiveStreamingButton().setBackground(ContextCompat.getDrawable(this, R.drawable.broadcast_off));
        getPlayerController().getCaptureControls().getLiveStreamingTextView().setVisibility(View.INVISIBLE);

        Bundle b = msg.getData();
        String error = b.getString("error");
        DialogUtils.showMessageDialog(this, "Youtube live streaming error", error);
    } else if(msg.what == 9) {
        // Live stream disconnected
        streamProgressDialog.dismiss();
        getPlayerController().getCaptureControls().getLiveStreamingButton().setBackground(ContextCompat.getDrawable(this, R.drawable.broadcast_off));
        getPlayerController().getCaptureControls().getLiveStreamingTextView().setVisibility(View.INVISIBLE);
    } else if (msg.what == 6) {
        // The message object is the broadcast id of the YouTube event.
        streamProgressDialog.setMessage("Setting Youtube live streaming event live");
        // The text view shows a watch link that ends with the broadcast id.
        getPlayerController().getCaptureControls().getLiveStreamingTextView().setText("http://www.youtube.com/watch?v=" + msg.obj);
    }

    if(msg.what == 563) {
        // Facebook live stream ready
        streamProgressDialog.dismiss();
        getPlayerController().getCaptureControls().getFacebookLiveStreamingButton().setBackground(ContextCompat.getDrawable(this, R.drawable.broadcast_live));
        // The Facebook button's selection is toggled here, once the stream is ready, and not when
        // the stream is requested in onReset.
        getPlayerController().getCaptureControls().getFacebookLiveStreamingButton().setSelected(!getPlayerController().getCaptureControls().getFacebookLiveStreamingButton().isSelected());
    } else if(msg.what == 566) {

    } else if(msg.what == 5610) {
        // Facebook error; the message object holds title and message.
        streamProgressDialog.dismiss();
        // The object holds the title at index 0 and the message at index 1.
        String[] s = (String[])msg.obj;
        DialogUtils.showMessageDialog(this, s[0], s[1]);
        getPlayerController().getCaptureControls().getFacebookLiveStreamingButton().setBackground(ContextCompat.getDrawable(this, R.drawable.broadcast_off));
    }
        return false;
    }

    @Override
    public void onEffectsDone() {
        // The filter is saved first so onFiltersClosed can apply it again.
        filterType = getGlSurface().getSourceRenderer().getActiveRenderer().getFilterType();

        // For an image whose navigation heading still shows Filters, only the edit preview state
        // is restored, and the method returns.
        if((getPlayerController() != null) && (getPlayerController().getControllerView() != null) && (getPlayerController().getControllerView().isImage())) {

            if(getPlayerController().getControllerView().getPlayerControllerEffectsView() != null) {
                getPlayerController().getControllerView().getPlayerControllerEffectsView().hideController();
            }
            PlayerControllerNavView nv = getPlayerController().getControllerView().getPlayerNavView();

            if((nv != null) && (nv.getEditHeading() != null) && (nv.getEditHeading().getVisibility() == View.VISIBLE) && (nv.getEditHeading().getText().equals(getResources().getString(R.string.filters)))) {
                nv.showEditPreviewState();
                return;
            }
        }

        if((getPlayerController() != null) && (getPlayerController().getStillCaptureOverlay() != null) && (getPlayerController().getStillCaptureOverlay().getStillCaptureMode() != null)) {
            if(getPlayerController().getCaptureControls() != null) {
                getPlayerController().getCaptureControls().showPreviewState();
            }
            if((getPlayerController().getControllerView() != null)&&(getPlayerController().getControllerView().getPlayerControllerEffectsView() != null)) {
                getPlayerController().getControllerView().getPlayerControllerEffectsView().hideController();
            }
        } else {
            // Keep a copy of the speed segments
            if((getPlayerController() != null) && (getPlayerController().getControllerView() != null) && (getPlayerController().getControllerView().getPlayerControllerEffectsView() != null) && (getPlayerController().getControllerView().getPlayerControllerEffectsView().getSpeedAdjustSegmentList() != null)) {
                // Deep copy, so later edits in the effects view do not change the saved segments.
                // onMotionClosed copies them on to the renderer.
                speedSegments = new ArrayList<>(getPlayerController().getControllerView().getPlayerControllerEffectsView().getSpeedAdjustSegmentList().size());
                for (PlaybackTimeEntry pte : getPlayerController().getControllerView().getPlayerControllerEffectsView().getSpeedAdjustSegmentList()) {
                    PlaybackTimeEntry ppte = new PlaybackTimeEntry(pte);
                    speedSegments.add(ppte);
                }
            }
            refreshPlayerControls();
        }
    }

    @Override
    public void onMotionShown() {
        refreshPlayerControls();
    }

    @Override
    public void onStillCaptureDone() {
        refreshPlayerControls();
    }

    /**
     * Restores the filter saved by the last onEffectsDone, so any filter tried while the strip was
     * open is dropped. It then either exits still capture or, for an image, hides the edit heading
     * and runs onEffectsDone.
     */
    @Override
    public void onFiltersClosed() {
        if((getGlSurface() != null) && (getGlSurface().getSourceRenderer() != null) && (getGlSurface().getSourceRenderer().getActiveRenderer() != null)) {
            getGlSurface().getSourceRenderer().getActiveRenderer().setFilterType(filterType);

        }

        if((getPlayerController() != null) && (getPlayerController().getStillCaptureOverlay() != null) && (getPlayerController().getStillCaptureOverlay().getStillCaptureMode() != null)) {
            getPlayerController().getStillCaptureOverlay().exitCapture();
        } else {
            if((getPlayerController() != null) && (getPlayerController().getControllerView() != null) && getPlayerController().getControllerView().isImage()) {
                if(getPlayerController().getCaptureControls() != null) {
                    getPlayerController().getCaptureControls().getEditHeading().setVisibility(View.GONE);
                }
            }
            onEffectsDone();
        }
    }

    /**
     * Refreshes the soundtrack list in the background and shows MusicManager's soundtracks at
     * once. The sound volume button is marked when the mix is FULL.
     */
    @Override
    public void onSoundtracksRequested() {
        bindWifiNetwork();

        fetchSoundtracks(true);

        if((getPlayerController() != null) && (getPlayerController().getControllerView() != null)&&(getPlayerController().getControllerView().getPlayerControllerEffectsView() != null)) {
            getPlayerController().getControllerView().getPlayerControllerEffectsView().applySoundtrack(MusicManager.getInstance(this));

            if (volumeMix == LibraryCommonUtils.VolumeMix.FULL) {
                 getPlayerController().getControllerView().getPlayerControllerEffectsView().setSoundVolumeSelected(true);
            }
            getPlayerController().getControllerView().showController(0);
        }
    }

    private void bindWifiNetwork() {
        // Bind the process to the active WiFi network unless it is a known WiFi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if ((info != null) && (info.isConnected()) && (info.getType() == ConnectivityManager.TYPE_WIFI)) {
                // The bind is skipped when the process is already bound to this network, so
                // repeated calls change nothing.
                if ((!NetworkUtils.isConnectedToKnownWifi(this)) && (activeNetwork != null) && (!activeNetwork.equals(connectivityManager.getBoundNetworkForProcess()))) {
                    connectivityManager.bindProcessToNetwork(activeNetwork);
                }
            }
        }
    }


    /**
     * Switches to song s and plays it in step with the video. The old track is rewound, a new
     * player is prepared and seeked to the video position, both start, and the volume mix is
     * applied again. A null song only rewinds the old track.
     */
    @Override
    public void onSoundtrackApplied(Song s) {

        // Pause and start at beginning.
        if(soundtrackHolder != null && soundtrackHolder.player != null) {
            soundtrackHolder.player.pause();
            soundtrackHolder.player.seekTo(0);
        }

        if(s != null) {
            // When no soundtrack was active, the video is set to full volume first; the
            // onVolumeMixChanged call at the end may lower it.
            if((soundtrackName == null) && (getPlayerController() != null)) {
                if(getPlayerController().getPlayer() != null) {
                    getPlayerController().getPlayer().setVolume(1.0f, 1.0f);
                }
            }

            // If the track file cannot be opened, soundtrackName keeps its previous value and
            // nothing starts.
            if(!prepareSoundtrack(s)) {
                Log.e(TAG3, "Soundtrack error!?");
               return;
            }

            soundtrackName = s.getUuid();

            // Sync the soundtrack with the current video position.
            syncSoundtrackPosition();

            if (!getPlayerController().getPlayer().isPlaying()) {
                getPlayerController().getPlayer().start();
            }

            Log.d(TAG3, "Starting soundtrack: " + soundtrackName);
            if(soundtrackHolder != null && soundtrackHolder.player != null) {
                soundtrackHolder.player.start();
            }

            // Reapply the volume mix for the new soundtrack.
            onVolumeMixChanged(volumeMix);


        }
    }

    /**
     * Wraps the video position into the track length. A position of 250000 ms on a 90000 ms track
     * wraps twice to 70000 ms. A zero or negative duration leaves the track where it is.
     */
    private void syncSoundtrackPosition() {

        Log.d(TAG3, "Syncing SoundTrack with Video");
        if((soundtrackHolder != null && soundtrackHolder.player != null) && (getPlayerController() != null && (getPlayerController().getPlayer() != null))) {
            int position = getPlayerController().getPlayer().getCurrentPosition();
            int trackDuration = soundtrackHolder.player.getDuration();
            if (trackDuration > 0) {

                if (position >= trackDuration) {
                    float times = position / trackDuration;
                    int loops = (int) times;
                    position -= (trackDuration * loops);
                }

                soundtrackHolder.player.seekTo(position);
            }
        }
    }

    /**
     * FULL sets the video volume to 0 and HALF sets it to 1. The mix is also given to the bottom
     * overlay and the renderer.
     */
    @Override
    public void onVolumeMixChanged(LibraryCommonUtils.VolumeMix mix) {
        Log.d(TAG3, "Setting VolumeMix:" + mix.toString());
        volumeMix = mix;
        if((getPlayerController() != null) && (getPlayerController().getPlayer() != null)) {
            if(mix == LibraryCommonUtils.VolumeMix.HALF) {
                getPlayerController().getPlayer().setVolume(1.0f, 1.0f);
            } else if(mix == LibraryCommonUtils.VolumeMix.FULL) {
                getPlayerController().getPlayer().setVolume(0.0f, 0.0f);
            }
        }
        if((getPlayerController() != null) && (getPlayerController().getBottomOverlay() != null)) {
            getPlayerController().getBottomOverlay().setCurrentVolumeMix(volumeMix);
        }
        ModelRenderer r = getModelRenderer();
        if(r != null) {
            r.setVolumeMix(mix);
        }
    }

    /**
     * Prepares s as the current soundtrack but leaves it paused. A failed prepare returns before
     * pausing.
     */
    @Override
    public void onSoundtrackPreviewEnded(Song s) {

        if(s != null) {
            soundtrackName = s.getUuid();
            if(!prepareSoundtrack(s)) {
               return;
            }
        }

        onSoundtrackPaused();
    }

    /**
     * Rewinds the old track, prepares s, and starts it through onPlay from the beginning of the
     * track, without syncing it to the video.
     */
    @Override
    public void onSoundtrackPlay(Song s) {

        // Stop the old soundtrack before the new one is prepared.
        if(soundtrackHolder != null && soundtrackHolder.player != null)  {
            soundtrackHolder.player.pause();
            soundtrackHolder.player.seekTo(0);
        }

        if(s != null) {
            soundtrackName = s.getUuid();
            if(!prepareSoundtrack(s)) {
                return;
            }
        }

        onPlay();
    }

    /**
     * Pause button of a soundtrack in the list: pauses the soundtrack that is playing.
     */
    @Override
    public void onSoundtrackPause(Song song) {
        onSoundtrackPaused();
    }

    /**
     * Save and share in still capture pause at the position to capture; the renderer captures the
     * frame it draws there and hands it to onBitmapCaptured, which stores it (and shares it when
     * share was requested).
     */
    @Override
    public void onStillCaptureSave() {
        savePlaybackPosition();
    }

    @Override
    public void onStillCaptureShare() {
        savePlaybackPosition();
    }

    /**
     * Pauses only while a soundtrack is selected; with a null or empty name the player is left
     * alone.
     */
    @Override
    public void onSoundtrackPaused() {

        if((soundtrackName != null) && (!soundtrackName.isEmpty())) {
            Log.d(TAG3, "Pausing soundtrack: " + soundtrackName);

            if(soundtrackHolder != null && soundtrackHolder.player != null) {
                soundtrackHolder.player.pause();
            }
        }
    }

    @Override
    public void onPlay() {

        if((soundtrackName != null) && (!soundtrackName.isEmpty())) {

            Log.d(TAG3, "Starting soundtrack: " + soundtrackName);
            if(soundtrackHolder != null && soundtrackHolder.player != null) {
                soundtrackHolder.player.start();
            }
        }
    }

    @Override
    public void onSoundtrackRemoved() {

        // The mix goes back to HALF first, so the video is heard at full volume again.
        onVolumeMixChanged(LibraryCommonUtils.VolumeMix.HALF);
        onSoundtrackPaused();
        soundtrackName = null;          // the player is not released
    }

    /**
     * Seeks the soundtrack to the given video position, wrapped to the soundtrack duration.
     * @param position
     */
    @Override
    public void onSeekCompleted(int position) {

        if((soundtrackName != null) && (!soundtrackName.isEmpty())) {
            Log.d(TAG3, "Syncing soundtrack position: " + soundtrackName + " to pos: " + position);
            if((soundtrackName != null) && (!soundtrackName.isEmpty()) && (soundtrackHolder != null) && (soundtrackHolder.player != null) && (soundtrackHolder.player.getDuration() > 0)) {
                // A seek to 100000 ms with a 45000 ms track lands 10000 ms into the track.
                int trackPosition = position % soundtrackHolder.player.getDuration();
                soundtrackHolder.player.seekTo(trackPosition);
            }
        }
    }

    /**
     * Stops and releases the player and drops the holder, so later soundtrack calls find it null
     * and skip their work.
     */
    private void releaseSoundtrack() {
        Log.d(TAG3, "Destroying SoundTracks");
        if(soundtrackHolder != null && soundtrackHolder.player != null)  {
            if (soundtrackHolder.player.isPlaying()) {
                soundtrackHolder.player.stop();
            }

            soundtrackHolder.player.release();
            soundtrackHolder.player = null;
            soundtrackHolder = null;
        }
    }

    /**
     * Without a soundtrack the video returns to full volume; with one, the stored mix is applied
     * again.
     */
    @Override
    public void onSoundtracksClosed() {

        if(soundtrackName == null) {
            if(getPlayerController() != null) {
                if(getPlayerController().getPlayer() != null) {
                    getPlayerController().getPlayer().setVolume(1.0f, 1.0f);

                }
            }
        } else {
            onVolumeMixChanged(volumeMix);
        }

        refreshPlayerControls();
    }

    /**
     * Opens the song's m4a file in the music folder by its uuid and keeps the song in the holder.
     * An existing player is stopped and released first. Returns false when MediaPlayer.create
     * cannot open the file and gives null.
     */
    private boolean prepareSoundtrack(Song s) {

        boolean success = false;
        if(s != null) {

            // Create a new player for the soundtrack file in the music folder.
            String uuid = s.getUuid();
            Uri tblUri = Uri.parse(LibraryCommonUtils.getMusicDir(getPlaybackContext()).getAbsolutePath() + "/" + uuid + ".m4a");

            if((uuid != null) && (!uuid.isEmpty()) && (soundtrackHolder != null)) {
                soundtrackHolder.soundtrack = s;
                if( soundtrackHolder.player == null) {
                    soundtrackHolder.player = new MediaPlayer();
                    soundtrackHolder.player = MediaPlayer.create(this, tblUri);
                } else{
                    soundtrackHolder.player.stop();
                    soundtrackHolder.player.release();
                    soundtrackHolder.player = new MediaPlayer();
                    soundtrackHolder.player = MediaPlayer.create(this, tblUri);
                }
                if (soundtrackHolder.player != null) {
                    soundtrackHolder.player.setLooping(false);
                    success =true;
                }
            } else {
                File localtrack = new File(LibraryCommonUtils.getMusicDir(getPlaybackContext()).getAbsolutePath() + "/" + s.getUuid() + ".m4a");
                if (localtrack.exists()) {
                    localtrack.delete();
                }
            }
        }
        return success;
    }

    /**
     * Refresh the soundtrack list.
     */
    private void refreshSoundtracks() {

        List<Song> songs = MusicManager.getInstance(getApplicationContext()).getAllSongs();

        if ((getPlayerController() != null) && (getPlayerController().getSecondaryControls() != null)) {
            getPlayerController().getSecondaryControls().setSoundtrackList(songs);
        }
    }

    /**
     * Refreshes the soundtracks after the soundtrack list was fetched.
     */
    private BroadcastReceiver soundtrackListReceiver = new BroadcastReceiver() {

        // The dialog is dismissed, and the success toast shown, only when a progress dialog was
        // set.
        @Override
        public void onReceive(Context context, Intent intent) {

            refreshSoundtracks();
            if(progressDialog != null) {
                progressDialog.dismiss();

                Toast.makeText(getPlaybackContext(), R.string.soundtrack_list_retrieved, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * On failure the dialog closes together with the WiFi toast, and the category list is redrawn.
     */
    private BroadcastReceiver soundtrackListFailedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        showNoWifiToast();
                    }

                    if((getPlayerController() != null) && (getPlayerController().getControllerView() != null) && (getPlayerController().getControllerView().getPlayerControllerSoundtracksOverlayView() != null)) {
                         getPlayerController().getControllerView().getPlayerControllerSoundtracksOverlayView().getCategoryListAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    };


    /**
     * The dialog is shown only when showProgressDialog is false, as in fetchSoundtracks.
     * soundtrackDetailsReceiver or soundtrackDetailsFailedReceiver dismisses it.
     */
    @Override
    public void onSongDownload(final Song s, boolean showProgressDialog, SoundtrackOverlayView soundtrackOverlayView) {

        MusicManager.getInstance(getApplicationContext()).fetchSongDetail(s, soundtrackOverlayView);

        if(!showProgressDialog) {
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.fetching_soundtrack_details), getResources().getString(R.string.progressdialog_waiting), true);
        }
    }

    /**
     * Loads the soundtrack after its details were fetched.
     */
    private BroadcastReceiver soundtrackDetailsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            refreshSoundtracks();

            // The uuid from the broadcast selects the song, which the soundtracks overlay then
            // loads.
            String songUuid = intent.getStringExtra("SOUNDTRACK_UUID");
            final Song song = MusicManager.getInstance(getApplicationContext()).findSong(songUuid);

            if((getPlayerController() != null) && (getPlayerController().getControllerView() != null) && (getPlayerController().getControllerView().getPlayerControllerSoundtracksOverlayView() != null)) {
                getPlayerController().getControllerView().getPlayerControllerSoundtracksOverlayView().loadSoundtrack(song);
            }
        }

    };

    /**
     * Refreshes the soundtrack list and warns about missing WiFi when fetching the details failed.
     */
    private BroadcastReceiver soundtrackDetailsFailedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if ((getPlayerController() != null) && (getPlayerController().getControllerView() != null) && (getPlayerController().getControllerView().getPlayerControllerSoundtracksOverlayView() != null) &&
                            (getPlayerController().getControllerView().getPlayerControllerSoundtracksOverlayView().getCategoryListAdapter() != null)) {
                        getPlayerController().getControllerView().getPlayerControllerSoundtracksOverlayView().getCategoryListAdapter().notifyDataSetChanged();
                    }
                    // Only failures without the invalid_url extra show the WiFi toast.
                    if (!intent.hasExtra("invalid_url")) {
                        showNoWifiToast();
                    }
                }
            });
        }
    };

    /**
     * Fetches the soundtrack list once the server is reachable. A progress dialog is shown
     * when showProgressDialog is false.
     */
    public void fetchSoundtracks(boolean showProgressDialog) {

        // Checks on the thread pool whether the host of the configured API address is reachable.
        // Only when it is connected is the song list requested, and the dialog is skipped if the
        // activity is finishing. When disconnected nothing happens.
        final boolean dialog = showProgressDialog;

        NetworkCheckTask networkCheckTask = new NetworkCheckTask(getApplicationContext(), Uri.parse(com.syvolin.fly360.ApiClient.cloud("https://api.panocam.example/")).getHost(), new NetworkCheckTask.ConnectionCallback() {
            @Override
            public void onConnected() {

                MusicManager.getInstance(getApplicationContext()).fetchSongList();
                if (!dialog && !isFinishing()) {
                    progressDialog = ProgressDialog.show(FlyMediaPlayerActivity.this, getResources().getString(R.string.fetching_soundtrack_list), getResources().getString(R.string.progressdialog_waiting), true);
                }
            }
            @Override
            public void onDisconnected() {
            }
        });
        networkCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * First sets both progress bars to the full duration. In Preview, with an effect panel open or
     * just after returning from the soundtracks, the video and the soundtrack restart from 0;
     * otherwise the soundtrack pauses at 0. In Normal state heart editing is cancelled.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG3, "Media Player Activity onCompletion()");

        if((getPlayerController() != null) && (getPlayerController().getControllerView() != null)) {

            PlayerControllerView pc = getPlayerController().getControllerView();
            int dur = mp.getDuration();
            if(dur > 0) {
                pc.setProgress(dur);
                if(getPlayerController().getPlaybackControls() != null) {
                    getPlayerController().getPlaybackControls().setProgressValue(dur);
                }
            }

            switch(state) {
                case Preview:
                    if ((pc.getPlayerControllerEffectsView() != null) && (pc.getPlayerControllerEffectsView().isSpeedActive() || pc.getPlayerControllerEffectsView().isMotionShowing() || pc.getPlayerControllerEffectsView().isFiltersShowing() || ((pc.getPlayerControllerSoundtracksOverlayView() != null) && (pc.getPlayerControllerSoundtracksOverlayView().isBackFromSoundtrackOverlay())))) {
                        if(soundtrackHolder != null && soundtrackHolder.player != null){
                            soundtrackHolder.player.seekTo(0);
                        }
                        mp.seekTo(0);
                        mp.start();
                        pc.getPlayerControllerSoundtracksOverlayView().setBackFromSoundtrackOverlay(false);
                    } else {
                        if(soundtrackHolder != null && soundtrackHolder.player != null) {
                            soundtrackHolder.player.pause();
                            soundtrackHolder.player.seekTo(0);
                        }
                    }
                    break;
                default:
                    pc.cancelHeartEditing();
                    break;
            }
        } else {
            Log.e(TAG3, "No PlayerControllerMainView !?");
        }
    }

    /**
     * Shows the controller, refreshes the progress and shows the controller view. The controller,
     * playback controls and controller view must all exist.
     */
    private void refreshPlayerControls() {
        getPlayerController().setControllerVisible(true);
        getPlayerController().getPlaybackControls().updateProgress();
        getPlayerController().getControllerView().showController(0);
    }

    @Override
    public void onSoundtracksUnavailable() {
        showNoWifiToast();
    }

    /**
     * Shows a toast about missing WiFi at most every 3.5 seconds. Can be called from any thread.
     */
    private synchronized void showNoWifiToast() {

        final long elapsedTime = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so changes to the clock do not affect the spacing. A call
        // 2 s after the last toast is dropped, while one at 4 s shows.
        if(lastWifiToastTime + 3500 < elapsedTime) {

            lastWifiToastTime = elapsedTime;

            Log.d(TAG3, "No Wifi toast");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getPlaybackContext(), R.string.please_connect_to_wifi, Toast.LENGTH_LONG).show();

                }
            });
        }
    }
    /**
     * Resumes a paused video and the selected soundtrack, gives the effects view the current
     * motion segments, and attaches the progress handlers to the renderer again.
     */
    @Override
    public void onSoundtrackOverlayClosed() {

        if ((getPlayerController() != null) && (getPlayerController().getPlayer() != null)) {
            if (!getPlayerController().getPlayer().isPlaying()) {
                getPlayerController().getPlayer().start();

                if ((soundtrackName != null) && (!soundtrackName.isEmpty()) && (soundtrackHolder != null) && (soundtrackHolder.player != null)) {
                    Log.d(TAG3, "Starting soundtrack: " + soundtrackName);
                    soundtrackHolder.player.start();
                }

            }
        }

        if((getPlayerController() != null) && (getPlayerController().getControllerView() != null)&&(getPlayerController().getControllerView().getPlayerControllerEffectsView() != null)) {
            getPlayerController().getControllerView().getPlayerControllerEffectsView().setMotionSegments(motionSegments);

            getPlayerController().getControllerView().showController(0);
        }

        onRendererRebuilt();

    }

    /**
     * Applies the speed segments saved by onEffectsDone. A deep copy becomes motionSegments and
     * the renderer's time entries.
     */
    @Override
    public void onMotionClosed() {

        motionSegments = new ArrayList<>(speedSegments.size());
        for (PlaybackTimeEntry pte : speedSegments) {
            PlaybackTimeEntry ppte = new PlaybackTimeEntry(pte);
            motionSegments.add(ppte);
        }

        ModelRenderer r = getModelRenderer();
        if(r != null) {
            r.setTimeEntries(motionSegments);
        }
        refreshPlayerControls();
    }

    /**
     * Keeps a deep copy in motionSegments and passes the given list itself to the renderer.
     */
    @Override
    public void onSpeedSegmentsChanged(ArrayList<PlaybackTimeEntry> motionSegs) {

        motionSegments = new ArrayList<>(motionSegs.size());
        for (PlaybackTimeEntry pte : motionSegs) {
            PlaybackTimeEntry ppte = new PlaybackTimeEntry(pte);
            motionSegments.add(ppte);
        }

        ModelRenderer r = getModelRenderer();
        if(r != null) {
            r.setTimeEntries(motionSegs);
        }
    }

    /**
     * A tap starts a paused video and sets its looping to the given flag.
     */
    @Override
    public void onTap(boolean loop) {
        if(getPlayerController() != null) {
            if(getPlayerController().getPlayer() != null) {
                if (!getPlayerController().getPlayer().isPlaying()) {
                    getPlayerController().getPlayer().start();
                }

                getPlayerController().getPlayer().setLooping(loop);
            }
        }
    }

    @Override
    public void onStillCapture() {
        playFlashAnimation();
    }

    /**
     * Passes the interval in seconds to the active renderer.
     */
    @Override
    public void onAutopilotSpeedChanged(int seconds) {
        if((getGlSurface() != null) && (getGlSurface().getSourceRenderer() != null) && (getGlSurface().getSourceRenderer().getActiveRenderer() != null)) {
            getGlSurface().getSourceRenderer().getActiveRenderer().setCoordinateIntervalSeconds(seconds);
        }
    }

    /**
     * The map is used only when GPS samples exist; otherwise googleMap stays null and no marker is
     * drawn. On Android 6.0 and later the my-location layer needs both location permissions, which
     * are requested if missing. The track is drawn either way, and its marker is kept for
     * onBlindSpotUpdate.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        if ((gpsSamples != null) && (gpsSamples.size() > 0)) {
            googleMap = map;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    googleMap.setMyLocationEnabled(true);
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                }
            }
            positionMarker = FlyComposeVideoActivity.drawTrackOnMap(googleMap, gpsSamples, mapType, this);

            NetworkUtils.checkNetworkOrToast(this, R.string.blindspot_no_internet);
        }
    }

    private MapView getMapView() {
        return mapView;
    }

    @Override
    public void onVRModeChanged(int mode, boolean enableHud) {

    }

    /**
     * The argument is stored as the map type, and onBlindSpotUpdate applies it.
     */
    @Override
    public void onProgressUpdate(int mapType) {
        this.mapType = mapType;
    }

    public void onMapTypeChanged(int mapType) {
        this.mapType = mapType;
    }

    /**
     * MAPS mode warns when no network is available. The mode then goes to the active renderer,
     * which must exist.
     */
    @Override
    public void onBlindSpotModeChanged(BlindSpotRenderer.Mode mode) {
        if(mode == BlindSpotRenderer.Mode.MAPS) {
            NetworkUtils.checkNetworkOrToast(this, R.string.blindspot_no_internet);
        }

        getGlSurface().getSourceRenderer().getActiveRenderer().setBlindSpotMode(mode);
    }

    /**
     * The picker gets PlaybackActivity's current video path and the player source. Nothing opens
     * while that path is null.
     */
    @Override
    public void onMessage(String videoPath) {
        startBlindSpotPickerActivity(videoPath);
    }

    private void startBlindSpotPickerActivity(String videoPath) {
        if(PlaybackActivity.getVideoPath() != null) {
            Intent intent = new Intent(getPlaybackContext(), FlyBlindSpotPickerActivity.class);

            intent.putExtra("videoUri", PlaybackActivity.getVideoPath());
            intent.putExtra("PLAYER_SOURCE_EXTRA", playerSource);

            startActivity(intent);
        }
    }

    @Override
    public void onStateChanged(boolean enabled) {
        showGpsCoordinates = enabled;
    }

    /**
     * Toggles YouTube live streaming from the capture controls. To start, an account is needed.
     * Without a saved one, the picker opens and the two button toggles cancel out, leaving the
     * button off; onActivityResult then calls this method again. With an account, a session is
     * created and the service is bound. To stop, the event data is sent and the service is
     * unbound.
     */
    @Override
    public void onPlaybackPaused() {

        if (!getPlayerController().getCaptureControls().getLiveStreamingButton().isSelected()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 123);
            }

            googleCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(LiveStreamingUtils.SCOPES));
            liveStreamingAccount = LiveStreamingUtils.getAccountName(this);
            if (liveStreamingAccount == null) {
                getPlayerController().getCaptureControls().getLiveStreamingButton().setSelected(!getPlayerController().getCaptureControls().getLiveStreamingButton().isSelected());
                LiveStreamingUtils.startAccountPicker(this, googleCredential);
            }
            googleCredential.setSelectedAccountName(liveStreamingAccount);

            if (liveStreamingAccount != null) {

                streamProgressDialog.setMessage("Create live streaming service");
                streamProgressDialog.show();
                // Session events are sent to handler, so handleMessage updates the button and the
                // dialog.
                liveStreamingSession = new StreamerSessionConnection(this, FlyCameraActivity.liveStreamResolution, 0, "unlisted", LiveStreamingUtils.Orientation.UP.name(), null, null, false, handler);

                YoutubeLiveApi.bindYoutubeService(this, liveStreamingSession, false);
            }
        } else {
            streamProgressDialog.setMessage("Ending live streaming service");
            streamProgressDialog.show();
            YoutubeLiveApi.sendEventDataAndUnbind(this, liveStreamingSession);
        }
        getPlayerController().getCaptureControls().getLiveStreamingButton().setSelected(!getPlayerController().getCaptureControls().getLiveStreamingButton().isSelected());
    }

    /**
     * Toggles Facebook live streaming. Starting logs in with publish permission; on success a
     * private RTMP session is created and bound, and handleMessage marks the button live once it
     * is ready. Stopping reports and stops the session and switches the button off at once.
     */
    @Override
    public void onReset() {

        if (!getPlayerController().getCaptureControls().getFacebookLiveStreamingButton().isSelected()) {

            Log.d(TAG3, "Starting FB live stream");

            streamProgressDialog.setMessage("Create live streaming service");
            streamProgressDialog.show();

            // The login result comes back through onActivityResult, which forwards it to
            // facebookCallbackManager.
            LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    Log.i(TAG3, "facebook log in success");
                    facebookLiveSession = new RtmpStreamerConnection(FlyMediaPlayerActivity.this, FlyCameraActivity.liveStreamResolution, 0, null, null, LiveStreamingUtils.Privacy.PRIVATE.name(), LiveStreamingUtils.Orientation.UP.name(), "", "", false, handler);

                    FacebookLiveHelper.bindFacebookService(FlyMediaPlayerActivity.this, facebookLiveSession, false);
                }

                @Override
                public void onCancel() {
                    Log.i(TAG3, "facebook log in cancelled");

                    DialogUtils.showMessageDialog(FlyMediaPlayerActivity.this, "Facebook Log in error", "You cannot live stream to Facebook without logging in and allowing PanoCam to post to Facebook for you.");
                    streamProgressDialog.dismiss();
                }

                @Override
                public void onError(FacebookException error) {
                    Log.i(TAG3, "facebook log in error");
                    DialogUtils.showMessageDialog(FlyMediaPlayerActivity.this, "Facebook Log in error", error.getLocalizedMessage());
                    streamProgressDialog.dismiss();
                }
            });
            LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
        } else {
            Log.d(TAG3, "Stopping FB live stream");
            getPlayerController().getCaptureControls().getFacebookLiveStreamingButton().setBackground(ContextCompat.getDrawable(this, R.drawable.broadcast_off));
            // stop facebook live
            FacebookLiveHelper.reportAndStop(this, facebookLiveSession);
            getPlayerController().getCaptureControls().getFacebookLiveStreamingButton().setSelected(!getPlayerController().getCaptureControls().getFacebookLiveStreamingButton().isSelected());
        }
    }

    /**
     * Every result goes to the Facebook callback manager first. After that, the account picker and
     * authorization codes are handled for YouTube live.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        liveStreamingAccount = accountName;
                        googleCredential.setSelectedAccountName(accountName);
                        LiveStreamingUtils.saveAccountName(this, liveStreamingAccount);
                        // A picked account is saved and the live streaming request then continues.
                        onPlaybackPaused();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode != Activity.RESULT_OK) {
                    LiveStreamingUtils.startAccountPicker(this, googleCredential);
                }
                break;
            default:
                break;
        }
    }
}
