/*
 * Checks which shapes of song-list JSON SongListParser.parseSongList accepts. A bare array of
 * categories, or an object holding a results array, gives SongCategory objects. An object without
 * results, a JSON string or non-JSON text each give null.
 */
package com.syvolin.fly360.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvolin.library360.songs.SongCategory;

import java.util.List;

import com.syvolin.fly360.FlyAppTest;

import org.junit.Test;

/** The song list as the music service may send it. */
public class SongListParserTest extends FlyAppTest {

    /**
     * One category, Rock, holding one song, s1. It is reused both bare and wrapped in results.
     */
    private static final String CATEGORY = "{\"uuid\":\"c1\",\"category_name\":\"Rock\",\"song_set\":[{\"uuid\":\"s1\",\"name\":\"Open Road\",\"href\":\"h\",\"duration\":\"0:08\",\"status\":\"STATUS_NOT_DOWLOADED\"}]}";

    @Test
    public void readsAListOrAResultsPageAndRejectsAnythingElse() {
        List<SongCategory> list = SongListParser.parseSongList("[" + CATEGORY + "]");
        assertEquals("Rock", list.get(0).getCategoryName());
        assertEquals("s1", list.get(0).getSongs().get(0).getUuid());
        assertEquals(1, SongListParser.parseSongList("{\"results\":[" + CATEGORY + "]}").size());
        // A JSON object without a results key is rejected with null, not read as an empty list.
        assertNull(SongListParser.parseSongList("{\"detail\":\"Not found.\"}"));
        assertNull(SongListParser.parseSongList("\"music\""));
        assertNull(SongListParser.parseSongList("<html>"));
    }
}
