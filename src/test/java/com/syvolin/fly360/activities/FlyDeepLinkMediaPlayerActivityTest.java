/*
 * Checks that VIEW intents for 360fly media resolve to FlyDeepLinkMediaPlayerActivity, and what
 * the activity does with each kind of link. The helper taking a string wraps it in a VIEW intent
 * and calls the other helper. That helper asserts the resolution, builds the activity and polls
 * until it has a player controller or is finishing. The tests then read the intent it started, the
 * static video path and source on PlaybackActivity, or the projection the GL surface took.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.library360.activities.PlaybackActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Links to 360fly media opened from outside the app (a VIEW intent, as a browser or file manager
 * sends it): a local file opens the player, a stream URL plays with the projection its size
 * suggests, and a share link plays the first asset of the cloud video it names.
 */
public class FlyDeepLinkMediaPlayerActivityTest extends PhoneMediaTest {

    private static FlyDeepLinkMediaPlayerActivity view(String uri) throws Exception {
        return view(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** The activity the system picks for the link, started on it, once it plays or gives up. */
    private static FlyDeepLinkMediaPlayerActivity view(Intent intent) throws Exception {
        // Resolving through the package manager checks the manifest's intent filters, so a link
        // the filters miss fails here rather than later.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(FlyDeepLinkMediaPlayerActivity.class.getName(), target.activityInfo.name);
        FlyDeepLinkMediaPlayerActivity link = Robolectric.buildActivity(FlyDeepLinkMediaPlayerActivity.class, intent).setup().get();
        // Polls at most 600 rounds, each idling the main looper 50 ms and sleeping 50 ms, so about
        // 30 seconds of real time. The loop stops once a controller exists or the activity is
        // finishing, and it returns the activity either way, so each test asserts which of the two
        // happened.
        for (int i = 0; i < 600 && (link.getPlayerController() == null) && !link.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return link;
    }

    @Test
    public void aFileLinkOpensThePlayerOnTheLocalVideo() throws Exception {
        File file = video("Beach.mp4", 1, now);
        // A file URI with type video/mp4 is handed off to FlyMediaPlayerActivity as a local source
        // instead of being played here.
        FlyDeepLinkMediaPlayerActivity link = view(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/mp4"));
        Intent player = shadowOf(link).getNextStartedActivity();
        assertEquals(FlyMediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), player.getStringExtra("video_url"));
        assertEquals("VIDEO_SRC_LOCAL", player.getStringExtra("video_src"));
    }

    @Test
    public void aStreamLinkPlaysTheStreamWithTheProjectionItsSizeSuggests() throws Exception {
        String stream = cloudUrl() + "files/sample_3s.mp4";
        // The stream goes URL-encoded in the url parameter, with w and h as the frame size; a 2048
        // by 1024 frame, which is 2:1, ends up with an equirectangular projection.
        FlyDeepLinkMediaPlayerActivity link = view("https://media-host.example/watch?url=" + Uri.encode(stream) + "&w=2048&h=1024");
        assertEquals(stream, PlaybackActivity.getVideoPath());
        assertEquals("VIDEO_SRC_WEB", PlaybackActivity.getVideoSrc());
        assertNotNull(link.getPlayerController().getPlayer());
        assertEquals("equirectangular", link.getGlSurface().getPanoInternals().getProjectionParams().get("type"));
        // The width parsed from w is kept on the activity.
        assertEquals(2048, link.getVideoWidth());
    }

    @Test
    public void aStreamLinkWithoutANumericSizeKeepsTheCamerasProjection() throws Exception {
        String stream = cloudUrl() + "files/sample_3s.mp4";
        // A w that is not a number leaves the width at 0 and the projection at radial, the same
        // projection the share link gets below.
        FlyDeepLinkMediaPlayerActivity link = view("https://media-host.example/watch?url=" + Uri.encode(stream) + "&w=wide&h=1024");
        assertEquals(stream, PlaybackActivity.getVideoPath());
        assertEquals("radial", link.getGlSurface().getPanoInternals().getProjectionParams().get("type"));
        assertEquals(0, link.getVideoWidth());
    }

    @Test
    public void aShareLinkPlaysTheFirstAssetOfTheCloudVideo() throws Exception {
        // The last path segment names the cloud video; the URL of its first asset becomes the
        // playback path.
        FlyDeepLinkMediaPlayerActivity link = view("https://media-host.example/videos/aKQEDxdQesRCUBVu9Jrn8w");
        assertEquals(cloudUrl() + "files/sample_3s.mp4", PlaybackActivity.getVideoPath());
        assertEquals("VIDEO_SRC_WEB", PlaybackActivity.getVideoSrc());
        assertNotNull(link.getPlayerController().getPlayer());
        assertEquals("radial", link.getGlSurface().getPanoInternals().getProjectionParams().get("type"));
        assertFalse(link.isFinishing());
    }

    @Test
    public void aShareLinkToAVideoTheCloudDoesNotHaveEndsWithAnErrorAfterTheTimeout() throws Exception {
        FlyDeepLinkMediaPlayerActivity link = view("https://media-host.example/videos/noSuchVideo");
        // No player controller was made for a video the cloud lacks.
        assertNull(link.getPlayerController());
        // Ten seconds of main-looper time reach the timeout, after which the activity shows the
        // playback error and finishes.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(link.isFinishing());
        assertEquals(link.getString(R.string.video_playback_error), ShadowToast.getTextOfLatestToast());
    }
}
