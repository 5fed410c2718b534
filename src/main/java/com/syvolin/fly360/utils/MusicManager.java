/*
 * Holds the app's song categories as a singleton. It restores them from JSON cached in the default
 * SharedPreferences on construction and starts web requests for the song list and single-song
 * details, passing itself to each request. setSongList replaces the categories and saves the JSON
 * only when it differs from what was last loaded or saved. Lookups scan every category, and
 * updateSongPath changes the stream URL of a song in place.
 */
package com.syvolin.fly360.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.FlyParcelableNameValuePair;
import com.syvolin.fly360.http.SongDetailsRequest;
import com.syvolin.fly360.http.WebSongListRequest;
import com.syvolin.fly360.json.SongListParser;
import com.syvolin.library360.playerOverlayViews.SoundtrackOverlayView;
import com.syvolin.library360.songs.Song;
import com.syvolin.library360.songs.SongCategory;
import com.syvolin.library360.songs.SongCategoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicManager implements SongCategoryProvider
{
    /**
     * Null until a saved list is loaded or setSongList is called. getCategories can therefore
     * return null, while getAllSongs returns an empty list.
     */
    private List<SongCategory> songs;
    private Context context;
    /**
     * Starts as "" so the first non-empty list passed to setSongList is always saved.
     */
    private String songListJson = "";
    /**
     * Created on the first getInstance call with the context given then; contexts passed later are
     * ignored.
     */
    private static MusicManager instance;

    private MusicManager(Context context)
    {
        this.context = context;
        loadSavedSongs();
    }

    public static MusicManager getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new MusicManager( context);
        }
        return instance;
    }

    /**
     * Case-insensitive match on uuid. The break only exits the inner loop, so later categories are
     * still scanned and the last match wins. Returns null when nothing matches or no list is held.
     */
    public Song findSong( String uuid )
    {
        Song song = null;
        if( songs != null )
        {
            for( SongCategory category : songs )
            {
                for( Song item : category.getSongs() )
                {
                    if( item.getUuid().equalsIgnoreCase( uuid ) )
                    {
                        song = item;
                        break;

                    }
                }
            }
        }
        return song;
    }

    /**
     * Sends a GET to "music". Any exception from starting the task is printed and swallowed.
     */
    public void fetchSongList()
    {
        WebSongListRequest musicTask = new WebSongListRequest( context, this );
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put( "HTTP_REQUEST_PATH_KEY", "music" );
        requestParams.put( "HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET );

        try
        {
            musicTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, requestParams );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET to "music/" plus the song's uuid with an empty parameter list. The request also
     * receives the overlay view.
     */
    public void fetchSongDetail( Song song, SoundtrackOverlayView soundtrackOverlayView )
    {
        SongDetailsRequest songDetailsRequest = new SongDetailsRequest( context, this, song, soundtrackOverlayView );
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put( "HTTP_REQUEST_PATH_KEY", "music/" + song.getUuid() );
        requestParams.put( "HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET );

        ArrayList<FlyParcelableNameValuePair> parameters = new ArrayList<FlyParcelableNameValuePair>();
        requestParams.put( "HTTP_REQUEST_PARAMETERS_KEY", parameters );


        try
        {
            songDetailsRequest.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, requestParams );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * If no JSON is saved, songs stays null and songListJson stays "".
     */
    synchronized private void loadSavedSongs()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext() );
        String json = pref.getString( "waSongListJson", null );
        if( json != null )
        {
            this.songs = SongListParser.parseSongList( json );
            songListJson = json;
        }
    }

    synchronized private void saveSongList(String json)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext() ).edit();
        editor.putString( "waSongListJson", json );
        editor.apply();
    }

    @Override
    public List<SongCategory> getCategories()
    {
        return songs;
    }

    /**
     * Returns a new flattened list, so changes to it do not touch the categories.
     */
    synchronized public List<Song> getAllSongs()
    {
        List<Song> songs = new ArrayList<>();
        if( this.songs != null )
        {
            for( SongCategory category : this.songs )
            {
                songs.addAll( category.getSongs() );
            }
        }

        return songs;
    }

    /**
     * The list is always replaced, but the JSON is written only when it differs textually from the
     * cached copy; for example, receiving the same JSON again causes no write. json must be
     * non-null, since compareTo is called on it.
     */
    synchronized public void setSongList( List<SongCategory> songs, String json )
    {
        this.songs = songs;
        if( json.compareTo( songListJson ) != 0 )
        {
            saveSongList( json );
            songListJson = json;
        }
    }

    /**
     * Same last-match scan as findSong. It sets the stream URL on the matching Song object itself
     * and returns null when there is no match.
     */
    synchronized public Song updateSongPath( String songUuid, String path )
    {
        Song updatedSong = null;
        if( songs != null )
        {
            for( SongCategory category : songs )
            {
                for( Song song : category.getSongs() )
                {
                    if( song.getUuid().equalsIgnoreCase( songUuid ) )
                    {
                        song.setStreamUrl( path );
                        updatedSong = song;
                        break;

                    }
                }
            }
        }

        return (updatedSong);
    }
}
