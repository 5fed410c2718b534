/*
 * Runs an offscreen render thread that composes or exports a video from the source URL and the
 * edit data passed in the intent, and shows progress until it ends. In most modes onCreate first
 * inflates a Google Maps layout, and the map's ready callback then configures and starts the
 * thread. Without a map, onCreate calls onMapReady(null) directly. The autopilot path skips this
 * and starts a planar thread instead. The thread reports back through a Handler bound to this
 * activity. handleMessage either passes those messages to the shared compose handler or handles
 * them here. On success it launches the upload screen, and on failure it shows a toast; both paths
 * then finish. A partial wake lock taken in onCreate keeps the CPU running until onDestroy
 * releases it.
 */
package com.syvolin.fly360.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syvolin.fly360.R;
import com.syvolin.fly360.utils.FlyShareUtils;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.accelData.Sensor;
import com.syvolin.library360.accelData.SensorDataManager;
import com.syvolin.library360.map.MarkerInfoWindowAdapter;
import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.modelRenderers.GLLinearLayout;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.playerExport.PlaybackPositionManager;
import com.syvolin.library360.playerExport.WayPointManager;
import com.syvolin.library360.playerFilters.GPUFilters;
import com.syvolin.library360.utils.AppFlags;
import com.syvolin.library360.utils.BitmapUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity that composes newly created videos from the given source video
 */
public class FlyComposeVideoActivity extends Activity implements Handler.Callback, OnMapReadyCallback {

	/**
	 * Used both for log output and as the owner label given to SensorDataManager when it is
	 * created and released.
	 */
	private static final String logTag = FlyComposeVideoActivity.class.getSimpleName();

	/** The handler to receive messages from the exporting renderer thread */
	private Handler handler;
	/** The progress dialog */
	private ProgressDialog progressDialog;

	/** The mode of the renderer */
	private OffscreenRenderThread.Mode renderMode = OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR;

	/** Overlay rendering layout */
	private GLLinearLayout overlayLayout;
	/** Blind spot rendering with google maps */
	private GLLinearLayout blindSpotLayout;
	/** Google map if available... */
	private MapView mapView = null;
	/** Wakelock to make sure we get the CPU while composing */
	private PowerManager.WakeLock wakeLock = null;
	/** The final video's name */
	private String videoName;
	/** The video description string */
	private String videoDesc;

	/**
	 * Read from the extras in onMapReady and passed to the media scanner once composing succeeds.
	 */
	private String fullPath;

	/** The video URL used in this experience */
	private String videoUrl;
	/**
	 * Read in onMapReady and forwarded, together with thumbPath, to the upload activity.
	 */
	private String thumbUrl;
	private String thumbPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Obtain the extras, get the renderer mode and the video URL
		Bundle extras = getIntent().getExtras();
		// The mode extra is optional; without it the default COMPOSER_EQUIRECTANGULAR is used.
		if (extras.get("mode") != null){
			renderMode = (OffscreenRenderThread.Mode) extras.get("mode");
		}
		videoUrl = extras.getString("videoUrl");
		
