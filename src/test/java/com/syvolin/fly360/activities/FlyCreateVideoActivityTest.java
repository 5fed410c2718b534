/*
 * Walks one clip through the edit flow. The player marks a span of Beach.mp4 and hands it to
 * FlyCreateVideoActivity, whose cut output is then opened in Preview and saved from there. Each
 * screen is built from the intent the previous one started, so the steps only work in this order.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.syvolin.fly360.R;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Clip capture in the player, Edit, and the CUT FlyCreateVideoActivity runs on the marked part of
 * a local video (mp4parser, no codec), up to the player it opens on the new clip in Preview, and
 * the clip saved from there.
 */
public class FlyCreateVideoActivityTest extends PlayerEditTest {

    @Test
    public void aMarkedClipIsCutIntoANewFileThatOpensInPreviewAndIsSavedAsA360Video() throws Exception {
        File file = video("Beach.mp4");
        FlyMediaPlayerActivity player = open(fromPhoneTab());
        revolverMenu(player, 2);
        PlayerControllerView controls = player.getPlayerController().getControllerView();
        // Seeking to 100 and then to 800, with a revolver toggle after each seek, marks the start
        // and the end that come out as the segment 0.2 to 1.6 checked below.
        seek(player, 100);
        controls.getRevolverToggleImageView().performClick();
        seek(player, 800);
        controls.getRevolverToggleImageView().performClick();
        idle(3);
        View done = controls.getPlayerNavView().getDoneButton();
        // After both marks are set, the Done button is visible.
        assertEquals(View.VISIBLE, done.getVisibility());
        png(player, "fly360-edit-clip-capture.png");
        done.performClick();
        idle(2);

        Intent create = started(FlyCreateVideoActivity.class);
        assertEquals(OffscreenRenderThread.Mode.CUT, create.getSerializableExtra("mode"));
        assertEquals(file.getAbsolutePath(), create.getStringExtra("videoUrl"));
        assertArrayEquals(new float[]{0.2f, 1.6f}, create.getFloatArrayExtra("segments"), 0.01f);
        // Handing the marked span on finishes the player.
        assertTrue(player.isFinishing());

        FlyCreateVideoActivity screen = Robolectric.buildActivity(FlyCreateVideoActivity.class, create).setup().get();
        // idle and await give the cut time to finish before the completion text and the preview
        // button are used.
        idle(30);
        await(() -> screen.findViewById(R.id.clip_complete_text).getVisibility() == View.VISIBLE);
        png(screen, "fly360-edit-create.png");
        screen.findViewById(R.id.edit_preview).performClick();
        Intent preview = started(FlyMediaPlayerActivity.class);
        assertEquals(FlyMediaPlayerActivity.FlyMediaPlayerState.Preview, preview.getSerializableExtra("state_extra"));
        assertEquals(file.getAbsolutePath(), preview.getStringExtra("originial_video_url"));
        File clip = new File(preview.getStringExtra("video_url"));
        // The cut clip is a non-empty file smaller than the source, which shows that the cut
        // dropped part of the video.
        assertTrue(clip.length() > 0 && clip.length() < file.length());

        // Saved from the preview, a clip marked without Watch-Me stays a 360° video.
        platformReads(clip, 2);
        // The clip has to be readable by the platform and playable before the preview player is
        // opened on it.
        playable(clip);
        assertEquals(OffscreenRenderThread.Mode.COMPOSER_360, saveFromPreview(open(preview)).getSerializableExtra("mode"));
    }
}
