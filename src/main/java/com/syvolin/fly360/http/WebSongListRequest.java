/*
 * Fetches the soundtrack list. A JSON body is parsed into song categories and handed, together
 * with the raw JSON, to the MusicManager given at construction, and the outcome is announced
 * through local broadcasts. A SUCCESS result broadcasts SONG_LIST_SUCCESS; any other result, or a
 * cancellation, broadcasts SONG_LIST_FAILED.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.fly360.utils.MusicManager;
import com.syvolin.fly360.json.SongListParser;
import com.syvolin.library360.songs.SongCategory;

import java.util.List;

public class WebSongListRequest extends WebAsyncRequest
{
    private MusicManager songListListener = null;

	@Override
	protected void onPostExecute(String result)
	{
		handleResult(result);
	}
	
	public WebSongListRequest(Context c, MusicManager listener)
	{
		super(c);
        this.songListListener = listener;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected void onResponseStart()
	{
	}
	
	@Override
	protected void onBodyReceived(String responseString)
	{
		// The listener from the constructor is called without a check, so it must be non-null.
		List<SongCategory> songs = SongListParser.parseSongList(responseString);
        songListListener.setSongList(songs, responseString);
	}

	@Override
	protected void handleResult(String result)
	{
		super.handleResult(result);
		Log.i("FlyWebSongListRequest", "Result is: " + result);
		// result must be non-null here, because equals is called on it.
		if (result.equals("SUCCESS"))
		{
			Log.i("FlyWebSongListRequest", "Get Soundtrack list Success");
			final Intent getsongListSuccessIntent = new Intent("SONG_LIST_SUCCESS");
            LocalBroadcastManager.getInstance(context).sendBroadcast(getsongListSuccessIntent);
		}
		else
		{
			Log.i("FlyWebSongListRequest", "Server error catch");
			cancel(true);
			Log.i("FlyWebSongListRequest", "Get Soundtrack list Fail");
			final Intent getsongListFailIntent = new Intent("SONG_LIST_FAILED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(getsongListFailIntent);
		}
	}
	
	/**
	 * Cancels the AsyncTask and broadcasts that the song list request failed
	 */
	@Override
	protected void onCancelled()
	{
		Log.i("FlyWebSongListRequest", "onCancelled() called");
		// The base onCancelled is not called, so REQUEST_CANCELLED_ACTION is not sent; only the
		// failure broadcast below goes out.
		super.cancel(true);
		Log.i("FlyWebSongListRequest", "Get Soundtrack list Fail");
		final Intent getsongListFailIntent = new Intent("SONG_LIST_FAILED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(getsongListFailIntent);
	}
  
}
