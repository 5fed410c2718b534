package com.syvolin.fly360.json;

import com.syvolin.library360.songs.SongCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses the song list the music service sends: an array of categories (also accepted inside an
 * object's "results"), each read by SongCategory from its uuid, category_name and song_set.
 */
public class SongListParser {

    /**
     * Returns the categories in the order sent, or null when the text is not such a list.
     */
    public static List<SongCategory> parseSongList(String json) {
        try {
            Object value = new JSONTokener(json).nextValue();
            JSONArray array;
            if (value instanceof JSONObject) {
                array = ((JSONObject) value).getJSONArray("results");
            } else if (value instanceof JSONArray) {
                array = (JSONArray) value;
            } else {
                return null;
            }

            List<SongCategory> categories = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                categories.add(new SongCategory(array.getJSONObject(i)));
            }
            return categories;
        } catch (JSONException e) {
            return null;
        }
    }
}
