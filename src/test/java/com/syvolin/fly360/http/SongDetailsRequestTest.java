/*
 * Drives MusicManager.fetchSongDetail for a song uuid the server does not know, and checks how the
 * failure is reported. A local broadcast receiver collects SONG_DETAILS_FAILED intents. The
 * SoundtrackOverlayView passed in collects the uuids of failed downloads, and the song's stream
 * URL is checked afterwards. The MusicManager singleton is cleared before each test, so the
 * request does not reuse an instance left by an earlier test.
 */
package com.syvolin.fly360.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.utils.MusicManager;
import com.syvolin.library360.playerOverlayViews.SoundtrackOverlayView;
import com.syvolin.library360.songs.Song;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A song's details asked of the cloud stand-in for a song it does not know. */
public class SongDetailsRequestTest extends FlyAppTest {

    @Before
    public void forgetMusicManager() throws Exception {
        // Clears MusicManager's private static instance field by reflection; setAccessible is
        // needed because the field is private.
        Field instance = MusicManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void anUnknownSongFailsIsMarkedNotDownloadedAndListedAsADownloadError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The song's uuid, NoSuchSong, is the one the server has no details for.
        Song song = new Song(new JSONObject("{\"uuid\":\"NoSuchSong\",\"name\":\"Gone\",\"href\":\"\",\"duration\":\"0:10\",\"status\":\"STATUS_DOWLOADING\"}"));
        SoundtrackOverlayView overlay = new SoundtrackOverlayView(app);
        // The overlay starts with an empty error list, so after the failure it should hold exactly
        // this song's uuid.
        overlay.setSongDownloadErrorUuidList(new ArrayList<>());
        List<Intent> failed = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failed.add(intent);
            }
        }, new IntentFilter("SONG_DETAILS_FAILED"));

        MusicManager.getInstance(app).fetchSongDetail(song, overlay);
        // Blocks until the receiver has heard at least one failure.
        PhoneMediaTest.await(() -> !failed.isEmpty());

        // Exactly one failure broadcast is expected, not one per retry or listener.
        assertEquals(1, failed.size());
        // The failure must come without the invalid_url extra.
        assertFalse(failed.get(0).hasExtra("invalid_url"));
        assertEquals(Collections.singletonList("NoSuchSong"), overlay.getSongDownloadErrorUuidList());
        // No stream URL is set for a song whose details failed.
        assertNull(song.getStreamUrl());
    }
}
