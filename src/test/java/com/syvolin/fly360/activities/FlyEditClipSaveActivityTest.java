/*
 * Covers the save screen reached from a captured thumbnail. saveScreen puts Beach.mp4 in the video
 * folder, opens the player from the phone tab and gives it a 64 by 32 blue bitmap as the captured
 * frame. It then builds the save screen from the intent the player starts. type fills the title
 * and description and idles the main looper so that work queued by the edits runs. One test saves
 * under a new title; the other uses a title that clashes with a file already present, first
 * cancelling and then confirming the overwrite.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import com.syvolin.fly360.R;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The save screen a clip's thumbnail leads to: the player hands it the frame its renderer captured
 * (no GL draws under Robolectric, so the test gives the player that frame), then the title and
 * description are saved to the new clip's properties, the thumbnail is renamed after the title and
 * the compose screen is opened.
 */
public class FlyEditClipSaveActivityTest extends PlayerEditTest {

    /** Opens the player on Beach.mp4 and hands it the frame picked as the clip's thumbnail. */
    private FlyEditClipSaveActivity saveScreen() throws Exception {
        video("Beach.mp4");
        FlyMediaPlayerActivity player = open(fromPhoneTab());
        Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The player writes the frame to a thumbnail file and finishes, and the save intent
        // carries that file's path as thumb_path.
        player.onBitmapCaptured(frame);
        await(player::isFinishing);
        Intent save = started(FlyEditClipSaveActivity.class);
        assertTrue(new File(save.getStringExtra("thumb_path")).isFile());
        return Robolectric.buildActivity(FlyEditClipSaveActivity.class, save).setup().get();
    }

    private static void type(FlyEditClipSaveActivity screen, String title, String desc) {
        ((EditText) screen.findViewById(R.id.clip_capture_video_title)).setText(title);
        ((EditText) screen.findViewById(R.id.clip_capture_video_desc)).setText(desc);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void saveWritesTitleAndDescriptionRenamesTheThumbnailAndOpensTheComposer() throws Exception {
        FlyEditClipSaveActivity screen = saveScreen();
        File thumb = new File(screen.getThumbPath());
        png(screen, "fly360-edit-save.png");
        // Before any title is typed, the Save button is disabled.
        assertFalse(screen.findViewById(R.id.save_inf_button).isEnabled());

        type(screen, "Sunset ride", "Along the coast");
        screen.findViewById(R.id.save_inf_button).performClick();

        File clip = new File(videoDir(), "Sunset ride.mp4");
        // The title and description go into the properties of the file named after the title plus
        // .mp4, here Sunset ride.mp4 in the video folder.
        Properties props = PropertyUtils.loadProperties(clip.getAbsolutePath());
        assertEquals("Sunset ride", props.getProperty("content_name"));
        assertEquals("Along the coast", props.getProperty("content_desc"));
        // The thumbnail is renamed within its own folder: the old file is gone and the title plus
        // .png takes its place.
        File renamed = new File(thumb.getParentFile(), "Sunset ride.png");
        assertTrue(renamed.isFile());
        assertFalse(thumb.exists());

        Intent compose = started(FlyComposeVideoActivity.class);
        assertEquals(OffscreenRenderThread.Mode.COMPOSER_360, compose.getSerializableExtra("mode"));
        assertEquals(clip.getAbsolutePath(), compose.getStringExtra("fullpath"));
        // videoUrl stays the source video, while fullpath is the new clip's path.
        assertEquals(new File(videoDir(), "Beach.mp4").getAbsolutePath(), compose.getStringExtra("videoUrl"));
        assertEquals(renamed.getAbsolutePath(), compose.getStringExtra("thumbPath"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTitleOfAnExistingVideoAsksBeforeOverwritingIt() throws Exception {
        FlyEditClipSaveActivity screen = saveScreen();
        // A BEACH.MP4 already in the folder clashes with the title BEACH (the extension in either case).
        type(screen, "BEACH", "");
        // The clashing file is created after typing, so that it exists when Save checks for it.
        video("BEACH.MP4", 1, now);
        screen.findViewById(R.id.save_inf_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_exists_title), shadowOf(dialog).getTitle().toString());
        // The negative button cancels the save: the screen stays open and the existing file's
        // properties get no title.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        assertEquals(null, PropertyUtils.loadProperties(new File(videoDir(), "BEACH.mp4").getAbsolutePath()).getProperty("content_name"));

        screen.findViewById(R.id.save_inf_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("BEACH", PropertyUtils.loadProperties(new File(videoDir(), "BEACH.mp4").getAbsolutePath()).getProperty("content_name"));
        assertEquals(new File(videoDir(), "BEACH.mp4").getAbsolutePath(), started(FlyComposeVideoActivity.class).getStringExtra("fullpath"));
    }
}
