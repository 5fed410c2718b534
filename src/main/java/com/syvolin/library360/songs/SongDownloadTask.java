/*
 * Downloads one song's stream URL in an AsyncTask and saves the body as <uuid>.m4a in the music
 * directory. download checks connectivity, sends an HTTP GET and hands the response to
 * handleResponse, which writes the file for audio/x-wav or audio/mpeg content and records a result
 * string. onPostExecute passes that string to onDownloadResult, which sets the song status and
 * refreshes the adapter. Errors call cancel(true); AsyncTask then calls the empty onCancelled
 * instead of onPostExecute, so the song status stays unchanged.
 */
package com.syvolin.library360.songs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClients;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;

import com.syvolin.library360.adapters.SoundtrackCategoryAdapter;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;

@SuppressLint("LongLogTag")
public class SongDownloadTask extends AsyncTask<String, String, String> {

    private SoundtrackCategoryAdapter   adapter;
    private Context                     context;
    /**
     * Static, so one value is shared by every task instance; download returns whatever it holds
     * when it finishes, including a result left by an earlier task if no parameter was given.
     */
    protected static String 			lastResult = "";
    
    protected CloseableHttpClient 						httpClient;
    protected HttpResponse 						response;
    protected int 						responseCode = 0;

	private Song 						song = null;

	@Override
	protected String doInBackground(String[] objects) {
		return this.download(objects);
	}

	@Override
	protected void onPostExecute(String s) {
		this.onDownloadResult(s);
	}


