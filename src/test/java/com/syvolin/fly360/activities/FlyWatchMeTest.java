package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.syvolin.library360.controls.PlayerControllerNavView;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.modelRenderers.ModelRenderer;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.playerExport.PlaybackPositionManager;
import com.syvolin.library360.playerExport.WayPointManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Watch-Me and waypoints in the player: the view path the renderer records while Watch-Me runs
 * and the waypoints it adds, handed with the clip to FlyCreateVideoActivity and from it to the
 * preview. The renderer records on the GL thread, which does not run under Robolectric: the test
 * draws each frame as that thread would.
 */
public class FlyWatchMeTest extends PlayerEditTest {

    private static void seekAndDraw(FlyMediaPlayerActivity player, int progress) throws Exception {
        seek(player, progress);
        drawFrame(player);
    }

    @Test
    public void aWatchMePathAndWaypointsAreRecordedAndKeptWithTheClip() throws Exception {
        video("Beach.mp4");
        FlyMediaPlayerActivity player = open(fromPhoneTab());
        ModelRenderer renderer = player.getGlSurface().getSourceRenderer().getActiveRenderer();
        PlayerControllerView controls = player.getPlayerController().getControllerView();
        PlayerControllerNavView nav = controls.getPlayerNavView();

        revolverMenu(player, 1);
        assertTrue(renderer.isWatchMeMode());
        seekAndDraw(player, 100);
        controls.getRevolverToggleImageView().performClick();
        for (int progress = 200; progress <= 800; progress += 200) {
            seekAndDraw(player, progress);
        }
        controls.getRevolverToggleImageView().performClick();
        // Waypoints at 0.4 s and 1.6 s of the path.
        for (int progress : new int[]{200, 800}) {
            seekAndDraw(player, progress);
            nav.getAddWayPointButton().performClick();
            drawFrame(player);
        }
        assertEquals(2, renderer.getWayPointManager().getWayPoints().size());
        assertTrue(renderer.getPlaybackPositionManager().hasSegments());
        png(player, "fly360-edit-watch-me.png");

        assertEquals(View.VISIBLE, nav.getDoneButton().getVisibility());
        nav.getDoneButton().performClick();
        idle(2);
        Intent create = started(FlyCreateVideoActivity.class);
        WayPointManager waypoints = (WayPointManager) create.getSerializableExtra("waypointmanager");
        List<WayPointManager.WayPoint> points = waypoints.getWayPoints();
        assertEquals(0.4f, points.get(0).getTime(), 0.01f);
        // The span of the waypoints is the clip.
        float[] segments = create.getFloatArrayExtra("segments");
        assertEquals(points.get(0).getTime(), segments[0], 0f);
        assertEquals(points.get(1).getTime(), segments[1], 0f);
        assertTrue(((PlaybackPositionManager) create.getSerializableExtra("playbackpositionmanager")).hasSegments());

        FlyCreateVideoActivity screen = Robolectric.buildActivity(FlyCreateVideoActivity.class, create).setup().get();
        idle(30);
        await(() -> screen.findViewById(com.syvolin.fly360.R.id.clip_complete_text).getVisibility() == View.VISIBLE);
        screen.findViewById(com.syvolin.fly360.R.id.edit_preview).performClick();
        Intent preview = started(FlyMediaPlayerActivity.class);
        // In the clip, which starts at the first waypoint, the waypoints start at 0.
        List<WayPointManager.WayPoint> kept = ((WayPointManager) preview.getSerializableExtra("waypointmanager")).getWayPoints();
        assertEquals(0f, kept.get(0).getTime(), 0.001f);
        assertEquals(1.2f, kept.get(1).getTime(), 0.01f);
        assertTrue(((PlaybackPositionManager) preview.getSerializableExtra("playbackpositionmanager")).hasSegments());

        // What the platform would read from the new clip, which Robolectric cannot.
        File clip = new File(preview.getStringExtra("video_url"));
        platformReads(clip, 2);
        playable(clip);
        FlyMediaPlayerActivity previewPlayer = open(preview);
        assertEquals(2, previewPlayer.getGlSurface().getSourceRenderer().getActiveRenderer().getWayPointManager().getWayPoints().size());
        // Its view path makes the saved clip a cropped (flat) video.
        assertEquals(OffscreenRenderThread.Mode.COMPOSER_CROPPED, saveFromPreview(previewPlayer).getSerializableExtra("mode"));
    }
}