		// If still no URL at the end: finish
		if (videoUrl == null){
			Log.e(logTag, "Missing content url?!");
			// super.onCreate must still run before finishing, because Android rejects an activity
			// whose onCreate skips the superclass call.
			super.onCreate(savedInstanceState);
			finish();
		} else {
			// The title feature has to be requested before super.onCreate and setContentView take
			// effect.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
		
			// Set up window flags and full screen mode
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Held for the whole composition and released only in onDestroy, so the CPU keeps
			// running with the screen off.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExportActivityWakeLock");
			wakeLock.acquire();
			
			setContentView(R.layout.activity_fly_hudui_final);
			if (Build.VERSION.SDK_INT >= 19) { getWindow().getDecorView().setSystemUiVisibility(0x00001606); } // immersive_sticky | layout_fullscreen | layout_hide_navigation | fullscreen | hide_navigation

			RelativeLayout rlv = ((RelativeLayout)findViewById(R.id.rootview));
			handler = new Handler(FlyComposeVideoActivity.this);
			progressDialog = new ProgressDialog(FlyComposeVideoActivity.this);
			progressDialog.setMessage(getString(R.string.export_video));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			// The dialog cannot be cancelled, so the user stays on this screen until a success or
			// failure message finishes the activity.
			progressDialog.show();

			if (getIntent().getBooleanExtra("createAutopilotCoordinates", false)) {
				startAutopilotExport();
			} else {
				// Start displaying some basic layout for google maps if we are not on 360 degrees mode, this might take a while				
				boolean mapHasBeenSetUp = false;
				// The map layout is never built for 360 output; its setup is also skipped when
				// blind spots are off or the stored blind-spot mode is something other than maps.
				if (renderMode != OffscreenRenderThread.Mode.COMPOSER_360)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					BlindSpotRenderer.Mode bm = PropertyUtils.getBlindSpotMode(videoUrl);
					if (AppFlags.blindSpotEnabled && (bm == null || bm == BlindSpotRenderer.Mode.MAPS)){
						blindSpotLayout = (GLLinearLayout) getLayoutInflater().inflate(R.layout.google_maps_blindspot, rlv, false);
					
						// Set up compass image
						ImageView compassView = (ImageView)blindSpotLayout.findViewById(R.id.compass);
						Bitmap compassBitmap = BitmapUtils.loadBitmap(this, R.drawable.compass, false);
						if (compassBitmap != null){
							compassView.setImageBitmap(compassBitmap);
						}
						
						blindSpotLayout.setIsHUD(false);
						
						rlv.addView(blindSpotLayout);
						
						// Try to create a map
						mapView = (MapView)blindSpotLayout.findViewById(R.id.google_map);
						if (mapView != null){
							// MapView needs the activity's lifecycle calls forwarded to it,
							// starting with onCreate here; getMapAsync later calls onMapReady with
							// a real map.
							mapView.onCreate(savedInstanceState);
							mapView.getMapAsync(this);
							mapHasBeenSetUp = true;
						}
					}
				}
				
				// If we do not have a map, just invoke the callback which starts the video composing...
				if (!mapHasBeenSetUp){
					// Without a map, composing starts at once with a null map, so no track is
					// drawn and no marker is passed to the thread.
					onMapReady(null);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Released first, before any other teardown, so a failure later in this method cannot keep
		// the lock held.
		if (wakeLock != null){
			wakeLock.release();
		}

		super.onDestroy();
		if (mapView != null){
			try{
				// Errors from the map's teardown are swallowed so the remaining resources are
				// still released.
				mapView.onDestroy();
			}catch(Exception | Error e){
				
			}
			mapView = null;
		}
		if (progressDialog != null){
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (overlayLayout != null){
			overlayLayout.release();
			overlayLayout = null;
		}
		if (blindSpotLayout != null){
			blindSpotLayout.release();
			blindSpotLayout = null;
		}
		
		// Runs last, after the map, dialog and GL layouts have been released.
		LibraryCommonUtils.forceGarbageCollection();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mapView != null){
			try{
				mapView.onPause();
			}catch(Exception | Error e){
				
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null){
			try{
				mapView.onResume();
			}catch(Exception | Error e){
				
			}
		}
	}

	/**
	 * Returns null when blind spots are disabled or there are no GPS points; otherwise it draws
	 * the track and returns a start marker at the first point.
	 */
	public static Marker drawTrackOnMap(GoogleMap map, List<Sensor.GpsSensor> gpsSensors1, int mapType, Context context)
	{
		Marker marker = null;
		if (AppFlags.blindSpotEnabled)
		{
			if (gpsSensors1 != null && gpsSensors1.size() > 0)
			{
				int mapTypeToUse = mapType;
				// Any map type other than the four standard ones falls back to satellite, e.g.
				// MAP_TYPE_NONE becomes MAP_TYPE_SATELLITE.
				if (mapType != GoogleMap.MAP_TYPE_SATELLITE &&
						mapType != GoogleMap.MAP_TYPE_NORMAL &&
						mapType != GoogleMap.MAP_TYPE_TERRAIN &&
						mapType != GoogleMap.MAP_TYPE_HYBRID) {
					mapTypeToUse = GoogleMap.MAP_TYPE_SATELLITE;
				}

				ArrayList<LatLng> latlngs = new ArrayList<>();
				map.getUiSettings().setMapToolbarEnabled(false);
				// Replaces any earlier click listener on this map with one that ignores clicks.
				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng latLng) {

					}
				});
				map.setMapType(mapTypeToUse);

				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (Sensor.GpsSensor gpsSensor : gpsSensors1) {
					latlngs.add(new LatLng(gpsSensor.getLatitude(), gpsSensor.getLongitude()));
					builder.include(new LatLng(gpsSensor.getLatitude(), gpsSensor.getLongitude()));
				}

				// Fits the camera to the bounds of every GPS point with 200 pixels of padding; the
				// view is then capped at zoom 19 for very short tracks.
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
				map.addPolyline(new PolylineOptions().geodesic(true).addAll(latlngs).color(0xffe2a715));
				if (map.getCameraPosition().zoom > 19f) {
					map.moveCamera(CameraUpdateFactory.zoomTo(19f));
				}

				if (latlngs.size() > 0) {
					marker = map.addMarker(new MarkerOptions().position(latlngs.get(0)));
					map.setInfoWindowAdapter(new MarkerInfoWindowAdapter(context));
					// The marker starts half transparent at the track's first point.
					marker.setAlpha(0.5f);
				}
			}
		}

