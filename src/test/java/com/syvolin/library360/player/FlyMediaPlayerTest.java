/*
 * Drives FlyMediaPlayer under Robolectric to check which backend it settles on and what its
 * listeners report. ShadowMediaPlayer is given media info for each data source that should play.
 * The prepare helper builds a player, prepares it asynchronously and idles the main looper so the
 * queued prepared or error callbacks fire, counting them in the test's fields.
 */
package com.syvolin.library360.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Which player plays a source: ExoPlayer by default (here a stand-in that fails on prepare), the
 * platform MediaPlayer when ExoPlayer fails or for Android resources, and an error when neither
 * can.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlyMediaPlayerTest {
    /**
     * A fresh temporary directory per test holds the media files; they are empty, so only the
     * media info registered with the shadow makes them playable.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts prepared callbacks and collects error (what, extra) pairs across every player a test
     * prepares, so later assertions count all of them.
     */
    private int prepared;
    private final List<int[]> errors = new ArrayList<>();

    /** Prepares a new player on uri, the way VideoPlaybackController does, and runs its messages. */
    private FlyMediaPlayer prepare(Uri uri) throws Exception {
        FlyMediaPlayer player = new FlyMediaPlayer();
        player.setDataSource(context, uri);
        player.prepareAsync();
        // Listeners are attached after prepareAsync; the callbacks still reach them because they
        // only run when the looper is idled below.
        player.setOnPreparedListener(mp -> prepared++);
        player.setOnErrorListener((mp, what, extra) -> errors.add(new int[]{what, extra}));
        // Runs the pending main-looper messages so the prepared or error callbacks are delivered
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
        return player;
    }

    @Test
    public void whatExoPlayerCannotPlayThePlatformPlayerPlaysAndWhatNeitherCanIsAnError() throws Exception {
        File video = folder.newFile("clip.mp4");
        // Registering media info of 1534 ms for the file's URI lets the platform player prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(video)), new ShadowMediaPlayer.MediaInfo(1534, 0));
        // A plain path, as the Phone tab passes it.
        FlyMediaPlayer player = prepare(Uri.parse(video.getAbsolutePath()));
        // The file ends up in MediaPlayer mode, is already playing after prepare, and reports the
        // registered 1534 ms duration.
        assertEquals(FlyMediaPlayer.Mode.MediaPlayer, player.getMode());
        assertTrue(player.isPlaying());
        assertEquals(1534, player.getDuration());
        assertEquals(1, prepared);
        assertTrue(errors.isEmpty());

        // broken.mp4 has no registered media info, so the platform player fails as well and an
        // error is reported instead of a prepared callback.
        FlyMediaPlayer broken = prepare(Uri.fromFile(folder.newFile("broken.mp4")));
        assertFalse(broken.isPlaying());
        assertEquals(1, errors.size());
        // Errors holds just this one entry, with what 1 and extra -1010, since the first player
        // reported none.
        assertArrayEquals(new int[]{1, -1010}, errors.get(0));
    }

    @Test
    public void anAndroidResourceGoesStraightToThePlatformPlayer() throws Exception {
        // An android.resource URI naming raw/guide in the app's package; the shadow still needs
        // media info registered for it.
        Uri raw = Uri.parse("android.resource://" + context.getPackageName() + "/raw/guide");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, raw), new ShadowMediaPlayer.MediaInfo(2000, 0));
        FlyMediaPlayer player = prepare(raw);
        assertEquals(FlyMediaPlayer.Mode.MediaPlayer, player.getMode());
        assertEquals(1, prepared);
        // Unlike the file case, this player is prepared but does not play until start is called.
        assertFalse(player.isPlaying());
        player.start();
        assertTrue(player.isPlaying());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aPlayerSetToThePlatformModeTakesAContextUri() throws Exception {
        File video = folder.newFile("platform.mp4");
        Uri uri = Uri.fromFile(video);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(1200, 0));
        // Built directly in MediaPlayer mode, the player takes the context and URI, prepares
        // synchronously and plays with the registered 1200 ms duration.
        FlyMediaPlayer player = new FlyMediaPlayer(FlyMediaPlayer.Mode.MediaPlayer);
        player.setDataSource(context, uri);
        player.prepare();
        player.start();
        assertTrue(player.isPlaying());
        assertEquals(1200, player.getDuration());
    }
}
