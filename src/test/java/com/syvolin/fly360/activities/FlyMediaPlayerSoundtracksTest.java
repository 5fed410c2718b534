package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.syvolin.fly360.R;
import com.syvolin.fly360.utils.MusicManager;
import com.syvolin.library360.playerOverlayViews.SoundtrackOverlayView;
import com.syvolin.library360.songs.Song;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Soundtracks in the player's preview of a clip, from the cloud stand-in: the song list ("music") fetched when the
 * player resumes, the soundtracks panel, and a song's details ("music/<uuid>") and file
 * downloaded into the music folder when its download button is tapped, then played and applied.
 */
public class FlyMediaPlayerSoundtracksTest extends PlayerEditTest {

    /**
     * MusicManager is a singleton that keeps the first test application's context and songs. The
     * download checks the internet first, here at the cloud stand-in.
     */
    @Before
    public void forgetMusicManager() throws Exception {
        System.setProperty("fly360.connectivity.url", cloudUrl() + "generate_204");
        Field instance = MusicManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LibraryCommonUtils.deleteRecursively(LibraryCommonUtils.getMusicDir(RuntimeEnvironment.getApplication()));
    }

    private static List<View> withId(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                withId(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    @Test
    public void aSongFromTheCloudListIsDownloadedIntoTheMusicFolderAndApplied() throws Exception {
        FlyMediaPlayerActivity player = open(preview(video("Beach.mp4")));
        MusicManager music = MusicManager.getInstance(player);
        await(() -> music.getCategories() != null);
        assertEquals("Rock", music.getCategories().get(0).getCategoryName());

        player.findViewById(R.id.soundtracks).performClick();
        idle(3);
        SoundtrackOverlayView overlay = player.getPlayerController().getControllerView().getPlayerControllerSoundtracksOverlayView();
        assertTrue(overlay.isControllerShowing());
        List<View> downloads = withId(overlay, R.id.song_download_image, new ArrayList<>());
        assertEquals(2, downloads.size());
        png(player, "fly360-edit-soundtracks.png");

        downloads.get(0).performClick();
        // The details update the song MusicManager holds, which is the one then downloaded.
        await(() -> "STATUS_DOWLOADED".equals(music.findSong("8VdWzkTUnviRZPu8WYYSDa").getStatus()));
        Song song = music.findSong("8VdWzkTUnviRZPu8WYYSDa");
        File file = new File(LibraryCommonUtils.getMusicDir(player), song.getUuid() + ".m4a");
        assertTrue(file.length() > 1000);
        assertTrue(song.getStreamUrl().endsWith("/files/open_road.wav"));
        assertNotNull(player.getSharedPreferences(player.getPackageName() + "_preferences", 0).getString("waSongListJson", null));

        // Played from its row and applied, without Motion opened first: the video plays on with it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(30000, 10));
        withId(overlay, R.id.song_play_image, new ArrayList<>()).get(0).performClick();
        idle(3);
        overlay.getApplyButton().performClick();
        idle(3);
        assertTrue(player.getPlayerController().getPlayer().isPlaying());
        Field name = FlyMediaPlayerActivity.class.getDeclaredField("soundtrackName");
        name.setAccessible(true);
        assertEquals(song.getUuid(), name.get(player));
    }
}
