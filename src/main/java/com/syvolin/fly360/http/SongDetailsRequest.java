/*
 * Turns a song-details reply into a resolved song and tells the app whether it worked.
 * onBodyReceived parses the JSON, takes the uuid and the first asset's download_url, and hands
 * them to the MusicManager to update the song's path. It then records one of three result strings
 * through setResult. handleResult, called from onPostExecute, compares the string it is given and
 * updates the overlay's list of failed uuids. It then sends a local SONG_DETAILS_SUCCESS or
 * SONG_DETAILS_FAILED broadcast. The builder, soundtrack and overlay are set in the constructor
 * and shared by these steps.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.syvolin.fly360.R;
import com.syvolin.fly360.utils.MusicManager;
import com.syvolin.library360.playerOverlayViews.SoundtrackOverlayView;
import com.syvolin.library360.songs.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongDetailsRequest extends WebAsyncRequest {

    @Override
    protected void onPostExecute( String result ) {
        handleResult( (String) result );
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void handleResult( String result ) {
        // The parent's handling runs first. After it, result must be non-null, because each branch
        // calls result.equals and a null would throw NullPointerException.
        super.handleResult( result );
        Log.i( "FlyWebSongDetailsRequest", "Result is: " + result );
        if( result.equals( "SUCCESS" ) ) {
            Log.i( "FlyWebSongDetailsRequest", "Get Soundtrack details Success" );
            // getHost() must be non-null here and in both failure branches. Only the list itself
            // may be null, and then the uuid bookkeeping is skipped.
            if (getHost().getSongDownloadErrorUuidList() != null) {

                if (getHost().getSongDownloadErrorUuidList().contains(getSoundtrack().getUuid()))
                    getHost().getSongDownloadErrorUuidList().remove(getSoundtrack().getUuid());
            }
            // Success broadcasts carry the soundtrack uuid so receivers can tell which song
            // resolved. The failure broadcasts below carry no uuid.
            Intent resultIntent = new Intent( "SONG_DETAILS_SUCCESS" );
            resultIntent.putExtra( "SOUNDTRACK_UUID", getSoundtrack().getUuid() );
            LocalBroadcastManager.getInstance( context ).sendBroadcast( resultIntent );
        }else if(result.equals("invalid_url") ) {

            Log.i( "FlyWebSongDetailsRequest", "Invalid url");
            if (getHost().getSongDownloadErrorUuidList() != null)
                getHost().getSongDownloadErrorUuidList().add(getSoundtrack().getUuid());
            cancel(true);
            // Only the invalid-URL failure shows a toast to the user.
            Toast.makeText(context, R.string.invalid_url, Toast.LENGTH_SHORT).show();

            Intent resultIntent = new Intent( "SONG_DETAILS_FAILED" );
            // The invalid_url extra sets this failure apart from the server-error and cancellation
            // broadcasts, which send SONG_DETAILS_FAILED with no extras.
            resultIntent.putExtra("invalid_url",  "invalid_url");
            LocalBroadcastManager.getInstance( context ).sendBroadcast( resultIntent );
        } else { // SERVER_ERROR
            // Any result other than the two strings above lands here as a failure, not only
            // SERVER_ERROR.
            Log.i( "FlyWebSongDetailsRequest", "Server error catch" );
            if (getHost().getSongDownloadErrorUuidList() != null)
                getHost().getSongDownloadErrorUuidList().add(getSoundtrack().getUuid());
            cancel(true);
            Log.i( "FlyWebSongDetailsRequest", "Get Soundtrack details Fail" );
            Intent resultIntent = new Intent( "SONG_DETAILS_FAILED" );
            LocalBroadcastManager.getInstance( context ).sendBroadcast( resultIntent );
        }
    }

    @Override
    protected void onResponseStart() {
    }

    @Override
    protected void onBodyReceived( String body ) {

        JSONObject json = null;
        String download_url = "";
        String uuid = "";
        Song song = null;

        try {
            json = new JSONObject( body );
            uuid = json.getString( "uuid" );
            JSONArray content = json.getJSONArray("asset_set");
            // Only the first element of asset_set is used. An empty array makes getJSONObject(0)
            // throw JSONException, which is caught below. For example, {"uuid":"a","asset_set":[]}
            // ends with result invalid_url and the soundtrack marked not downloaded.
            JSONObject file = content.getJSONObject( 0 );
            download_url = file.getString("download_url");
            // A null Song from the builder is treated as an invalid URL.
            song = builder.updateSongPath( uuid, download_url );

            if ( song == null ) {

                setResult( "invalid_url" );
                // The status goes on the soundtrack given to the constructor, not on a parsed
                // song.
                SongDetailsRequest.this.getSoundtrack().setStatus("STATUS_NOT_DOWLOADED");
            }
            else
                setResult( "SUCCESS" );
        } catch ( JSONException e ) {
            if(song == null){
                setResult( "invalid_url" );

            }else {
                setResult( "SERVER_ERROR" );
            }
            SongDetailsRequest.this.getSoundtrack().setStatus("STATUS_NOT_DOWLOADED");
        }
    }

    /**
     * The overlay's error-uuid list is read and changed by handleResult, so it must be set before
     * a result is handled.
     */
    private SoundtrackOverlayView overlay = null;
    public SoundtrackOverlayView getHost(){
        return overlay;
    }
    public void setOverlay(SoundtrackOverlayView overlay){
        this.overlay = overlay;
    }

    /**
     * Turns a uuid and download URL into a Song; a null return means the URL is taken as invalid.
     */
    private MusicManager builder   = null;
    private Song         soundtrack= null;
    public Song getSoundtrack(){
        return soundtrack;
    }
    public void setSoundtrack( Song soundtrack ) {
        this.soundtrack = soundtrack;
    }

    @Override
    protected void onCancelled() {
        Log.i("FlyWebSongDetailsRequest", "onCancelled() called");
        super.cancel(true );
        Log.i( "FlyWebSongDetailsRequest", "Get Soundtrack details Fail" );
        // Cancellation broadcasts a bare SONG_DETAILS_FAILED and leaves the error-uuid list
        // untouched.
        Intent resultIntent = new Intent( "SONG_DETAILS_FAILED" );
        LocalBroadcastManager.getInstance( context ).sendBroadcast( resultIntent );
    }

    /**
     * handleResult needs both overlay and soundtrack to be non-null.
     */
    public SongDetailsRequest( Context context, MusicManager builder, Song soundtrack, SoundtrackOverlayView overlay){
        super( context );
        this.builder   = builder;
        setOverlay( overlay );
        setSoundtrack( soundtrack );
    }
}
