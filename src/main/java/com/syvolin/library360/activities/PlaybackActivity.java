/*
 * Shows a panoramic video or image full screen. onCreate reads the requested resolution from the
 * intent extras and builds a FrameLayout holding a placeholder image, a loading overlay and a
 * zero-height SurfaceView. Unless the intent is a deep link, it then starts LoadVideoTask, which
 * loads projection parameters on a worker thread and passes them to setupPlayback on the main
 * thread. setupPlayback creates a PlaybackController. For video, the PanoramaController and
 * GLSurface are built in onPrepared once the frame size is resolved; for an image, they are built
 * at once. The first rendered video frame, reported through onInfo, hides the loading overlay and
 * shows the controls. videoSrc, videoPath, playbackEnabled and backFromEditClip are static, so
 * every instance of this activity shares them.
 */
package com.syvolin.library360.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syvolin.library360.R;
import com.syvolin.library360.accelData.Sensor;
import com.syvolin.library360.accelData.SensorDataManager;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.modelRenderers.GLLinearLayout;
import com.syvolin.library360.navigation.PanoramaController;
import com.syvolin.library360.playback.PlaybackController;
import com.syvolin.library360.player.FlyMediaPlayer;
import com.syvolin.library360.render.GLSurface;
import com.syvolin.library360.utils.AppFlags;
import com.syvolin.library360.utils.BitmapUtils;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.google.android.gms.maps.MapView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class PlaybackActivity extends AppCompatActivity implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        View.OnClickListener {

    public static final String TAG = PlaybackActivity.class.getSimpleName();

    /**
     * Shared across instances and guarded by the class lock through its synchronized accessors.
     */
    private static boolean playbackEnabled = true;

	/**
	 * createView compares this case-insensitively with "VIDEO_SRC_LOCAL" to keep the loading
	 * overlay from appearing, and setupPlayback overwrites it with "IMAGE_SRC_LOCAL" for images.
	 */
	private static String videoSrc;

	public static synchronized String getVideoSrc() {
		return videoSrc;
	}

	public static synchronized void setVideoSrc(String videoSrc) {
		PlaybackActivity.videoSrc = videoSrc;
	}

	public static synchronized boolean isPlaybackEnabled() {
		return playbackEnabled;
	}

	public static synchronized void setPlaybackEnabled(boolean playbackEnabled) {
		PlaybackActivity.playbackEnabled = playbackEnabled;
	}

	private ImageView imageView;

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	private View loadingView;

	public View getLoadingView() {
		return loadingView;
	}

	public void setLoadingView(View loadingView) {
		this.loadingView = loadingView;
	}

	private LoadVideoTask loadTask;

	/**
	 * Static, but written through an instance setter. LoadVideoTask may replace it with a
	 * storage-directory path on its worker thread, and setupBlindSpot reads it through the static
	 * getter.
	 */
	private static String videoPath;

	public static String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String path) {
		videoPath = path;
	}

	private boolean showMediaController;

	public void setShowMediaController(boolean showMediaController) {
		this.showMediaController = showMediaController;
	}

	private String layoutStyle;

	public String getLayoutStyle() {
		return layoutStyle;
	}

	public void setLayoutStyle(String layoutStyle) {
		this.layoutStyle = layoutStyle;
	}

	private PlaybackController playerController;

	public PlaybackController getPlayerController() {
		return playerController;
	}

	public void setPlayerController(PlaybackController playerController) {
		this.playerController = playerController;
	}

	/**
	 * The requested width from the "videoWidth" extra, or 0 when the extra is absent; it is passed
	 * to LoadVideoTask and used as the first fallback in onPrepared.
	 */
	private int videoWidth;

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	private int videoHeight;

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	/**
	 * setupPlayback points this and projections at the same table; its "type" entry selects the
	 * hardcoded fallback size in onPrepared.
	 */
	private Hashtable<String, Object> projList;

	public Hashtable<String, Object> getProjList() {
		return projList;
	}

	public void setProjList(Hashtable<String, Object> projList) {
		this.projList = projList;
	}

	private Hashtable<String, Object> projections;

	public Hashtable<String, Object> getProjections() {
		return projections;
	}

	public void setProjections(Hashtable<String, Object> projections) {
		this.projections = projections;
	}	


	private View rootView;

	protected View getRootView() {
		return rootView;
	}

	protected void setRootView(View rootView) {
		this.rootView = rootView;
	}

	private GLSurface glSurface;

	public GLSurface getGlSurface() {
		return glSurface;
	}

	protected void setGlSurface(GLSurface glSurface) {
		this.glSurface = glSurface;
	}


	private Context playbackContext;

	protected Context getPlaybackContext() {
		return playbackContext;
	}

	protected void setPlaybackContext(Context playbackContext) {
		this.playbackContext = playbackContext;
	}

	private FrameLayout container;

	public FrameLayout getContainer() {
		return container;
	}

	protected void setContainer(FrameLayout container) {
		this.container = container;
	}

	/**
	 * Set from the "backFromEditClipSave" extra; onInfo uses it to decide whether to show the edit
	 * preview state.
	 */
	private static boolean backFromEditClip = false;

	public static boolean getBackFromEditClip() {

		return backFromEditClip;
	}

	public static void setBackFromEditClip(boolean backFromEditClip) {
		PlaybackActivity.backFromEditClip = backFromEditClip;
	}

    /**
     * The extras are read before super.onCreate, and requestWindowFeature must run before
     * setContentView, which happens further down.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate");
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("videoWidth")) {
			setVideoWidth(bundle.getInt("videoWidth"));
		}
		if (bundle.containsKey("videoHeight")) {
			setVideoHeight(bundle.getInt("videoHeight"));
		}

		Log.e(TAG, "Using resolution: " + getVideoWidth()+"x"+getVideoHeight());

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setPlaybackContext(this);

        GoogleAnalyticsUtils.sendScreenView(this, "Media/Player");

		setShowMediaController(true);
		setLayoutStyle("layoutStylePerspective");
		setImageView(new ImageView(getPlaybackContext()));
		if (!AppFlags.whiteLabeled) {
			getImageView().setImageResource(R.drawable.fly_icon_player_loading);
			getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		final View rootView = createView();
		setRootView(rootView);
		setContentView(rootView);

		// Immersive sticky flags hide the status and navigation bars while the layout stays full
		// screen.
		getWindow().getDecorView()
			.setSystemUiVisibility(0
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			);
		// Whenever the system changes UI visibility, for example when the user swipes the bars
		// back in, the same flags are applied again.
		rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if (getRootView() != null) {
					getRootView().setSystemUiVisibility(0
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					);
				}
			}
		});
    }

	public void handleUiVisibility(int visibility) {
	}

    /**
     * A MapView needs the host's lifecycle calls forwarded to it; mapView stays null unless
     * setupBlindSpot added the map layout.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
		if (getPlayerController() != null) {
               getPlayerController().getControllerView().play();
        }
    }


    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // The controller may not exist yet if onPause comes before LoadVideoTask has delivered its
        // result.
        if (getPlayerController() != null && getPlayerController().getControllerView() != null) {
            getPlayerController().getControllerView().pause();
        }
    }


    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    /**
     * Teardown runs in order: renderer internals, player, pending load task, sensor data, then the
     * blind-spot layout. The last two are nulled so they are not released twice.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (getGlSurface() != null && getGlSurface().getPanoInternals() != null) {
			getGlSurface().getPanoInternals().release();
		}
		if (getPlayerController() != null) {
			getPlayerController().releasePlayer();
		}
        if (loadTask != null) {
            loadTask.cancel(true);
        }

		if (sensorSource != null) {
			sensorSource.release(TAG);
			sensorSource = null;
		}


		if (blindSpotLayout != null) {
			blindSpotLayout.release();
			blindSpotLayout = null;
		}
        super.onDestroy();
    }


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        super.onBackPressed();
    }

    /**
     * Children are added bottom to top: placeholder image, loading overlay, SurfaceView.
     * setupPlayback later inserts the GLSurface at index 0, beneath all of them.
     */
    protected View createView() {
        Log.i(TAG, "createView");
        Bundle bundle = getIntent().getExtras();
        // "video_url" is read unconditionally, so the activity needs an extras bundle.
        setVideoPath(bundle.getString("video_url"));
        if (bundle.containsKey("video_src")) {
            Log.d(TAG, "edit: video src " + bundle.getString("video_src"));
            setVideoSrc(bundle.getString("video_src"));
        }

		if (getVideoSrc() != null && getVideoSrc().equalsIgnoreCase("VIDEO_SRC_LOCAL")) {
			overlayHidden = true;
		}

        setBackFromEditClip(bundle.getBoolean("backFromEditClipSave"));
        setContainer(new FrameLayout(this));

        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getContainer().addView(getImageView(), lp);
        setLoadingView(getLayoutInflater().inflate(R.layout.fly_player_loading_overlay, getContainer(), false));
        getContainer().addView(getLoadingView());

        SurfaceView surfaceView = new SurfaceView(getPlaybackContext());
        // Added with zero height, so it takes no visible space in the layout.
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0); //height set to 0
        getContainer().addView(surfaceView, lp);

		String videoController = bundle.getString("media_controller");
		// Only the exact string "false" turns the media controller off; a missing or different
		// value leaves it on.
		if (videoController != null && videoController.equals("false")) {
			setShowMediaController(false);
		}

		// Deep links skip loading here; loadVideo can start the task later with the values it
		// writes into the intent.
		if (!bundle.getBoolean("deep_link", false)) {
			loadTask = new LoadVideoTask();
			loadTask.setRequestedSize(getVideoWidth(), getVideoHeight());
			loadTask.execute(getVideoPath());
		}

        return getContainer();
    }
    
	/**
	 * doInBackground runs fetchProjections on a worker thread, and onPostExecute passes the result
	 * to setupPlayback on the main thread.
	 */
	private class LoadVideoTask extends AsyncTask<String, Void, Hashtable<String, Object>> {
        private int requestedWidth = 0;
        private int requestedHeight = 0;

        @Override
        protected Hashtable<String, Object> doInBackground(String... strings) {
            return fetchProjections(strings);
        }

        @Override
        protected void onPostExecute(Hashtable<String, Object> integer) {
            applyResult(integer);
        }

        /**
         * A URL is handed straight to the loader, and a null result stays null. A file path that
         * does not exist is rebuilt from the library storage directory; for example, a missing
         * "/a/b/clip.mp4" becomes storageDir + "/clip.mp4". A null result for a file falls back to
         * the default projections. isVideoSource is set here and read later by setupPlayback.
         */
        protected Hashtable<String, Object> fetchProjections(String... params) {
            Hashtable<String, Object> ret = null;

            if(LibraryCommonUtils.isVideoUrl(getVideoPath())){

                isVideoSource = true;
                ret = CameraProfileLoader.loadProjections(TAG, playbackContext, params[0], requestedWidth,requestedHeight);

            }else {
                isVideoSource = false;
                // missing file: look it up in the library's storage directory
                if (!new File(getVideoPath()).exists()){
                    setVideoPath(LibraryCommonUtils.getVideoStorageDir().getAbsolutePath()+ "/" +LibraryCommonUtils.getFileName(getVideoPath()));
                }

                ret = CameraProfileLoader.loadProjections(TAG, playbackContext, getVideoPath(), requestedWidth,requestedHeight);
                if (ret == null) {
                    ret = CameraProfileLoader.loadDefaultProjections(playbackContext);
                }

            }
            return ret;
        }

        void setRequestedSize(int requestedWidth, int requestedHeight) {
            this.requestedWidth = requestedWidth;
            this.requestedHeight = requestedHeight;
        }

        /**
         * Runs on the main thread before the background work. The placeholder fades out over 600
         * ms. After 1000 ms the overlay fades in over 200 ms, but only if no frame has rendered
         * and the overlay was not already hidden. For example, if the first frame arrives at 700
         * ms, imageLoaded is true and the overlay never appears.
         */
        @Override
        protected void onPreExecute() {
            hideView(getImageView(), 600);
            getLoadingView().postDelayed(new Runnable() {

                @Override
                public void run() {
					if (!imageLoaded && !overlayHidden) {
						showView(getLoadingView(),200);
					}
				}
            }, 1000);
        }

        protected void applyResult(Hashtable<String, Object> integer) {
            setupPlayback(integer);
        }
    }

	/**
	 * Writes the path, source and projections into the current intent so setupPlayback can read
	 * "proj_list" from it, then starts a fresh load with the stored resolution.
	 */
	public void loadVideo(String videoPath, String videoSrc, Hashtable<String, Object> projections) {
        Intent intent = getIntent();
        intent.putExtra("video_url", videoPath);
        intent.putExtra("video_src", videoSrc);
        intent.putExtra("proj_list", projections);

        PlaybackActivity.setVideoSrc(videoSrc);
        setVideoPath(videoPath);

        loadTask = new LoadVideoTask();
        loadTask.setRequestedSize(videoWidth, videoHeight);
        loadTask.execute(getVideoPath());
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call its
     * completion listener.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        Log.e(TAG, "Media player error: " + i + ", " + i2);
        Toast.makeText(getPlaybackContext(), R.string.video_playback_error, Toast.LENGTH_SHORT).show();
        return true;
    }

	/**
	 * Set on the first rendered video frame, or at once for images; it stops the delayed loading
	 * overlay from being shown.
	 */
	private boolean imageLoaded = false;
	public RelativeLayout rootLayout;

	protected GLLinearLayout glLayout;

	private boolean isVideoSource = true;

	public GLLinearLayout blindSpotLayout;

	protected MapView mapView;

	/**
	 * True when the projection parameters have type "radial"; setupBlindSpot does nothing unless
	 * it is set.
	 */
	protected boolean radialMode = false;

	/**
	 * Needs the feature flag and radial mode. GPS, accelerometer and heart-rate data are loaded
	 * for the current video path. If refined GPS entries exist, the blind-spot renderer switches
	 * to MAPS, and a map layout with a compass is added to the container as a non-HUD layer.
	 * Otherwise the renderer uses MIRROR.
	 */
	public void setupBlindSpot() {
		if (AppFlags.blindSpotEnabled && radialMode) {
			GLSurface glSurface = getGlSurface();
			ArrayList<Sensor.Type> sensorTypeList = new ArrayList<Sensor.Type>();
			sensorTypeList.add(Sensor.Type.GPS);
			sensorTypeList.add(Sensor.Type.Accel);
			sensorTypeList.add(Sensor.Type.Heartrate);
			sensorSource = new SensorDataManager(TAG, PlaybackActivity.getVideoPath(), sensorTypeList);


			List gpsSensors = sensorSource.getSensors(Sensor.Type.GPS);
			List refinedGps = sensorSource.refineGpsEntries(gpsSensors);
			if (refinedGps.size() > 0) {

				if (glSurface.getSourceRenderer() != null && glSurface.getSourceRenderer().getBlindSpotRenderer() != null) {
					glSurface.getSourceRenderer().getBlindSpotRenderer().setMode(BlindSpotRenderer.Mode.MAPS);
					glSurface.getSourceRenderer().getBlindSpotRenderer().setMapEnabled(true);
				}

				blindSpotLayout = (GLLinearLayout) getLayoutInflater().inflate(R.layout.google_maps_blindspot, getContainer(), false);

				ImageView imageCompass = (ImageView)blindSpotLayout.findViewById(R.id.compass);

				Bitmap compassImage = BitmapUtils.loadBitmap(getPlaybackContext(), R.drawable.compass, false);
				if (compassImage != null) {
					imageCompass.setImageBitmap(compassImage);
				}
				blindSpotLayout.setIsHUD(false); // not shown as a HUD
				blindSpotLayout.setModelRenderer(getGlSurface().getSourceRenderer().getBlindSpotRenderer());
				getContainer().addView(blindSpotLayout);
				// Keeping this reference lets onResume forward lifecycle calls to the map.
				mapView = (MapView)getContainer().findViewById(R.id.google_map);


			}
			else {
				if (glSurface.getSourceRenderer() != null && glSurface.getSourceRenderer().getBlindSpotRenderer() != null) {
					glSurface.getSourceRenderer().getBlindSpotRenderer().setMode(BlindSpotRenderer.Mode.MIRROR);
				}
			}
		}
	}

	protected SensorDataManager sensorSource = null;
	protected Sensor.GpsSensor sensorCallback = null;

	/**
	 * A task result is used unless the intent is a deep link; otherwise "proj_list" is read from
	 * the intent. That extra may come back as a HashMap, which is copied into a new Hashtable, or
	 * as a Hashtable, whose cast to HashMap throws and is then used directly.
	 */
	private void setupPlayback(Hashtable<String, Object> projections) {
        Bundle bundle = getIntent().getExtras();
        boolean isDeepLink = bundle.getBoolean("deep_link", false);
        if (projections != null && !isDeepLink) {
			setProjections(projections);
			setProjList(getProjections());
		} else if (bundle.containsKey("proj_list")) {
			Serializable projListSerializable = getIntent().getSerializableExtra("proj_list");
			try {
				setProjections(new Hashtable<String, Object>((HashMap<String, Object>) projListSerializable));
			} catch (ClassCastException e) {
				setProjections((Hashtable<String, Object>) projListSerializable);
			}
			setProjList(getProjections());
		} else {
			Log.e(TAG, "ProjectionsList cannot be null!?");
		}

		// Video path: when the controller has no player, setup stops here and no GLSurface is
		// created.
		if(isVideoSource){
			setPlayerController(PlaybackController.createController("VideoPlayback", getPlaybackContext(), getVideoPath(), getContainer()));


			if(getPlayerController().getPlayer() != null) {
				getPlayerController().getPlayer().setOnInfoListener(this);
				getPlayerController().getPlayer().setOnErrorListener(this);
			}else{
				return;
			}

			// The frame size is chosen in this order: the player's size (skipped in Live555 mode),
			// the "videoWidth"/"videoHeight" extras, the size probed from the file (skipped for
			// paths containing "rtsp"), and finally hardcoded values. For example, a 0x0 player,
			// no extras, an rtsp path and type "planar" give 2560x1440; any other type gives
			// 1504x1504.
			getPlayerController().getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer mp) {
					final Point contentResolution;
					Log.d(TAG, "onPrepared");
					if(getPlayerController() == null || getPlayerController().getPlayer() == null){
						Log.e(TAG, "Media Player is null");
						return;
					}

					if (getPlayerController().getPlayer().getMode() != FlyMediaPlayer.Mode.Live555){
						getPlayerController().setVideoWidth(getPlayerController().getPlayer().getVideoWidth());
						getPlayerController().setVideoHeight(getPlayerController().getPlayer().getVideoHeight());
					}

					if(getPlayerController().getVideoWidth() == 0 || getPlayerController().getVideoHeight() == 0) {
						if(getVideoWidth() != 0 && getVideoHeight() != 0) {
							Log.e(TAG, "Using provided video width and height: "+getVideoWidth()+"x"+getVideoHeight());
							getPlayerController().setVideoWidth(getVideoWidth());
							getPlayerController().setVideoHeight(getVideoHeight());
						}else {
							if (getVideoPath() != null && !getVideoPath().toLowerCase().contains("rtsp")) {
								contentResolution = LibraryCommonUtils.getContentResolution(getVideoPath());
								if (contentResolution != null && contentResolution.x != 0 && contentResolution.y != 0) {
									Log.e(TAG, "Using video stream width and height!");
									getPlayerController().setVideoWidth(contentResolution.x);
									getPlayerController().setVideoHeight(contentResolution.y);
								}
							}

							if(getPlayerController().getVideoWidth() == 0 || getPlayerController().getVideoHeight() == 0) {
								Log.e(TAG, "Using hardcoded width and height!");
								if (getProjList().get("type").equals("planar")){
									getPlayerController().setVideoWidth(2560);
									getPlayerController().setVideoHeight(1440);
								}else {
									getPlayerController().setVideoWidth(1504);
									getPlayerController().setVideoHeight(1504);
								}
							}
						}

						// Installed only when the size had to be guessed. It unregisters itself
						// after the first report, so only the first real size replaces the guess.
						mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
							@Override
							public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
								mp.setOnVideoSizeChangedListener(null);
								Log.d(TAG, "onVideoSizeChanged: " + width + "x" + height);
								getPlayerController().setVideoWidth(width);
								getPlayerController().setVideoHeight(height);
							}
						});
					}
					// The GLSurface is inserted at index 0 so the overlays stay above it; any
					// failure here shows an error toast and finishes the activity.
					try {

						PanoramaController panoInternals = new PanoramaController(getPlaybackContext(), getProjList(),
								getPlayerController(), 0, getLayoutStyle(), "VideoPlayback", null, videoPath);
						GLSurface glSurface = new GLSurface(getPlaybackContext(), panoInternals, "VideoPlayback");
						setGlSurface(glSurface);
						glSurface.setOnClickListener(getClickListener());
						getPlayerController().getControllerView().setGLSurface(glSurface);
						ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						getContainer().addView(getGlSurface(), 0, layoutParams);

						radialMode = panoInternals.getProjectionParams().get("type").equals("radial");
						if (radialMode) {
							setupBlindSpot();
						} else {
							if (glSurface.getSourceRenderer() != null && glSurface.getSourceRenderer().getBlindSpotRenderer() != null) {
								glSurface.getSourceRenderer().getBlindSpotRenderer().setMode(BlindSpotRenderer.Mode.MIRROR);
							}
						}
						// Hook for subclasses, called once the GLSurface is in place.
						onVideoSetup();

					} catch (Exception e) {
						Log.e(TAG, "Unable to create GLSurface", e);
						Toast.makeText(getPlaybackContext(), R.string.video_playback_error, Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			});
		}else{
			// Image path: there is no rendering-start event, so the image is marked loaded and the
			// overlay is hidden right away; the controls are set up as image controls.
			imageLoaded = true;
			hideView(getLoadingView(), 200);
			PlaybackActivity.setVideoSrc("IMAGE_SRC_LOCAL");
			setPlayerController(PlaybackController.createController("ImagePlayback", getPlaybackContext(), getVideoPath(), getContainer()));

			Point contentResolution = LibraryCommonUtils.getContentResolution(getVideoPath());
			if (contentResolution != null) {
				getPlayerController().setVideoWidth(contentResolution.x);
				getPlayerController().setVideoHeight(contentResolution.y);
			}

			PanoramaController panoInternals = new PanoramaController(getPlaybackContext(), getProjList(), getPlayerController(), 0, getLayoutStyle(),"VideoPlayback", null, videoPath);

			GLSurface glSurface = new GLSurface(getPlaybackContext(), panoInternals, "VideoPlayback");
			setGlSurface(glSurface);
			// setupBlindSpot further down checks this flag, so a non-radial image gets no
			// blind-spot layout.
			radialMode = panoInternals.getProjectionParams().get("type").equals("radial");

			glSurface.setOnClickListener(getClickListener());
			getPlayerController().getControllerView().setGLSurface(glSurface);

			PlayerControllerView imagePlayerControls = new PlayerControllerView(getPlaybackContext());
			imagePlayerControls.setGLSurface(glSurface);
			getPlayerController().setMainControls(imagePlayerControls);
			getPlayerController().showControls(true);
			imagePlayerControls.setIsImage(true);
			ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			getContainer().addView(getGlSurface(), 0, layoutParams);

			setupBlindSpot();

			hideLoadingOverlay();
			imagePlayerControls.show();
		}

    }

	/**
	 * Subclasses can return another listener; the default is this activity's onClick.
	 */
	protected View.OnClickListener getClickListener() {
		return this;
	}

	protected void onVideoSetup(){


	}

	/**
	 * Pauses, then stores the player's current position in pendingCapturePosition, or 0 when there
	 * is no player.
	 */
	protected void savePlaybackPosition() {
        if (getPlayerController() != null) {
			if (getPlayerController().getControllerView() != null) {
				getPlayerController().getControllerView().pause();
			}
			if (getPlayerController().getPlayer() != null) {
				getPlayerController().pendingCapturePosition = getPlayerController().getPlayer().getCurrentPosition();
			} else {
				getPlayerController().pendingCapturePosition = 0;
			}
		}
	}

	/**
	 * The alpha is reset to 0 before fading to 1. Clearing the listener stops an earlier hideView
	 * listener from setting the view GONE when this fade ends.
	 */
	private void showView(final View view, long animDuration) {
		if (view != null) {
			view.clearAnimation();
			view.setAlpha(0);
			view.setVisibility(View.VISIBLE);
			view.animate().alpha(1).setDuration(animDuration).setListener(null);
		}
	}

	/**
	 * The view is brought to the front so it stays above the other layers while it fades, and it
	 * becomes GONE when the animation ends.
	 */
	private void hideView(final View view, long animDuration) {
		if (view != null) {
			view.clearAnimation();
			view.bringToFront();
			view.animate().alpha(0).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Set by hideLoadingOverlay or for local video sources; it stops the delayed show in
	 * onPreExecute.
	 */
	private boolean overlayHidden = false;
	/**
	 * Handles only the rendering-start event. On the first frame it hides the overlay and shows
	 * the controls. Returning from an edit clip with an inactive blind-spot renderer also shows
	 * the edit preview state. The listener then unregisters itself, so later info events are not
	 * delivered here.
	 */
	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int i, int i2) {
		if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == i) {
			Log.i(TAG, "video rendering started");
			if (!imageLoaded) {
				imageLoaded = true;

				hideView(getLoadingView(), 200);

				getPlayerController().showControls(true);

				hideLoadingOverlay();

				if (getBackFromEditClip() && getGlSurface() != null
						&& getGlSurface().getSourceRenderer() != null
						&& getGlSurface().getSourceRenderer().getBlindSpotRenderer() != null
						&& !getGlSurface().getSourceRenderer().getBlindSpotRenderer().isActive()) {
					getPlayerController().getCaptureControls().showEditPreviewState();
				}
			}

			if (mediaPlayer != null) {
				mediaPlayer.setOnInfoListener(null);
			}
		}
		return false;
	}

	protected void hideLoadingOverlay() {
		overlayHidden = true;
		hideView(getLoadingView(), 200);
	}

	/**
	 * Taps toggle play/pause only while the GLSurface is in VR mode.
	 */
	@Override
	public void onClick(View v) {
		if (getGlSurface() != null && getGlSurface().getVRMode() && getPlayerController() != null && getPlayerController().getControllerView() != null) {
			getPlayerController().getControllerView().togglePlayPause();
		}
	}


}