	public SongDownloadTask(Song song, SoundtrackCategoryAdapter adapter, Context context) {
		this.song = song;
		this.context = context;
		this.adapter = adapter;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Only SUCCESS, NO_INTERNET and SERVER_ERROR change the status; any other string, such as
	 * HTTP_REQUEST_UNKNOWN_ERROR, leaves it untouched but still refreshes the adapter.
	 */
	protected void onDownloadResult(String s) {
		super.onPostExecute(s);

		switch (s) {
			case "SUCCESS":
				song.setStatus("STATUS_DOWLOADED");
				break;
			case "NO_INTERNET":
				song.setStatus("STATUS_NOT_DOWLOADED");
				break;
			case "SERVER_ERROR":
				song.setStatus("STATUS_NOT_DOWLOADED");
				break;
		}

		adapter.notifyDataSetChanged();
	}

    @Override
    protected void onCancelled() {
    	
    }
    
    /**
     * Uses only params[0]; null or empty params skip the request.
     */
    protected String download(String... params) {
    	
    	if ( !LibraryCommonUtils.hasInternetConnection() ) {
    		setLastResult("NO_INTERNET");
    		return getLastResult();
    	}
    	
    	if ( params != null ) {
			if ( params.length > 0 ) {

				String url = params[0];
				
				Log.i("FlyWebSongDownloadRequest", "Url is: " + url);
				
				HttpRequestBase hRequest = new HttpGet(url);
				// Built with default settings, so no timeouts are configured here.
				ch.boye.httpclientandroidlib.client.config.RequestConfig config = ch.boye.httpclientandroidlib.client.config.RequestConfig.custom().build();
				
				httpClient = HttpClients.createDefault();
				
				hRequest.setConfig(config);
	            
	            try {
	            	
					hRequest.setProtocolVersion(HttpVersion.HTTP_1_1);
					
					Log.i("FlyWebSongDownloadRequest", "Request is: " + hRequest.getURI());
					
					setResponse(httpClient.execute(hRequest));
					
					Log.i("FlyWebSongDownloadRequest", "Get http response" + getResponse());
					
	            	handleResponse(getResponse());
	            	
	            } catch (ClientProtocolException cpe) {
	            	// Each failure shuts down the client's connections, records a result and
	            	// cancels the task, which routes completion to onCancelled.
	            	httpClient.getConnectionManager().shutdown();   		            
	            	setLastResult("HTTP_REQUEST_UNKNOWN_ERROR");
	            	Log.e("FlyWebSongDownloadRequest", "Request timeout ClientProtocolException", cpe);
	            	cancel(true);
	            } catch (UnknownHostException uhe) {
	            	httpClient.getConnectionManager().shutdown();   		            
	            	setLastResult("HTTP_REQUEST_UNKNOWN_HOST_ERROR");
	            	Log.e("FlyWebSongDownloadRequest", "Request timeout UnknownHostException", uhe);
	            	cancel(true);
	            } catch (IOException ioe) {
	            	httpClient.getConnectionManager().shutdown();   		            
	            	setLastResult("HTTP_REQUEST_UNKNOWN_ERROR");
	            	Log.e("FlyWebSongDownloadRequest", "Request timeout IOException", ioe);
	            	cancel(true);
	            }
			}
		}

        return getLastResult();
    }

    public static String getLastResult() {
		return lastResult;
	}

	public static void setLastResult(String lastResult) {
		SongDownloadTask.lastResult = lastResult;
	}

	public HttpResponse getResponse() {
        return response;
    }

	public void setResponse(HttpResponse response) {
		this.response = response;
	}
	
    /**
     * Records the status code, then reads the entity only when one is present.
     */
    protected void handleResponse(HttpResponse hResponse) {
    	
	    int responseStatus = hResponse.getStatusLine().getStatusCode();
	    
	    setResponseCode(responseStatus);
	    
	    Log.d("FlyWebSongDownloadRequest", "Response code: " + responseStatus);
	    
	    hResponse.getStatusLine().getReasonPhrase();
	    	    	    
	    HttpEntity entity = hResponse.getEntity();
	    	    
	    if (entity != null) { 
	    	
	    	try {
	    		
	    		InputStream responseEntity = entity.getContent();
	    		
	    		Header contentHeader = hResponse.getLastHeader("Content-type");
	    		
	    		if (contentHeader != null) {
	    			String contentType = contentHeader.getValue();
	    			Log.d("FlyWebSongDownloadRequest", "HTTP Response Header: " + contentType);
	    			
	    			// These are exact string matches, so a header value with extra parameters
	    			// after the media type does not count as audio.
	    			boolean wavType = contentType.equals("audio/x-wav");
	    			boolean mp3Type = contentType.equals("audio/mpeg");
	    			
	    			// The stream is closed here only when the write returned true.
	    			if ( (wavType || mp3Type) && writeResponseToFile(entity, responseEntity) ) {
	    				responseEntity.close();
	    			}
	            }
	    		
	    		// The result depends only on the status code: any 2xx code gives SUCCESS, and
	    		// anything else, for example 404, gives SERVER_ERROR.
	    		if (responseStatus >= 200 && responseStatus <= 299) {
	    			setLastResult("SUCCESS");
	    		} else {
	    			// unexpected http status
	    			Log.e("FlyWebSongDownloadRequest", "Got server response: " + responseStatus);
	    			setLastResult("SERVER_ERROR");
	    		}

	    	} catch (IllegalStateException ise) {
	    		// These exceptions set no result, so lastResult keeps its previous value.
	    		Log.e("FlyWebSongDownloadRequest", "Failed to convert response input stream to string");
	    	} catch (IOException ioe) {
	    		Log.e("FlyWebSongDownloadRequest", "Failed to convert response input stream to string");
	    	}
	    }
    }
    
    /**
     * Returns false when the target path falls outside the music directory or the task is
     * cancelled during the copy. Errors during the copy are logged and cancel the task, after
     * which the method returns true.
     */
    protected boolean writeResponseToFile(HttpEntity hResponseEntity, InputStream responseStream) {
        
	    Log.d("FlyWebSongDownloadRequest", "processResponseFile()");
		   
    	File musicDir = LibraryCommonUtils.getMusicDir(context);
    	File file = new File(musicDir.getAbsolutePath() + "/" + song.getUuid() + ".m4a");
    	
    	if (!isInDirectory(musicDir, file)) {
    		Log.e("FlyWebSongDownloadRequest", "Invalid song file name: " + song.getUuid());
    		cancel(true);
    		return false;
    	}
    	
    	OutputStream os = null;  // file output stream for writing to file
    	
		try {
			
			os = new FileOutputStream(file);
			
			byte[] buffer = new byte[1024];  // Adjust if you want
	        
	        long fullSize = hResponseEntity.getContentLength();
			long receivedBytes = 0;
	        double lastPercentage = -1.0;
	        int bytesRead;
	        
	        // Copies in 1024-byte chunks until the stream ends or the task is cancelled; the
	        // cancel check runs after each read.
	        while ((bytesRead = responseStream.read(buffer)) > 0 && !isCancelled()) {
	        	
	        	os.write(buffer, 0, bytesRead);
				
	        	receivedBytes += bytesRead;
				
				// download progress is computed but not published
				double decimals = Math.pow(10, 2);
				// The fraction is rounded to two decimals; for example, 512 of 2048 bytes gives
				// floor(25.5)/100 = 0.25.
				double percentage = Math.floor((double) receivedBytes / fullSize * decimals + 0.5) / decimals;
				
				if (percentage == lastPercentage) {
					percentage = lastPercentage;
				}
				lastPercentage = percentage;
	        }
	        
	        // A cancelled copy closes the file, deletes the partial download and closes the HTTP
	        // client.
	        if (isCancelled()) {
	        	Log.i("FlyWebSongDownloadRequest", "Request cancelled");
	        	os.close();
	        	if (file.exists()) {
	        		file.delete();
	        	}
	        	httpClient.close();
	        	
	        	return false;
	        }
	        
	        Log.i("FlyWebSongDownloadRequest", "Set Success result");
	        setLastResult("SUCCESS");
	        
		} catch (FileNotFoundException fnfe) {
			Log.e("FlyWebSongDownloadRequest", "File not found", fnfe);
			cancel(true);
		} catch (NumberFormatException nfe) {
			Log.e("FlyWebSongDownloadRequest", "Invalid value passed to String-to-Number conversion", nfe);
			cancel(true);
		} catch (IOException ioe) {
			Log.e("FlyWebSongDownloadRequest", "Error writing to stream", ioe);
			cancel(true);
		} 
		
		// Closes the file after a completed copy or a caught error; the cancelled path has already
		// returned.
		if (os != null)
		{
			try {
				os.close();
			} catch (IOException ioe) {
				Log.e("FlyWebSongDownloadRequest", "Failed to close output stream", ioe);
				cancel(true);
			}
		}
	        
        return true;
    }
    
    /**
     * Same canonical-prefix check as in Song: the trailing separator stops a sibling such as
     * /music2 from matching /music, and an IOException counts as outside.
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
    
    // Setters and getter
    
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
