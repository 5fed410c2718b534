/*
 * Drives the compose screen on a saved clip through its two outcomes. composeIntent builds the
 * extras, engine reads the export thread from the static renderThread field of FlyShareUtils by
 * reflection, and each test starts the screen. One test then hands it the success message, and the
 * other lets the thread run into its encoder failure. Each test joins the thread for up to ten
 * seconds so that it does not outlive the test.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Message;

import com.syvolin.fly360.R;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.playerFilters.GPUFilters;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The compose screen on a saved clip, with the extras the save screen hands it. Its export engine
 * runs, but Robolectric has no video encoder: the engine reports the failure, and the success it
 * reports on a device is handed to the screen as the engine sends it.
 */
public class FlyComposeVideoActivityTest extends PlayerEditTest {

    /**
     * The new clip is named Sunset ride.mp4 in the video folder and is passed as fileName,
     * newVideoFileName, fullpath and thumbUrl, while videoUrl points at the source file the export
     * is given.
     */
    private Intent composeIntent(File source) {
        File clip = new File(videoDir(), "Sunset ride.mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlyComposeVideoActivity.class);
        intent.putExtra("mode", OffscreenRenderThread.Mode.COMPOSER_360);
        intent.putExtra("fileName", clip.getName());
        intent.putExtra("newVideoFileName", clip.getName());
        intent.putExtra("videoUrl", source.getAbsolutePath());
        intent.putExtra("filter", GPUFilters.FilterType.NONE);
        intent.putExtra("fullpath", clip.getAbsolutePath());
        intent.putExtra("videoName", "Sunset ride");
        intent.putExtra("videoDesc", "Along the coast");
        intent.putExtra("thumbUrl", clip.getAbsolutePath());
        intent.putExtra("thumbPath", "/thumbs/Sunset ride.png");
        return intent;
    }

    /** The export thread the screen started, which it registers with FlyShareUtils. */
    private static OffscreenRenderThread engine(FlyComposeVideoActivity screen) throws Exception {
        // The field is read after setup() has started the screen, so the thread it holds is the
        // one this screen registered.
        Field field = com.syvolin.fly360.utils.FlyShareUtils.class.getDeclaredField("renderThread");
        field.setAccessible(true);
        // get(null) works because renderThread is a static field.
        return (OffscreenRenderThread) field.get(null);
    }

    @Test
    public void theExportRunsAndItsSuccessOpensTheUploadScreen() throws Exception {
        File source = video("Beach.mp4", 2, now);
        FlyComposeVideoActivity screen = Robolectric.buildActivity(FlyComposeVideoActivity.class, composeIntent(source)).setup().get();
        OffscreenRenderThread engine = engine(screen);
        // The engine is given the source path, not the new clip's path.
        assertEquals(source.getAbsolutePath(), engine.getInputPath());
        // The screen is handed the message the engine would send, and the assertions below show
        // that it takes the upload path with the title, description, file name and thumbnail
        // passed on.
        screen.handleMessage(Message.obtain(null, 10000));
        Intent upload = started(FlyUploadShareEditClipActivity.class);
        assertEquals("Sunset ride", upload.getStringExtra("video_title"));
        assertEquals("Along the coast", upload.getStringExtra("video_desc"));
        assertEquals("Sunset ride.mp4", upload.getStringExtra("upload_filename"));
        assertEquals("/thumbs/Sunset ride.png", upload.getStringExtra("thumbnail_path"));
        // Handing off to the upload screen finishes the compose screen.
        assertTrue(screen.isFinishing());
        engine.join(10000);
    }

    @Test
    public void withoutAnEncoderTheExportFailsWithAMessage() throws Exception {
        File source = video("Beach.mp4", 2, now);
        FlyComposeVideoActivity screen = Robolectric.buildActivity(FlyComposeVideoActivity.class, composeIntent(source)).setup().get();
        // Waits for the engine to stop without an encoder, then polls until the screen has
        // finished and shown the failure toast.
        engine(screen).join(10000);
        await(screen::isFinishing);
        assertEquals(screen.getString(R.string.video_composing_failed), ShadowToast.getTextOfLatestToast());
        // A failed export leaves no Sunset ride.mp4 in the video folder.
        assertTrue(!new File(videoDir(), "Sunset ride.mp4").exists());
    }
}