		return marker;
	}

	/** called when the google maps are ready */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		
		// Reached either from the map callback, from onCreate with null, or from handleMessage
		// with null, so every input is read again from the intent extras on each call.
		Bundle extras = getIntent().getExtras();
		String className = extras.getString("className");
		String packagename = extras.getString("packageName");
		String videoFileName = extras.getString("fileName");
		
		Marker marker = null;
		// Draw the track on the map now...
		if (googleMap != null && videoUrl != null && AppFlags.blindSpotEnabled ){
			// Grab the saved Google Maps type
			int mapType = PropertyUtils.getMapsType(videoUrl);
			
			ArrayList<Sensor.Type> sensorTypes = new ArrayList<>();
			sensorTypes.add(Sensor.Type.GPS);
			SensorDataManager sdm = new SensorDataManager(logTag, videoUrl, sensorTypes);
			// The sensor manager is only needed to build the refined GPS list and is released once
			// the track has been drawn.
			List<Sensor.GpsSensor> gpsEntries = sdm.refineGpsEntries(sdm.getSensors(Sensor.Type.GPS));
			marker = drawTrackOnMap(googleMap, gpsEntries, mapType, this);
			
			// Get rid of the sensor manager again
			sdm.release(logTag);
		}
		
		OffscreenRenderThread glThread;

		// The filter type
		GPUFilters.FilterType filterType = (GPUFilters.FilterType) extras.get("filter");
		// The soundtrack file to be mixed to the final result
		String soundtrackUri = extras.getString("soundtrackuri");
		boolean mixSoundTrack = extras.getBoolean("soundtrackmix");

		fullPath = extras.getString("fullpath");
		videoName = extras.getString("videoName");
		videoDesc = extras.getString("videoDesc");
		thumbUrl = extras.getString("thumbUrl");
		thumbPath = extras.getString("thumbPath");

		WayPointManager wpm = (WayPointManager) extras.getSerializable("waypointmanager");
		PlaybackPositionManager ppm = (PlaybackPositionManager) extras.getSerializable("playbackpositionmanager");
		ArrayList pbt = extras.getParcelableArrayList("speedsegments");
		String newVideoFileName = extras.getString("newVideoFileName");
		
		File outputFile;
		
		// Spherical export modes always write a freshly numbered "SPHERICAL_EXPORT" file into the
		// spherical export folder at twice the default bitrate.
		if (renderMode == OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR || renderMode == OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR_JPEG){
			// Export mode
			if (renderMode == OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR_JPEG){
				progressDialog.setMessage(getString(R.string.export_photo));
			}
			glThread = new OffscreenRenderThread(this, renderMode);
			outputFile = LibraryCommonUtils.getSphericalExportDir();
			String newFileName = uniqueFileName(videoFileName, "SPHERICAL_EXPORT");
			glThread.setOutputFile(outputFile, newFileName);
			glThread.setBitrateFactor(2.0f);
		}else{
			// Composer mode
			glThread = new OffscreenRenderThread(this, renderMode);
			// Without a given name, a numbered "AUTOPILOT" file goes into the spherical export
			// folder; a name supplied by the caller is written to the video storage folder
			// unchanged.
			if (newVideoFileName == null){
				// No file name given: derive a unique one in the export folder
				newVideoFileName = uniqueFileName(videoFileName, "AUTOPILOT");
				outputFile = LibraryCommonUtils.getSphericalExportDir();
			}else{	
				// New video file name is present: use the output folder
				outputFile = LibraryCommonUtils.getVideoStorageDir();
			}
			
			if (ppm != null){
				// Apply changes from speed modifications
				glThread.setPositionManager(ppm);
			}			
						
			if (wpm != null){
				// Apply changes from waypoints
				glThread.setWayPointManager(wpm);
			}			
			
			// Set the filter
			glThread.setFilterType(filterType);
						
			// Set the soundtrack
			if (soundtrackUri != null){
				glThread.setSoundTrack(soundtrackUri, mixSoundTrack);
			}
			
			if (pbt != null){
				glThread.setPlaybackTimes(pbt);
			}
			
			glThread.setOutputFile(outputFile, newVideoFileName);
			
			if (renderMode == OffscreenRenderThread.Mode.COMPOSER_CROPPED){
				// Higher bitrate for cropped videos
				glThread.setBitrateFactor(2.0f);
			}
		}

		// The settings below apply to both branches; the handler must be set before start so
		// progress and result messages reach handleMessage.
		glThread.setVideoUrl(videoUrl);

		glThread.setLabels(className, packagename);
		glThread.setHandler(handler);
		
		// The map layout and marker are attached only for non-360 modes with blind spots on; the
		// marker can still be null when no track was drawn.
		if (renderMode != OffscreenRenderThread.Mode.COMPOSER_360 && AppFlags.blindSpotEnabled) {
			glThread.setGlLayout(blindSpotLayout);
			glThread.setMarker(marker);
		}
	    
		FlyShareUtils.setRenderThread(glThread);
		
		// Started only after every setter above has run, since the thread reads this configuration
		// once it is running.
		glThread.start();
	}

	/**
	 * Tries candidates from counter 0 upward until one does not exist in the spherical export
	 * folder, e.g. if removeExtension yields "clip" and getFileExtension "mp4", it checks
	 * clip_AUTOPILOT_0.mp4, then clip_AUTOPILOT_1.mp4, and so on.
	 */
	public static String uniqueFileName(String videoFileName, String infix){
		int counter = 0;
		String originalVideoFileName = videoFileName;
		if (videoFileName == null){
			originalVideoFileName = "unknownFileName.mp4";
		}
		
		while(true){
			String newVideoFileName = LibraryCommonUtils.removeExtension(originalVideoFileName) + "_" + infix + "_" + counter + "." + LibraryCommonUtils.getFileExtension(originalVideoFileName);
			File file = new File(LibraryCommonUtils.getSphericalExportDir(), newVideoFileName);
			if (!file.exists()){
				return newVideoFileName;
			}
				
			counter++;
		}
	}

	/**
	 * Handle all callbacks 
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// This message restarts composing through onMapReady(null) with the default dialog text,
		// and is then routed like any other message below.
		if (msg.what == 10012){
			progressDialog.setMessage(getString(R.string.export_video));
			// Invoke the map's callback function to start composing
			onMapReady(null);
		}
		
		// The two spherical export modes and the cropped mode use the shared compose handler;
		// every other render mode is handled by handleComposerMessage.
		if (renderMode == OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR || renderMode == OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR_JPEG || renderMode == OffscreenRenderThread.Mode.COMPOSER_CROPPED){
			return FlyShareUtils.handleComposeMessage(msg, progressDialog, this);
		}else{
			return handleComposerMessage(msg);
		}
	}

	/**
	 * Handle callbacks in composer mode
	 */
	public boolean handleComposerMessage(Message message){
		// The thread identifies the source mode by the enum's hashCode in arg1; only 360 and
		// cropped progress updates the dialog.
		if (message.what == 10100 && (message.arg1 == OffscreenRenderThread.Mode.COMPOSER_360.hashCode() || message.arg1 == OffscreenRenderThread.Mode.COMPOSER_CROPPED.hashCode())){
			// Update progress
			updateProgress(message);
		}
		if (message.what == 10000 || message.what == 10006) {
			// Success
			ViewUtils.refreshGallery(FlyComposeVideoActivity.this.getApplicationContext());
			
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			Log.d(logTag, "360 composer success.");
			
	        // Only the final file at fullPath is scanned, and the upload screen is opened before
	        // this activity finishes.
	        MediaScannerConnection.scanFile(this, new String[] { fullPath }, null, null );
	        launchUploadActivity();
	        finish();
		} else if (message.what == 10001 || message.what == 10007 || message.what == 10011) {
			// Failed
			if (message.what == 10001){
				Log.e(logTag, "360 composer failed.");
			}else{
				Log.d(logTag, "Cropped composer failed.");
			}
			showToast(R.string.video_composing_failed);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			finish();
		}
		
		// Returns false for every message, so the handler never reports one as consumed.
		return false;
	}
	
	private void updateProgress(Message message) {
		// arg2 carries the progress as a whole percentage, e.g. 42 shows the composing text
		// followed by ": 42%".
		final int percent = message.arg2;
		if (progressDialog != null) {
			// Posted to the UI thread because the dialog must only be changed there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.setMessage(getString(R.string.composing_video) + ": " + percent + "%");
				}
			});
		}
	}

	private void launchUploadActivity(){
		Intent intent =  new Intent(FlyComposeVideoActivity.this, FlyUploadShareEditClipActivity.class);
		// CLEAR_TOP removes activities above an existing upload screen in the task instead of
		// stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("video_title", videoName);
		intent.putExtra("video_desc", videoDesc);
		// The upload file name is the video name with ".mp4" appended, e.g. "trip" becomes
		// "trip.mp4".
		intent.putExtra("upload_filename", videoName + ".mp4");
		intent.putExtra("thumbnail_url", thumbUrl);
		intent.putExtra("thumbnail_path", thumbPath);
		startActivity(intent);
	}
		
	private void showToast(final int stringResId){
		// Posted to the UI thread so it can be called from handler code on any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(FlyComposeVideoActivity.this, stringResId, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	/**
	 * Skips the map setup entirely and starts an ADVANCED render thread in autopilot, planar mode;
	 * its results reach this activity through the same handler.
	 */
	private void startAutopilotExport(){
		Bundle extras = getIntent().getExtras();

		String className = extras.getString("className");
		String packagename = extras.getString("packageName");
		OffscreenRenderThread glThread = new OffscreenRenderThread(FlyComposeVideoActivity.this, OffscreenRenderThread.Mode.ADVANCED);
		glThread.setAdvancedMode(OffscreenRenderThread.AdvancedMode.AUTOPILOT);
		glThread.setPlanarMode(true);
		glThread.setVideoUrl(videoUrl);
		glThread.setHandler(handler);
		glThread.setLabels(className, packagename);

		FlyShareUtils.setRenderThread(glThread);
		glThread.start();
	}
}
