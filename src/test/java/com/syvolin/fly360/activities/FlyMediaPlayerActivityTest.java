/*
 * Checks the media player as the Phone tab opens it, for a video and a photo that the test writes
 * into the phone's folders. It covers playback, the pause button and seek bar, the settings
 * overlay with gyro and blind spot styles, VR mode, the GPS map, and still capture. Each test
 * first writes its media, then taps the single row on the Phone tab. It builds the player from the
 * intent that tap sends and idles until the controls show. Robolectric runs no GL thread, so
 * drawFrame calls the renderer by hand wherever a test needs a frame drawn.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.googlecode.mp4parser.util.UUIDConverter;
import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.library360.activities.PlaybackActivity;
import com.syvolin.library360.controls.PlayerControllerNavView;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.playback.ImagePlaybackController;
import com.syvolin.library360.playback.PlaybackController;
import com.syvolin.library360.playback.VideoPlaybackController;
import com.syvolin.library360.player.FlyMediaPlayer;
import com.syvolin.library360.playerOverlayViews.PlayerControllerOverlayTutorialView;
import com.syvolin.library360.playerOverlayViews.SettingsOverlayView;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

/**
 * The player opened as the Phone tab opens it, on a small MP4 and a JPEG the test puts in the
 * phone's 360fly folders. No GL runs and no codec decodes: the platform MediaPlayer's shadow
 * plays the file from its media info, which reports the first frame rendered 40 ms in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlyMediaPlayerActivityTest extends PhoneMediaTest {

    /**
     * The duration in milliseconds that the shadow player reports for Beach.mp4; seek positions
     * are worked from it.
     */
    private static final int DURATION = 1534;

    /** The settings overlay and the tutorials keep their preferences in static fields, which would outlive this test's app. */
    @Before
    public void forgetCachedPreferences() {
        // Clearing these before each test makes both views read their preferences from this test's
        // application.
        SettingsOverlayView.setGyroPrefs(null);
        PlayerControllerOverlayTutorialView.setOverlayTutorialPrefs(null);
    }

    /** Beach.mp4 in Movies/360fly, which the platform player's shadow plays. */
    private File video() throws Exception {
        // Writes Beach.mp4 into the phone's video folder through the base class.
        File file = video("Beach.mp4", 1, now);
        // 1534 ms long, with a preparation delay of 10 ms.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 10);
        info.scheduleInfoAtOffset(40, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // The media info is keyed by the file's URI, so it only applies when the player sets that
        // same file as its data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)), info);
        return file;
    }

    /** The intent the Phone tab sends when the only row of its page "vid" or "pho" is tapped. */
    private Intent fromPhoneTab(String page) throws Exception {
        openPhoneTab(true);
        // For a photo, the video page must first show that it found no media; only then is the
        // photo page's tab selected.
        if ("pho".equals(page)) {
            await(() -> page("vid").findViewById(R.id.no_media_found).getVisibility() == View.VISIBLE);
            ((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
            ShadowLooper.idleMainLooper();
        }
        titles(page, 1);
        // Taps the thumbnail of the page's first and only row, which starts the player with the
        // row's file.
        list(page).getChildAt(0).findViewById(R.id.on_my_phone_video_thumbnail).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlyMediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Each step advances the main looper by 20 ms of virtual time and also sleeps 20 ms, so
     * background threads get real time to post their results; idle(5) covers about 100 ms.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Starts the player and runs it until its controls show: for a video, once it renders. */
    private static FlyMediaPlayerActivity open(Intent intent) throws Exception {
        FlyMediaPlayerActivity player = Robolectric.buildActivity(FlyMediaPlayerActivity.class, intent).setup().get();
        // Polls at most 200 steps, about 4 s, until the controller and GL surface exist and either
        // the controls show or the controller is in image mode. If that never happens it stops
        // anyway and the test's assertions fail later.
        for (int i = 0; i < 200 && !(player.getPlayerController() != null && player.getGlSurface() != null
                && (player.getPlayerController().getControllerView().isControllerShowing() || player.getPlayerController().getControllerView().isImage())); i++) {
            idle(1);
        }
        // Two more steps let the work that follows the controls showing settle before the test
        // reads anything.
        idle(2);
        return player;
    }

    private static void png(FlyMediaPlayerActivity player, String name) throws Exception {
        View decor = player.getWindow().getDecorView();
        // Native graphics mode draws real pixels, so the decor view is rendered into a bitmap the
        // size of the window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Writes to the target folder relative to the working directory; FileOutputStream throws
        // if that folder does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void videoFromThePhoneTabPlaysThroughThePlatformPlayer() throws Exception {
        File file = video();
        Intent intent = fromPhoneTab("vid");
        // The Phone tab passes the video's absolute path as the URL, not a file URI.
        assertEquals(file.getAbsolutePath(), intent.getStringExtra("video_url"));
        FlyMediaPlayerActivity player = open(intent);
        png(player, "fly360-player-video.png");

        PlaybackController controller = player.getPlayerController();
        assertTrue(controller instanceof VideoPlaybackController);
        FlyMediaPlayer mp = controller.getPlayer();
        // The video plays through the platform MediaPlayer mode, which is the mode the shadow can
        // play.
        assertEquals(FlyMediaPlayer.Mode.MediaPlayer, mp.getMode());
        assertTrue(mp.isPlaying());
        assertEquals(DURATION, mp.getDuration());
        assertEquals("radial", player.getGlSurface().getPanoInternals().getProjectionParams().get("type"));
        assertTrue(controller.getControllerView().isControllerShowing());

        // The back arrow finishes the player.
        player.findViewById(R.id.back_nav).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void photoFromThePhoneTabOpensInTheImagePlayer() throws Exception {
        File file = photo("Harbour.jpg", 1);
        FlyMediaPlayerActivity player = open(fromPhoneTab("pho"));
        png(player, "fly360-player-photo.png");

        PlaybackController controller = player.getPlayerController();
        assertTrue(controller instanceof ImagePlaybackController);
        // An image has no media player behind it.
        assertNull(controller.getPlayer());
        // The source type and path are kept as static state of the playback activity.
        assertEquals("IMAGE_SRC_LOCAL", PlaybackActivity.getVideoSrc());
        assertEquals(file.getAbsolutePath(), PlaybackActivity.getVideoPath());
        assertTrue(controller.getControllerView().isImage());
        // For an image the controller reports the image's pixel width.
        assertEquals(64, controller.getVideoWidth());
        assertTrue(controller.getSecondaryControls().isControllerShowing());
        assertEquals(View.VISIBLE, player.findViewById(R.id.filters).getVisibility());
    }

    @Test
    public void pauseSeekAndPlayThroughTheControls() throws Exception {
        video();
        FlyMediaPlayerActivity player = open(fromPhoneTab("vid"));
        FlyMediaPlayer mp = player.getPlayerController().getPlayer();

        // The pause button toggles: here it pauses, and the second click at the end of the test
        // resumes.
        player.findViewById(R.id.pause).performClick();
        assertFalse(mp.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mp).getState());

        // A drag of the seek bar to three quarters, while paused.
        SeekBar bar = player.findViewById(R.id.mediacontroller_progress);
        // Drives the seek bar through its listener in the order a finger would: start tracking,
        // progress change from the user, stop tracking.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(750);
        drag.onProgressChanged(bar, 750, true);
        drag.onStopTrackingTouch(bar);
        idle(5);
        // Progress runs to 1000, so 750 is three quarters of the duration: 1534 × 750 / 1000 =
        // 1150 ms in integer arithmetic, which shows as 00:01.
        assertEquals(DURATION * 750 / 1000, mp.getCurrentPosition());
        assertEquals("00:01", ((TextView) player.findViewById(R.id.time_current)).getText().toString());
        // Seeking while paused leaves the player paused.
        assertFalse(mp.isPlaying());

        player.findViewById(R.id.pause).performClick();
        assertTrue(mp.isPlaying());
    }

    @Test
    public void settingsOverlaySavesGyroToPrefsAndBlindSpotStyleToTheVideosProperties() throws Exception {
        File file = video();
        FlyMediaPlayerActivity player = open(fromPhoneTab("vid"));
        FlyMediaPlayer mp = player.getPlayerController().getPlayer();
        SettingsOverlayView settings = player.getPlayerController().getProgressOverlay();

        // Opening the settings overlay pauses playback.
        player.findViewById(R.id.settings).performClick();
        idle(2);
        png(player, "fly360-player-settings.png");
        assertTrue(settings.isControllerShowing());
        assertFalse(mp.isPlaying());

        player.findViewById(R.id.gyro_switch).performClick();
        // Turning gyro off stores the string 0 in the gyro preferences.
        assertEquals("0", SettingsOverlayView.getGyroPrefs(player).getString("isGyroEnable", null));

        Spinner styles = player.findViewById(R.id.blindspot_spinner);
        assertEquals(player.getString(R.string.blindspot_option_factes), styles.getItemAtPosition(1).toString());
        // Position 1 is the facets style; choosing it writes FACETS to the video's own properties
        // file, not to the preferences.
        styles.setSelection(1);
        idle(2);
        assertEquals("FACETS", PropertyUtils.loadProperties(file.getAbsolutePath()).getProperty("blindspot_mode"));

        // Cancelling closes the overlay and resumes playback.
        settings.getCancelImageView().performClick();
        assertFalse(settings.isControllerShowing());
        assertTrue(mp.isPlaying());
        // Opened again, the overlay shows the saved choices.
        player.findViewById(R.id.settings).performClick();
        // The reopened overlay reads both choices back from where they were saved.
        assertEquals(1, styles.getSelectedItemPosition());
        assertFalse(((Switch) player.findViewById(R.id.gyro_switch)).isChecked());
    }

    @Test
    public void aCustomBlindSpotImageIsPickedOnThePhoneAndWrittenAsThePkmBeforeCustomIsSaved() throws Exception {
        File file = video();
        FlyMediaPlayerActivity player = open(fromPhoneTab("vid"));
        player.findViewById(R.id.settings).performClick();
        // Reads the current style so that it can be shown unchanged after CUSTOM is first chosen.
        String saved = PropertyUtils.loadProperties(file.getAbsolutePath()).getProperty("blindspot_mode");
        Spinner styles = player.findViewById(R.id.blindspot_spinner);
        assertEquals(player.getString(R.string.blindspot_option_custom), styles.getItemAtPosition(2).toString());
        // Position 2 is custom; the first time, with no image prepared for the video, it opens the
        // picker with the video's path instead of saving CUSTOM.
        styles.setSelection(2);
        idle(2);
        Intent picker = shadowOf(player).getNextStartedActivity();
        assertEquals(FlyBlindSpotPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), picker.getStringExtra("videoUri"));
        assertEquals(saved, PropertyUtils.loadProperties(file.getAbsolutePath()).getProperty("blindspot_mode"));

        // The picker asks the system for an image on the phone, the camera's photo here.
        FlyBlindSpotPickerActivity screen = Robolectric.buildActivity(FlyBlindSpotPickerActivity.class, picker).setup().get();
        screen.findViewById(R.id.blind_spot_pick).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        // Returns a file URI for a photo the test writes, as if the system picker had chosen it;
        // the picker then writes the texture and finishes.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("Sky.jpg", 1))));
        assertTrue(screen.isFinishing());
        // The ETC1 texture BlindSpotRenderer loads: a PKM header, then 512x512 pixels in 4x4 blocks of 8 bytes.
        ByteBuffer pkm = ByteBuffer.wrap(Files.readAllBytes(new File(videoDir(), "Beach.pkm").toPath()));
        assertEquals("PKM 10", new String(pkm.array(), 0, 6, "US-ASCII"));
        // ByteBuffer reads big-endian, as the header stores width and height, at bytes 12 and 14.
        assertEquals(512, pkm.getShort(12));
        assertEquals(512, pkm.getShort(14));
        // ETC1 uses 8 bytes per 4 × 4 block, which is half a byte per pixel, so the file is 16 +
        // 512 × 512 / 2 = 131,088 bytes.
        assertEquals(16 + 512 * 512 / 2, pkm.capacity());

        // Back in the player, CUSTOM now takes.
        player.getPlayerController().getProgressOverlay().getCancelImageView().performClick();
        player.findViewById(R.id.settings).performClick();
        styles.setSelection(2);
        idle(2);
        // Now that the texture exists, the same choice is saved as CUSTOM instead of opening the
        // picker.
        assertEquals("CUSTOM", PropertyUtils.loadProperties(file.getAbsolutePath()).getProperty("blindspot_mode"));
    }

    @Test
    public void cardboardButtonTogglesVrModeWhereATapPlaysAndPauses() throws Exception {
        video();
        FlyMediaPlayerActivity player = open(fromPhoneTab("vid"));
        FlyMediaPlayer mp = player.getPlayerController().getPlayer();

        // Entering VR mode pauses the video and stores 1 in the nav view's preferences.
        player.findViewById(R.id.cardboard).performClick();
        idle(2);
        assertTrue(player.getGlSurface().getVRMode());
        assertFalse(mp.isPlaying());
        assertEquals("1", PlayerControllerNavView.getPreferences(player).getString("isVREnable", null));

        // In VR mode a tap on the GL surface resumes playback.
        tap(player.getGlSurface());
        assertTrue(mp.isPlaying());
        // The tap also brought the controls back, with the cardboard button to leave VR.
        assertTrue(player.getPlayerController().getControllerView().isControllerShowing());
        player.findViewById(R.id.cardboard).performClick();
        idle(2);
        assertFalse(player.getGlSurface().getVRMode());
        // Leaving VR stores an empty string rather than removing the key, and playback keeps
        // running.
        assertEquals("", PlayerControllerNavView.getPreferences(player).getString("isVREnable", null));
        assertTrue(mp.isPlaying());
    }

    /** Beach.mp4 with the camera's sensor block appended: four GPS fixes going north, one each half second. */
    private File videoWithGps() throws Exception {
        File file = video();
        // A 16-byte header followed by four 32-byte fix records.
        ByteBuffer data = ByteBuffer.allocate(16 + 4 * 32).putInt(16).putInt(2).putInt(1000).putInt(1);
        for (int i = 0; i < 4; i++) {
            // Each record fills 28 of its 32 bytes, and the rest stay zero. The timestamp is i ×
            // 500 ms and the latitude rises 0.001 per fix, from 48.000 to 48.003, while the
            // longitude stays at 11.
            ByteBuffer fix = ByteBuffer.allocate(32).put((byte) 5).put((byte) 1).putInt(0).putInt(i * 500)
                    .putFloat(48f + i * 0.001f).putFloat(11f).putFloat(500f).putShort((short) 250).putShort((short) 0).putShort((short) 300);
            data.put(fix.array());
        }
        // Opened in append mode, so the MP4 before it stays intact and the block comes after it.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            // An MP4 uuid box header: a 4-byte size, the type uuid and a 16-byte UUID, 24 bytes in
            // all; with 144 bytes of data the size is 168.
            out.write(ByteBuffer.allocate(24).putInt(24 + data.capacity()).put("uuid".getBytes("US-ASCII"))
                    .put(UUIDConverter.convert(UUID.fromString("EFE1589A-BB77-49EF-8095-27759EB1DC6F"))).array());
            out.write(data.array());
        }
        return file;
    }

    @Test
    public void aVideoWithGpsShowsItsTrackInTheBlindSpotMapWithTheMarkerFollowingPlayback() throws Exception {
        videoWithGps();
        FlyMediaPlayerActivity player = open(fromPhoneTab("vid"));
        MapView mapView = player.findViewById(R.id.google_map);
        GoogleMap[] map = new GoogleMap[1];
        // The map is handed over in a callback, so a one-element array takes it and the idle lets
        // the callback run.
        mapView.getMapAsync(m -> map[0] = m);
        idle(2);
        // The camera centre may lie anywhere along the track, which spans 0.003 degrees of
        // latitude.
        assertEquals(48.0, map[0].getCameraPosition().target.latitude, 0.003);
        assertEquals(11.0, map[0].getCameraPosition().target.longitude, 1e-6);
        // The marker is a private field, so it is read by reflection.
        Field field = FlyMediaPlayerActivity.class.getDeclaredField("positionMarker");
        field.setAccessible(true);
        // Before any frame is drawn, the marker sits on the first fix.
        Marker marker = (Marker) field.get(player);
        assertEquals(48.0, marker.getPosition().latitude, 1e-6);

        // The marker only moves when a frame is drawn, so the seek is followed by drawFrame; at
        // 1000 ms the fix is at 48.002, beyond 48.0015.
        player.getPlayerController().getPlayer().seekTo(1000);
        drawFrame(player);
        assertTrue(marker.getPosition().latitude > 48.0015);
        png(player, "fly360-player-gps.png");
        assertEquals(11.0, marker.getPosition().longitude, 1e-6);
    }

    @Test
    public void aVideoWithoutSensorDataHasNoMap() throws Exception {
        video();
        FlyMediaPlayerActivity player = open(fromPhoneTab("vid"));
        // Without the sensor box the player creates no map view and no blind spot layout.
        assertNull(player.findViewById(R.id.google_map));
        assertNull(player.blindSpotLayout);
    }

    /**
     * What the GL thread does for each frame, which Robolectric does not run: the Cardboard view
     * hands the frame to the player's renderer.
     */
    private static void drawFrame(FlyMediaPlayerActivity player) throws Exception {
        // Reads the renderer from GLSurfaceView's private field and calls its frame method with a
        // null GL10, which is the per-frame work this test needs.
        Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        ((GLSurfaceView.Renderer) renderer.get(player.getGlSurface())).onDrawFrame(null);
        // Twenty steps, about 400 ms, let the work the frame posted run.
        idle(20);
    }

    /**
     * Pauses the video, picks the panorama still capture from the revolver menu, and goes through
     * the filters to the preview, where Save and Share show; frames are drawn as on a device.
     */
    private static PlayerControllerNavView stillCapturePreview(FlyMediaPlayerActivity player) throws Exception {
        PlayerControllerView controls = player.getPlayerController().getControllerView();
        // Draws a frame while playing, before pausing.
        drawFrame(player);
        player.findViewById(R.id.pause).performClick();
        controls.getFloatingActionButton().performClick();
        idle(2);
        // The first item of the floating action menu opens still capture.
        controls.getFloatingActionMenu().getMenuItems().get(0).view.performClick();
        idle(2);
        player.findViewById(R.id.panorama_view).performClick();
        assertEquals("STILL_CAPTURE_MODE_PANORAMIC", player.getPlayerController().getStillCaptureOverlay().getStillCaptureMode());
        // Draws again after the panorama mode is set, so the capture view has a frame in that
        // mode.
        drawFrame(player);
        // First use: a tutorial step explains the capture and then the filters.
        PlayerControllerOverlayTutorialView tutorial = controls.getPlayerControllerOverlayTutorialView();
        // On first use the tutorial shows twice, once for the capture and once after the filters
        // button, and each step needs its continue button.
        assertTrue(tutorial.isShowing());
        tutorial.getContinueButton().performClick();
        idle(2);
        controls.getPlayerControllerEffectsView().getFiltersButton().performClick();
        idle(2);
        assertTrue(tutorial.isShowing());
        tutorial.getContinueButton().performClick();
        idle(2);
        PlayerControllerNavView nav = controls.getPlayerNavView();
        // Apply moves on from the filters to the preview that shows Save.
        nav.getApplyButton().performClick();
        idle(2);
        assertEquals(View.VISIBLE, nav.getSaveButton().getVisibility());
        return nav;
    }

    @Test
    public void stillCaptureSavesTheFrameDrawnAtTheSavedPositionAsAPng() throws Exception {
        video();
        FlyMediaPlayerActivity player = open(fromPhoneTab("vid"));
        PlayerControllerNavView preview = stillCapturePreview(player);
        png(player, "fly360-player-still-preview.png");
        // Saving records the player's current position as the pending capture position instead of
        // capturing at once.
        preview.getSaveButton().performClick();
        PlaybackController controller = player.getPlayerController();
        assertTrue(controller.pendingCapturePosition > 0);
        assertEquals(controller.pendingCapturePosition, controller.getPlayer().getCurrentPosition());

        // The next frame drawn at that position writes Beach_0.png into the photo folder and
        // passes it to the media scanner, which the test waits for.
        drawFrame(player);
        File png = new File(photoDir(), "Beach_0.png");
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(png.getAbsolutePath()));
        // Once the still is written, the pending position goes back to -1.
        assertEquals(-1, controller.pendingCapturePosition);
        Bitmap still = BitmapFactory.decodeFile(png.getAbsolutePath());
        assertTrue(still.getWidth() > 0 && still.getHeight() > 0);
    }

    @Test
    public void noStillIsTakenOnceThePlayerHasLeftTheSavedPosition() throws Exception {
        video();
        FlyMediaPlayerActivity player = open(fromPhoneTab("vid"));
        stillCapturePreview(player).getSaveButton().performClick();
        PlaybackController controller = player.getPlayerController();
        int saved = controller.pendingCapturePosition;
        // Seeks to half of the saved position, so the next frame is drawn away from it.
        controller.getPlayer().seekTo(saved / 2);
        idle(5);

        drawFrame(player);
        idle(10);
        // No still is written, and the request stays pending with the same position.
        assertEquals(saved, controller.pendingCapturePosition);
        assertFalse(new File(photoDir(), "Beach_0.png").exists());
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, with the same down time, so the view sees a
        // single short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 500, 500, 0));
        // Advances 400 ms so that any tap handling which waits after the up event runs before the
        // test checks playback.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }
}
