package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.playerOverlayViews.SettingsOverlayView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Base of the edit tests: the player opened from the Phone tab on the camera's 2 s video put in
 * Movies/360fly, played by the platform MediaPlayer's shadow, with the steps a user takes in its
 * edit modes (the revolver menu, the seek bar, the revolver toggle).
 */
public abstract class PlayerEditTest extends PhoneMediaTest {

    protected static final int DURATION = 2000;

    @Before
    public void forgetCachedPreferences() {
        SettingsOverlayView.setGyroPrefs(null);
    }

    /** Puts name (the camera's video2.mp4) in Movies/360fly and tells the player's shadow about it. */
    protected File video(String name) throws Exception {
        File file = video(name, 2, now);
        playable(file);
        return file;
    }

    protected static void playable(File file) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 10);
        info.scheduleInfoAtOffset(40, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)), info);
    }

    /** Opens the Phone tab and taps its only video: the intent that starts the player. */
    protected Intent fromPhoneTab() throws Exception {
        openPhoneTab(true);
        titles("vid", 1);
        list("vid").getChildAt(0).findViewById(R.id.on_my_phone_video_thumbnail).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlyMediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The intent FlyCreateVideoActivity opens the player with on a clip it made of source: the
     * clip (here a copy of the camera's video) in Preview, where the effects panel shows.
     */
    protected Intent preview(File source) throws Exception {
        File clip = video(com.syvolin.library360.utils.LibraryCommonUtils.getTempVideoName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlyMediaPlayerActivity.class);
        intent.putExtra("video_url", clip.getAbsolutePath());
        intent.putExtra("full_res_video_url", clip.getAbsolutePath());
        intent.putExtra("originial_video_url", source.getAbsolutePath());
        intent.putExtra("state_extra", FlyMediaPlayerActivity.FlyMediaPlayerState.Preview);
        intent.putExtra("PLAYER_SOURCE_EXTRA", FlyMediaPlayerActivity.FlyMediaPlayerSource.Mobile);
        intent.putExtra("video_src", "VIDEO_SRC_CLIP_CAPTURE_PREVIEW");
        intent.putExtra("original_video_src", "VIDEO_SRC_LOCAL");
        return intent;
    }

    protected static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Starts the player and runs it until its controls show. */
    protected static FlyMediaPlayerActivity open(Intent intent) throws Exception {
        FlyMediaPlayerActivity player = Robolectric.buildActivity(FlyMediaPlayerActivity.class, intent).setup().get();
        for (int i = 0; i < 200 && !(player.getPlayerController() != null && player.getGlSurface() != null
                && (player.getPlayerController().getControllerView().isControllerShowing() || player.getPlayerController().getControllerView().isImage())); i++) {
            idle(1);
        }
        idle(2);
        return player;
    }

    /** Opens the revolver menu and picks item 0 (still), 1 (watch me) or 2 (clip capture), paused. */
    protected static void revolverMenu(FlyMediaPlayerActivity player, int item) throws Exception {
        PlayerControllerView controls = player.getPlayerController().getControllerView();
        controls.getFloatingActionButton().performClick();
        idle(2);
        controls.getFloatingActionMenu().getMenuItems().get(item).view.performClick();
        idle(2);
        // The mode's tutorial, which holds the seek bar, is read and closed; the video stays paused.
        if (controls.getPlayerControllerOverlayTutorialView().isShowing()) {
            controls.getPlayerControllerOverlayTutorialView().getContinueButton().performClick();
            idle(2);
        }
        if (player.getPlayerController().getPlayer().isPlaying()) {
            player.findViewById(R.id.pause).performClick();
        }
    }

    /** Drags the seek bar to progress (of 1000). */
    protected static void seek(FlyMediaPlayerActivity player, int progress) throws Exception {
        SeekBar bar = player.findViewById(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        drag.onProgressChanged(bar, progress, true);
        drag.onStopTrackingTouch(bar);
        idle(3);
    }

    /** The renderer the GL thread, which does not run under Robolectric, would call. */
    protected static GLSurfaceView.Renderer glRenderer(FlyMediaPlayerActivity player) throws Exception {
        Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        return (GLSurfaceView.Renderer) renderer.get(player.getGlSurface());
    }

    /** Draws one frame as the GL thread would. */
    protected static void drawFrame(FlyMediaPlayerActivity player) throws Exception {
        glRenderer(player).onDrawFrame(null);
    }

    /**
     * Saves the clip in Preview as a user does, tapping each control where it shows: Save in the
     * edit bar (once the preview's tutorial is read), then the thumbnail picker, whose frame goes
     * with the clip to the save screen; there a title is given and saved. Returns the intent of
     * the compose screen that opens.
     */
    protected static Intent saveFromPreview(FlyMediaPlayerActivity preview) throws Exception {
        PlayerControllerView controls = preview.getPlayerController().getControllerView();
        if (controls.getPlayerControllerOverlayTutorialView().isShowing()) {
            controls.getPlayerControllerOverlayTutorialView().getContinueButton().performClick();
            idle(2);
        }
        for (View control : new View[]{controls.getPlayerNavView().getSaveButton(), controls.findViewById(R.id.thum_selection)}) {
            assertTrue(control.isShown());
            control.performClick();
            idle(2);
        }
        glRenderer(preview).onSurfaceChanged(null, preview.getGlSurface().getWidth(), preview.getGlSurface().getHeight());
        drawFrame(preview);
        await(preview::isFinishing);
        FlyEditClipSaveActivity save = Robolectric.buildActivity(FlyEditClipSaveActivity.class, started(FlyEditClipSaveActivity.class)).setup().get();
        ((EditText) save.findViewById(R.id.clip_capture_video_title)).setText("Sunset ride");
        save.findViewById(R.id.save_inf_button).performClick();
        return started(FlyComposeVideoActivity.class);
    }

    /** The next screen the program started that is cls, passing over others (permission requests). */
    protected static Intent started(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    /** Draws the activity's window into target/name. */
    protected static void png(android.app.Activity screen, String name) throws Exception {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
