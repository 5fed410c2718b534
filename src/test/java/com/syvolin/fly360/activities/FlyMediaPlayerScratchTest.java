package com.syvolin.fly360.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.library360.utils.CameraProfileLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlyMediaPlayerScratchTest extends FlyAppTest {
    static void dump(View v, String ind) {
        String id = "";
        try { if (v.getId() > 0) id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) {}
        System.out.println("V " + ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " a=" + v.getAlpha() + " " + v.getLeft() + "," + v.getTop() + "-" + v.getRight() + "," + v.getBottom()
            + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static void png(android.app.Activity a, String f) throws Exception {
        View decor = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void open() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "360fly");
        movies.mkdirs();
        File f = new File(movies, "Beach.mp4");
        try (InputStream in = getClass().getResourceAsStream("/camera/video1.mp4")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ShadowMediaPlayer.MediaInfo mi = new ShadowMediaPlayer.MediaInfo(1534, 10);
        mi.scheduleInfoAtOffset(40, android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), mi);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.fromFile(f)), mi);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(f.getAbsolutePath())), mi);
        for (String[] m : new String[][]{{"18","64"},{"19","64"},{"9","1534"}}) org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), Integer.parseInt(m[0]), m[1]);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FlyMediaPlayerActivity.class);
        i.putExtra("video_src", "VIDEO_SRC_LOCAL");
        i.putExtra("video_url", f.getAbsolutePath());
        i.putExtra("full_res_video_url", f.getAbsolutePath());
        i.putExtra("state_extra", FlyMediaPlayerActivity.FlyMediaPlayerState.Normal);
        i.putExtra("HEART_EDIT_ENABLED_EXTRA", true);
        i.putExtra("THUMBNAIL_SELECT_ENABLED_EXTRA", true);
        i.putExtra("proj_list", (Serializable) CameraProfileLoader.loadProjections("t", RuntimeEnvironment.getApplication()).get(1));
        ActivityController<FlyMediaPlayerActivity> c = Robolectric.buildActivity(FlyMediaPlayerActivity.class, i).setup();
        FlyMediaPlayerActivity a = c.get();
        for (int k = 0; k < 20; k++) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(20); }
        System.out.println("controller=" + a.getPlayerController() + " gl=" + a.getGlSurface());
        if (a.getPlayerController() != null) { com.syvolin.library360.player.FlyMediaPlayer p = a.getPlayerController().getPlayer();
          System.out.println("player=" + p + " mode=" + (p==null?null:p.getMode()) + " playing=" + (p==null?null:p.isPlaying()) + " pos=" + (p==null?null:p.getCurrentPosition()) + " state=" + (p==null?null:org.robolectric.Shadows.shadowOf(p).getState()) + " ctrlShowing=" + a.getPlayerController().getControllerView().isControllerShowing()); }
        com.syvolin.library360.playback.PlaybackController pc = a.getPlayerController();
        System.out.println("enabled=" + pc.isControlsEnabled() + " info=" + pc.getInfoOverlay().isControllerShowing() + " still=" + pc.getStillCaptureOverlay().getStillCaptureOverlayLayout().getVisibility() + " tut=" + pc.getTutorialOverlay().isShowing() + " bottom=" + pc.getBottomOverlay().isControllerShowing() + " anchor=" + pc.getControllerView().getAnchor());
        dump(a.getWindow().getDecorView(), "");
        com.syvolin.library360.player.FlyMediaPlayer p = pc.getPlayer();
        a.findViewById(com.syvolin.fly360.R.id.pause).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        System.out.println("clock=" + android.os.SystemClock.uptimeMillis() + " after pause: playing=" + p.isPlaying() + " pos=" + p.getCurrentPosition() + " state=" + org.robolectric.Shadows.shadowOf(p).getState());
        a.findViewById(com.syvolin.fly360.R.id.pause).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        System.out.println("clock=" + android.os.SystemClock.uptimeMillis() + " after play: playing=" + p.isPlaying() + " pos=" + p.getCurrentPosition());
        android.widget.SeekBar sb = a.findViewById(com.syvolin.fly360.R.id.mediacontroller_progress);
        android.widget.SeekBar.OnSeekBarChangeListener l = org.robolectric.Shadows.shadowOf(sb).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(sb); sb.setProgress(750); l.onProgressChanged(sb, 750, true); l.onStopTrackingTouch(sb);
        System.out.println("clock=" + android.os.SystemClock.uptimeMillis() + " after seek: playing=" + p.isPlaying() + " pos=" + p.getCurrentPosition() + " time=" + ((android.widget.TextView) a.findViewById(com.syvolin.fly360.R.id.time_current)).getText());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        System.out.println("clock=" + android.os.SystemClock.uptimeMillis() + " after seek+100: playing=" + p.isPlaying() + " pos=" + p.getCurrentPosition());
        png(a, "/tmp/mp_seek.png");
        View decor = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/mp_open.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void photo() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        File pics = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "360fly");
        pics.mkdirs();
        File f = new File(pics, "Harbour.jpg");
        try (InputStream in = getClass().getResourceAsStream("/camera/photo1.jpg")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FlyMediaPlayerActivity.class);
        i.putExtra("video_src", "VIDEO_SRC_LOCAL");
        i.putExtra("video_url", f.getAbsolutePath());
        i.putExtra("full_res_video_url", f.getAbsolutePath());
        i.putExtra("state_extra", FlyMediaPlayerActivity.FlyMediaPlayerState.Normal);
        i.putExtra("HEART_EDIT_ENABLED_EXTRA", true);
        i.putExtra("THUMBNAIL_SELECT_ENABLED_EXTRA", true);
        i.putExtra("proj_list", (Serializable) CameraProfileLoader.loadProjections("t", RuntimeEnvironment.getApplication()).get(1));
        FlyMediaPlayerActivity a = Robolectric.buildActivity(FlyMediaPlayerActivity.class, i).setup().get();
        for (int k = 0; k < 20; k++) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(20); }
        System.out.println("PHOTO controller=" + a.getPlayerController() + " gl=" + a.getGlSurface() + " src=" + com.syvolin.library360.activities.PlaybackActivity.getVideoSrc());
        dump(a.getWindow().getDecorView(), "");
        png(a, "/tmp/mp_photo.png");
    }
}
