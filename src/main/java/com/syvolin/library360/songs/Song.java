/*
 * Holds one song parsed from JSON together with its download status, kept as strings such as
 * STATUS_DOWLOADING. refreshStatus derives the status from whether musicDir/<uuid>.m4a exists.
 * startDownloading marks the song and notifies the controller's listeners, and download runs a
 * SongDownloadTask on the thread pool executor with streamUrl, keeping the task so that
 * cancelDownload can stop it. streamUrl is not read from JSON and must be set before download is
 * called.
 */
package com.syvolin.library360.songs;

import android.content.Context;
import android.os.AsyncTask;

import com.syvolin.library360.adapters.SoundtrackCategoryAdapter;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.listeners.PlayerControllerListener;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Song {

    private String     		name;
    private String     		uuid;
    private String     		href;
    
    private String     		streamUrl;
    
    private String     		duration;
    
    private String     		status;
    
    private SongDownloadTask downloadTask;
    
	public SongDownloadTask getDownloadTask() {
		return downloadTask;
	}

	public void setDownloadTask(SongDownloadTask hDownloadTask) {
		this.downloadTask = hDownloadTask;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getName() {
        return name;
    }
 
    public String getUuid() {
        return uuid;
    }
    
    public String getDuration() {
		return duration;
	}

	public String getStatus() {
		return status;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	/**
	 * Keys are read in order, so the first missing key leaves that field and every later field
	 * null; for example, a missing "href" also leaves uuid, duration and status null.
	 */
	public Song(JSONObject json) {
    	
        try {
            this.name = json.getString("name");
            this.href = json.getString("href");
            this.uuid = json.getString("uuid");
            this.duration = json.getString("duration");            
            this.setStatus(json.getString("status" ));
        } catch (JSONException e) {
            // fields missing from the JSON stay unset
        }
    }
    
    public void refreshStatus(PlayerControllerView 	p,
    						  Context 				context) {
    	
    	boolean localFileExists = false;
    	
    	File musicDir = LibraryCommonUtils.getMusicDir(context);
    	// The path is musicDir/<uuid>.m4a, the same name SongDownloadTask writes to.
    	File file = new File(musicDir.getAbsolutePath() + "/" + this.getUuid() + ".m4a");
	    
	    // A uuid containing separators or ".." that resolves outside musicDir counts as having no
	    // local file.
	    localFileExists = isInDirectory(musicDir, file) && file.exists();
		
		if (localFileExists) {
			    
			this.setStatus("STATUS_DOWLOADED");
		    	
		} else if (this.getStatus().equals("STATUS_DOWLOADING")) {
			
			// A downloading song keeps that status unless its uuid appears in the overlay's
			// download error list.
			if (p.getPlayerControllerSoundtracksOverlayView().getSongDownloadErrorUuidList().contains(this.getUuid())) {
				this.setStatus("STATUS_NOT_DOWLOADED");
			}
			
		} else {
			this.setStatus("STATUS_NOT_DOWLOADED");
		}
    }
    
    public void startDownloading(PlayerControllerView p) {
    	
    	this.setStatus("STATUS_DOWLOADING");
    	
    	// Each listener receives this song, the flag true, and the soundtracks overlay view.
    	for (PlayerControllerListener pcl : p.getListeners()) {
			pcl.onSongDownload(this, true, p.getPlayerControllerSoundtracksOverlayView());
		}
    }
    
    public void download(final SoundtrackCategoryAdapter adapter, final Context context) {
    	
    	SongDownloadTask downloadTask = new SongDownloadTask(this, adapter, context);
		
    	this.setDownloadTask(downloadTask);
    	
		// The stream URL becomes the task's single parameter; THREAD_POOL_EXECUTOR lets several
		// downloads run at the same time.
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.getStreamUrl());
	}
	
	public void cancelDownload() {
		
		// If no task was ever started, the status is left unchanged.
		if (this.getDownloadTask() != null) {
			this.setStatus("STATUS_NOT_DOWLOADED");
			this.getDownloadTask().cancel(true);
		}
	}
	
	/**
	 * Compares canonical paths and adds a trailing separator to the base, so /music2/x does not
	 * count as inside /music; any IOException answers false.
	 */
	private static boolean isInDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
