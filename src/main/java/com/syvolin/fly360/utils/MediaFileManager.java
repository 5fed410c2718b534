/*
 * Records which media files have been uploaded, deletes media files with their side data, and runs
 * offscreen render jobs whose progress goes to a ProgressListener. Upload status lives in two
 * places: each file's upload uuid is a PropertyUtils property, and a static SharedPreferences
 * holds one key per uploaded uuid. markFileAsUploaded and unmarkFileAsUploaded update both. Each
 * render method stops the current OffscreenRenderThread, starts a new one wired to a lazily
 * created Handler whose callback is this object, and handleMessage turns the thread's message
 * codes into listener calls. fetchProfileVideos builds request parameters and runs
 * ProfileVideosTask, which marks every returned item as uploaded and broadcasts completion.
 */
package com.syvolin.fly360.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.fly360.R;
import com.syvolin.fly360.auth.AuthStore;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.FlyParcelableNameValuePair;
import com.syvolin.fly360.http.WebAsyncRequest;
import com.syvolin.fly360.media.MediaItem;
import com.syvolin.fly360.media.ThumbnailManager;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaFileManager implements Handler.Callback
{
    public static final String TAG = MediaFileManager.class.getSimpleName();

    /**
     * Shared by all instances. It is created lazily in getUploadStatusPrefs and read and written
     * under the class lock. Only the keys (upload uuids) matter; values are empty strings.
     */
    private static SharedPreferences uploadStatusPrefs;
    private Context context;
    private Handler handler;
    private ProgressListener callback;
    /**
     * At most one job per manager. Each render method stops the previous thread before replacing
     * this reference.
     */
    private OffscreenRenderThread renderThread;
    private ProfileVideosTask profileTask;
    private AuthStore session;
    /**
     * Written by buildProfileVideosParams and read by fetchProfileVideos, which rebuilds it first
     * on every call.
     */
    private HashMap<String, Object> requestParams;

    public static synchronized void setUploadStatusPrefs( SharedPreferences prefs )
    {
        uploadStatusPrefs = prefs;
    }

    /**
     * The first caller's context is used only to reach the application context, so the cached
     * prefs do not depend on which Activity asked.
     */
    public static synchronized SharedPreferences getUploadStatusPrefs( Context context )
    {
        if( uploadStatusPrefs == null )
        {
            setUploadStatusPrefs( context.getApplicationContext().getSharedPreferences( "UploadStatusPrefs", Context.MODE_PRIVATE ) );
        }

        return uploadStatusPrefs;
    }

    public MediaFileManager( Context context, ProgressListener callback)
    {
        this.context = context;
        this.callback = callback;
        session = new AuthStore( context );
    }

    /**
     * A file counts as uploaded only when its properties hold a non-empty upload uuid and that
     * uuid is a key in the status prefs. For example, a file with no upload_uuid property yields
     * "" and returns false without reading the prefs.
     */
    public static boolean isUploaded( Context context, String fileName )
    {
        String uuid = getUploadUuid( fileName );
        boolean flag = !uuid.isEmpty() && getUploadStatusPrefs( context ).contains( uuid );

        return flag;
    }

    /**
     * Null-safe variant for callers that already hold the uuid. Null or empty returns false.
     */
    public static boolean isMarkedUploaded( Context context, String uuid )
    {
        boolean flag = ( uuid != null ) && !uuid.isEmpty() && getUploadStatusPrefs( context ).contains( uuid );
        return flag;
    }

    /**
     * The property is written unconditionally. The prefs key is added only if absent, and commit
     * writes it synchronously before the method returns.
     */
    public static synchronized void markFileAsUploaded( Context context, String fileName, String uuid )
    {
        PropertyUtils.setProperty( fileName, "upload_uuid", uuid );

        if( !getUploadStatusPrefs( context ).contains( uuid ) )
        {
            SharedPreferences.Editor editor = getUploadStatusPrefs( context.getApplicationContext() ).edit();
            editor.putString( uuid, "" );
            editor.commit();
            Log.d( TAG, "markFileAsUploaded uuid: " + uuid );
        }
    }

    /**
     * Clears the file's upload_uuid property and removes the uuid key only when it is present.
     */
    public static synchronized void unmarkFileAsUploaded( Context context, String fileName, String uuid )
    {
        PropertyUtils.setProperty( fileName, "upload_uuid", null );

        if( getUploadStatusPrefs( context ).contains( uuid ) )
        {
            SharedPreferences.Editor editor = getUploadStatusPrefs( context.getApplicationContext()).edit();
            editor.remove( uuid );
            editor.commit();
            Log.d( TAG, "unMarkFileAsUploaded uuid: " + uuid );
        }
    }

    /**
     * The video directory is checked first, so a missing video directory stops the call even for
     * photos. Deletion removes the thumbnail, the download record keyed by the content uuid, and
     * then the content item itself.
     */
    public void deleteMediaFile( String fileName )
    {
        File mediaStorageDir = LibraryCommonUtils.getVideoStorageDir();
        if( mediaStorageDir == null )
        {
            return;
        }

        // Photos are kept in a separate storage directory
        String contentType = LibraryCommonUtils.getContentType( fileName );
        if( contentType.equalsIgnoreCase( "photo" ) )
        {
            mediaStorageDir = LibraryCommonUtils.getPhotoStorageDir();
            if( mediaStorageDir == null )
            {
                return;
            }
        }

        String filePath = mediaStorageDir.getPath() + File.separator + fileName;
        File file = new File( filePath );
        // The thumbnail is keyed by the bare file name taken from the built path.
        ThumbnailManager.deleteThumbnail( context, file.getName() );

        String uuid = getContentUuid( fileName );
        // An empty uuid means the file has no content_uuid property, so there is no download
        // record to remove.
        if( !uuid.isEmpty() )
        {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences( "downloadFilesPrefs", Context.MODE_PRIVATE );
            prefs.edit().remove( uuid ).commit();
        }

        LibraryCommonUtils.deleteContentItem(context, filePath);
    }

    /**
     * Runs on the Looper of the thread that created the handler. Returning false for unknown codes
     * lets the Handler fall through to its own handleMessage.
     */
    @Override
    public boolean handleMessage( Message message )
    {
        boolean result = true;

        switch( message.what )
        {
            case 10100:
            {
                // arg1 is compared with the hashCode of the two modes this class starts, and arg2
                // carries the progress value passed to the listener.
                if( (message.arg1 == OffscreenRenderThread.Mode.ADVANCED.hashCode()) || (message.arg1 == OffscreenRenderThread.Mode.CHANGE_VIDEO_ORIENTATION_IN_FILE.hashCode()) )
                {
                    callback.setProgress( message.arg2 );
                }
                break;
            }

            case 10012:
            {
                callback.onSuccess();
                break;
            }

            case 10013:
            case 10023: // a failed orientation change
            {
                callback.onFailure();
                break;
            }

            // Unlike the code above, this one reports both success and the end of the job.
            case 10022:
            {
                callback.onSuccess();
                callback.onFinished();
                break;
            }

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Reads the busyFilesPrefs store, which this class never writes. A file is busy when its name
     * is present as a key.
     */
    public boolean isBusy( String fileName )
    {
        return context.getApplicationContext().getSharedPreferences( "busyFilesPrefs", Context.MODE_PRIVATE ).contains( fileName );
    }

    /**
     * Returns "" instead of null when the property is missing, so callers such as deleteMediaFile
     * can test isEmpty.
     */
    public String getContentUuid( String fileName )
    {
        String uuid = PropertyUtils.getProperty( fileName, "content_uuid" );
        if( uuid == null )
        {
            uuid = "";
        }
        else
        {
            Log.i( TAG, "Read values from properties file: " + fileName + " content uuid: " + uuid );
        }

        return uuid;
    }

    /**
     * Static so that the static isUploaded can use it; it also returns "" for a missing property.
     */
    public static String getUploadUuid( String fileName )
    {
        String uuid = PropertyUtils.getProperty( fileName, "upload_uuid" );

        if( uuid == null )
        {
            uuid = "";
        }
        else
        {
            Log.i( TAG, "Read values from properties file: " + fileName + " upload uuid: " + uuid );
        }

        return uuid;
    }

    /**
     * The CSV name is whatever removeExtension returns plus ".csv" in the autopilot directory, the
     * same rule hasCsv uses. A missing file is a no-op, and any exception is printed and
     * swallowed.
     */
    public void deleteCsv( String videoFileName )
    {
        videoFileName = LibraryCommonUtils.removeExtension( videoFileName ) + ".csv";

        try
        {
            File dir = LibraryCommonUtils.getAutopilotDir( context );
            File csvFile = new File( dir, videoFileName );

            if( csvFile.exists() )
            {
                csvFile.delete();
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when storage or the name is missing. Otherwise it returns whatever
     * CameraProfileLoader.getProjectionType reports for the file's absolute path.
     */
    public String getFileUri( String fileName )
    {
        File videoStorageDir = LibraryCommonUtils.getVideoStorageDir();
        if( videoStorageDir == null || fileName == null )
        {
            return null;
        }

        File mediaFile = new File( videoStorageDir, fileName );
        String uri = CameraProfileLoader.getProjectionType( context, mediaFile.getAbsolutePath() );
        return uri;
    }

    /**
     * Null name returns false. Otherwise it checks for the CSV at the same path deleteCsv would
     * remove.
     */
    public boolean hasCsv( String fileName )
    {
        if( fileName == null )
        {
            return false;
        }

        File autopilotDir = LibraryCommonUtils.getAutopilotDir( context );
        String strippedVideoName = LibraryCommonUtils.removeExtension( fileName );

        String csvFileUri = autopilotDir.getPath() + File.separator + strippedVideoName + ".csv";
        File csvFile = new File( csvFileUri );

        boolean exists = csvFile.exists();
        return exists;
    }

    /**
     * Stops the current job and drops the reference. Call it when the owner no longer needs
     * progress callbacks.
     */
    public void releaseRenderThread()
    {
        OffscreenRenderThread.stopThread( renderThread );
        renderThread= null;
    }

    /**
     * Must run on a thread with a Looper, because new Handler(this) binds to the calling thread's
     * Looper and all job messages are delivered there. If the video directory is missing, it
     * returns before any progress UI is shown.
     */
    public void generateAutopilotCsv( String fileName, boolean isPlanar )
    {
        File mediaStorageDir = LibraryCommonUtils.getVideoStorageDir();
        if( mediaStorageDir == null )
        {
            return;
        }

        String fileUri = mediaStorageDir.getPath() + File.separator + fileName;
        GoogleAnalyticsUtils.sendEvent( context, "Autopilot", "Autopilot csv file generation", fileUri );

        // Shown before the thread starts, so the listener always sees showProgress before any
        // setProgress.
        callback.showProgress( context.getString( R.string.generating_autopilot_coord ), context.getString( R.string.processing_video ));

        if( handler == null )
        {
            handler = new Handler( this );
        }

        // The old thread is stopped first so that two jobs never post to the same handler; all
        // configuration is set before start().
        OffscreenRenderThread.stopThread( renderThread );
        renderThread = new OffscreenRenderThread( context, OffscreenRenderThread.Mode.ADVANCED );
        renderThread.setAdvancedMode( OffscreenRenderThread.AdvancedMode.AUTOPILOT );
        renderThread.setPlanarMode( isPlanar );

        renderThread.setVideoUrl( fileUri );
        renderThread.setHandler( handler );

        renderThread.start();

        Log.e( TAG, "Starting ORT from thread:" + Thread.currentThread().getName() );
    }

    /**
     * Same flow as generateAutopilotCsv, but in object-tracking mode with planar mode always off
     * and no analytics event.
     */
    public void generateObjectTrackingCoords( String fileName )
    {
        File mediaStorageDir = LibraryCommonUtils.getVideoStorageDir();
        if( mediaStorageDir == null )
        {
            return;
        }

        String fileUri = mediaStorageDir.getPath() + File.separator + fileName;

        callback.showProgress( context.getString( R.string.generating_objecttracking_coord ), context.getString( R.string.processing_video ) );

        if( handler == null )
        {
            handler = new Handler( this );
        }

        OffscreenRenderThread.stopThread( renderThread );
        renderThread = new OffscreenRenderThread( context, OffscreenRenderThread.Mode.ADVANCED );
        renderThread.setAdvancedMode( OffscreenRenderThread.AdvancedMode.OBJECT_TRACKING );
        renderThread.setPlanarMode( false );
        renderThread.setVideoUrl( fileUri );
        renderThread.setHandler( handler );
        renderThread.start();

        Log.e( TAG, "Starting ORT from thread:" + Thread.currentThread().getName() );
    }

    /**
     * Same flow, but runs an orientation-change job; failures arrive as code 10023.
     */
    public void changeVideoOrientation( String fileName)
    {
        File mediaStorageDir = LibraryCommonUtils.getVideoStorageDir();
        if( mediaStorageDir == null )
        {
            return;
        }

        String fileUri = mediaStorageDir.getPath() + File.separator + fileName;

        callback.showProgress( context.getString( R.string.changing_orientation ), context.getString( R.string.processing_video ));

        if( handler == null )
        {
            handler = new Handler( this );
        }

        OffscreenRenderThread.stopThread( renderThread );
        renderThread = new OffscreenRenderThread( context, OffscreenRenderThread.Mode.CHANGE_VIDEO_ORIENTATION_IN_FILE );
        // The caption value is passed to the thread as-is.
        renderThread.setCaption( "180.000000" );
        renderThread.setVideoUrl( fileUri );
        renderThread.setHandler( handler );
        renderThread.start();

        Log.d( TAG, "Starting ORT from thread:" + Thread.currentThread().getName() );
    }

    /**
     * Removes every uuid key but leaves the per-file upload_uuid properties, so isUploaded returns
     * false for those files until they are marked again. apply writes asynchronously, unlike the
     * commit used when marking.
     */
    public void clearUploadStatus()
    {
        SharedPreferences.Editor editor = getUploadStatusPrefs( context.getApplicationContext() ).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * ***************************************************************
     * Support for retrieving profile videos using the server API
     * ***************************************************************
     **/
    public void fetchProfileVideos()
    {
        // Rebuilding the parameters here picks up the session's current token and uuid on each
        // fetch.
        buildProfileVideosParams();
        profileTask = new ProfileVideosTask( context );
        profileTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, requestParams );
    }

    /**
     * Sends a GET to "videos" filtered by the owner uuid, with token authorization taken from the
     * session. The map keys are the ones the request task reads.
     */
    public void buildProfileVideosParams()
    {
        //headers and params for retrieving video items
        ArrayList<FlyParcelableNameValuePair> headers = new ArrayList<FlyParcelableNameValuePair>();
        headers.add( new FlyParcelableNameValuePair( "Content-Type", "application/json" ) );
        headers.add( new FlyParcelableNameValuePair( "Authorization", "Token " + session.getToken() ) );

        ArrayList<FlyParcelableNameValuePair> parameters = new ArrayList<FlyParcelableNameValuePair>();
        Log.i( TAG, "Owner uuid is: " + session.getUuid() );

        parameters.add( new FlyParcelableNameValuePair( "owner", session.getUuid() ) );

        //Save the parameters
        requestParams = new HashMap<String, Object>();
        requestParams.put( "HTTP_REQUEST_PATH_KEY", "videos");
        requestParams.put( "HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
        requestParams.put( "HTTP_REQUEST_HEADERS_KEY", headers );
        requestParams.put( "HTTP_REQUEST_PARAMETERS_KEY", parameters );
    }

    /**
     * Inner class so the response handler can reach this manager's context and clearUploadStatus.
     */
    public class ProfileVideosTask extends WebAsyncRequest
    {
        public ProfileVideosTask( Context context)
        {
            super( context );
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

        /**
         * A null body or JSON that cannot be parsed sets SERVER_ERROR and sends no broadcast. An
         * empty body means there are no videos: all upload marks are cleared before SUCCESS is
         * broadcast.
         */
        @Override
        protected void onBodyReceived( String body )
        {
            Log.d( "FlyProfileVideosBadgeAR", "processResponse: " + body );

            // Created up front but only sent on the two success paths.
            Intent localIntent = new Intent( "BADGE_PROFILE_REQUEST_DONE_ACTION" );

            if( body == null )
            {
                setResult( "SERVER_ERROR" );
                return;
            }

            if( body.isEmpty() )
            {
                MediaFileManager.this.clearUploadStatus();

                setResult( "SUCCESS" );
                localIntent.putExtra( "BADGE_PROFILE_REQUEST_EXTRA", "BADGE_PROFILE_REQUEST_SUCCESS" );
                LocalBroadcastManager.getInstance( MediaFileManager.this.context ).sendBroadcast( localIntent );
                return;
            }

            try
            {
                JSONObject jsonObject = new JSONObject( body );

                // A missing "results" array throws JSONException, which is handled below as a
                // server error.
                JSONArray results = jsonObject.getJSONArray( "results" );
                int count = results.length();

                for( int i = 0; i < count; i++ )
                {
                    JSONObject result = results.getJSONObject( i );
                    MediaItem mediaItem = MediaItem.fromJson( result.toString() );
                    if( mediaItem == null )
                    {
                        // Items that MediaItem.fromJson cannot build are skipped without failing
                        // the whole response.
                        continue;
                    }

                    Log.d( "FlyProfileVideosBadgeAR", "Media title: " + mediaItem.getTitle() + " assets: " + mediaItem.getAssets().size() + " thumbnails: " + mediaItem.getThumbnails().size() );

                    // Marks by title plus ".mp4". For example, title "trip" with uuid "abc" sets
                    // upload_uuid=abc on "trip.mp4" and adds key "abc". Existing marks are not
                    // cleared on this path.
                    markFileAsUploaded( MediaFileManager.this.context, mediaItem.getTitle() + ".mp4", mediaItem.getUuid() );
                }

                setResult( "SUCCESS" );
                localIntent.putExtra( "BADGE_PROFILE_REQUEST_EXTRA", "BADGE_PROFILE_REQUEST_SUCCESS" );
                LocalBroadcastManager.getInstance( MediaFileManager.this.context ).sendBroadcast( localIntent );
            }
            catch( JSONException e )
            {
                e.printStackTrace();

                setResult( "SERVER_ERROR" );
            }
        }
    }
}
