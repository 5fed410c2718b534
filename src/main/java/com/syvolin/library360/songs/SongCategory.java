/*
 * Builds a category from JSON with its uuid, its name and the songs in "song_set", each turned
 * into a Song in array order.
 */
package com.syvolin.library360.songs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongCategory {

    protected String uuid;
    protected String categoryName;
    protected List<Song> songs;

    public SongCategory( JSONObject json ){

        try {
            this.uuid = json.getString( "uuid" );
            this.categoryName = json.getString( "category_name" );
            // The list is created only after both strings are read, so a missing uuid or
            // category_name leaves songs null. A missing "song_set" leaves the list empty, and an
            // entry that fails keeps the songs parsed before it.
            this.songs = new ArrayList<Song>();

            JSONArray jsonSongs = json.getJSONArray( "song_set" );
            for( int i = 0; i < jsonSongs.length(); ++i ){
                JSONObject song = jsonSongs.getJSONObject( i );
                this.songs.add( new Song( song ) );
            }
        }
        catch( JSONException e ){
            // fields missing from the JSON stay unset
        }
    }

    public String getUuid(){
        return uuid;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<Song> getSongs() {
        return songs;
    }
}
