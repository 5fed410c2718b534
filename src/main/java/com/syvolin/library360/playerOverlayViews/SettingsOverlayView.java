/*
 * Builds and runs a settings panel laid over the 360 player, with switches for gyro, tutorial
 * overlays, blind-spot fill, GPS coordinates and flipping the clip's orientation.
 * attachToContainer must run first: it stores the host container and the PlayerControllerView,
 * inflates the layout and wires the static switches in bindViews. showOverlay then reads the
 * active ModelRenderer, builds the blind-spot and GPS controls, pauses and hides the player, and
 * adds this view to the container. hideOverlay and closeOverlay undo that. Choices are saved in
 * the gyro SharedPreferences or in the per-video properties under PlaybackActivity.getVideoPath(),
 * and reported to the player view's listeners.
 */
package com.syvolin.library360.playerOverlayViews;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.library360.R;
import com.syvolin.library360.activities.PlaybackActivity;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.modelRenderers.ModelRenderer;
import com.syvolin.library360.utils.GeometryUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class responsible to show overlay on player screen
 */
public class SettingsOverlayView extends FrameLayout implements AdapterView.OnItemSelectedListener {
    /**
     * Log tag, also logged once by the constructor.
     */
    private static final String TAG = SettingsOverlayView.class.getSimpleName();

    /**
     * Process-wide cache of the "gyroPrefs" store, shared by every instance and reached only
     * through the synchronized static accessors below.
     */
    private static SharedPreferences gyroPrefs = null;
    /**
     * Context given to the constructor; used for inflation, strings and toasts, and cast to
     * Activity when the screen orientation is requested.
     */
    private Context context;
    private FrameLayout playerSettingsOverlayLayout;
    private ImageView cancelImageView;
    private RelativeLayout flipVideoLayout;
    /**
     * Player whose GL surface supplies projection parameters and the active renderer; stays null
     * until attachToContainer.
     */
    private PlayerControllerView playerView;
    private Switch gyroSwitch;
    private Switch overlaysSwitch;
    private CompoundButton.OnCheckedChangeListener overlaysListener;
    /**
     * Host that showOverlay adds this view to; while it is null, showOverlay and hideOverlay skip
     * all container and visibility work.
     */
    private ViewGroup container;
    /**
     * Root of the inflated layout; onFinishInflate rebinds only when it is already set.
     */
    private View overlayView;
    private int videoHeight;
    private int videoWidth;
    private Switch verticleHUDSwitch;
    private Switch toggleHUDSwitch;
    /**
     * True from the end of showOverlay until hideOverlay removes the view from the container.
     */
    private boolean controllerShowing;
    /**
     * Blind-spot fill mode the spinner and custom-image row follow; showOverlay seeds it from the
     * renderer, setupBlindSpotControls recomputes it, and onItemSelected updates it.
     */
    private BlindSpotRenderer.Mode blindSpotMode = null;
    /**
     * Set from the projection "type" in bindViews; together with isEquirectangular it decides
     * which rows appear.
     */
    private boolean isPlanar = false;
    private boolean isEquirectangular = false;
    /**
     * True only for a projection that is neither planar nor equirectangular; it gates filling the
     * spinner and selecting an entry in showOverlay.
     */
    private boolean blindSpotEnabled = false;
    private View customImageView = null;
    private View placeholderView = null;
    private Spinner blindSpotSpinner = null;
    private Switch blindSpotToggleSwitch = null;
    /**
     * Spinner position last applied; -1 means none. onItemSelected acts only when the new position
     * differs, so a selection made from code after setting this is not applied again.
     */
    private int selectedBlindSpotIndex = -1;
    private Switch toggleGPSCoordinatesSwitch;
    private CompoundButton.OnCheckedChangeListener gpsCoordinatesListener;
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeOverlay();
        }
    };
    /**
     * Options in the same order as the spinner, so a spinner position indexes this list directly.
     */
    private ArrayList<BlindSpotOption> blindSpotOptions = null;

    public SettingsOverlayView(Context context) {
        super(context);
        this.context = context;
        Log.i(TAG, TAG);
    }

    public FrameLayout getPlayerSettingsOverlayLayout() {
        return playerSettingsOverlayLayout;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public ImageView getCancelImageView() {
        return cancelImageView;
    }

    public void setCancelImageView(ImageView cancelImageView) {
        this.cancelImageView = cancelImageView;
    }

    public Switch getGyroSwitch() {
        return gyroSwitch;
    }

    public void setGyroSwitch(Switch gyroSwitch) {
        this.gyroSwitch = gyroSwitch;
    }

    public Switch getOverlaysSwitch() {
        return overlaysSwitch;
    }

    public void setOverlaysSwitch(Switch overlaysSwitch) {
        this.overlaysSwitch = overlaysSwitch;
    }

    public boolean isControllerShowing() {
        return controllerShowing;
    }

    public void setControllerShowing(boolean controllerShowing) {
        this.controllerShowing = controllerShowing;
    }

    /**
     * Replaces the cached preferences; synchronized on the class like the getter, so the two never
     * interleave.
     */
    public synchronized static void setGyroPrefs(SharedPreferences gyroPrefs) {
        SettingsOverlayView.gyroPrefs = gyroPrefs;
    }

    /**
     * Creates the store lazily from the application context, so an Activity context passed here is
     * not kept by the static field; later calls return the cached instance whatever context is
     * given.
     */
    public synchronized static SharedPreferences getGyroPrefs(Context context) {
        if (gyroPrefs == null) {
            gyroPrefs = context.getApplicationContext().getSharedPreferences("gyroPrefs", Context.MODE_PRIVATE);
            setGyroPrefs(gyroPrefs);
        }
        return gyroPrefs;
    }

    @Override
    public void onFinishInflate() {
        if (overlayView != null) {
            bindViews(overlayView);
        }
        super.onFinishInflate();
    }

    /**
     * Must run before showOverlay, which needs container and playerView. Earlier children are
     * cleared, so calling this again builds a fresh panel bound to the new player and size.
     */
    public void attachToContainer(ViewGroup newContainer, PlayerControllerView playerView, int videoWidth, int videoHeight) {
        container = newContainer;
        this.playerView = playerView;
        setVideoWidth(videoWidth);
        setVideoHeight(videoHeight);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Drops any panel from an earlier attach so this view only ever holds one inflated layout.
        removeAllViews();
        addView(inflateOverlayView(), params);
    }

    /** Method for inflating view **/
    protected View inflateOverlayView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.fly_player_settings_overlays, null);
        bindViews(overlayView);
        return overlayView;
    }

    /**
     * Walks player view, GL surface and source renderer, returning null as soon as any link is
     * missing, so callers only need to check the result.
     */
    private ModelRenderer getModelRenderer() {
        if (playerView == null || playerView.getGLSurface() == null || playerView.getGLSurface().getSourceRenderer() == null)
            return null;
        return playerView.getGLSurface().getSourceRenderer().getActiveRenderer();
    }

    /** initialize all the view of overlay menu and set on click listener **/
    private void bindViews(View viewGroup) {
        // Starts at 1, which hides the flip row; it drops to 0, which makes the row clickable,
        // only when projection parameters exist, the type is neither planar nor equirectangular,
        // and the stored "orientation" does not classify as FORWARD.
        int enableFlipVideo = 1;
        if (playerView != null && playerView.getGLSurface() != null && playerView.getGLSurface().getPanoInternals() != null && playerView.getGLSurface().getPanoInternals().getProjectionParams() != null) {
            Hashtable moviePropmap = playerView.getGLSurface().getPanoInternals().getProjectionParams();
            String type = (String) moviePropmap.get("type");
            if (type != null && type.equals("planar")) {
                isPlanar = true;
            }
            if (type != null && type.equals("equirectangular")) {
                isEquirectangular = true;
            }
            if (!isPlanar && !isEquirectangular && playerView != null && playerView.getGLSurface() != null && playerView.getGLSurface().getPanoInternals() != null && playerView.getGLSurface().getPanoInternals().getProjectionParams() != null && GeometryUtils.classifyOrientation((String) playerView.getGLSurface().getPanoInternals().getProjectionParams().get("orientation")) != GeometryUtils.InitialOrientation.FORWARD) {
                enableFlipVideo = 0;
            }
        }



        playerSettingsOverlayLayout = (FrameLayout) viewGroup.findViewById(R.id.player_settings_overlay);
        setCancelImageView((ImageView) viewGroup.findViewById(R.id.cancel));
        if (getCancelImageView() != null) {
            getCancelImageView().setOnClickListener(cancelClickListener);
        }

        RelativeLayout gyroLayout = (RelativeLayout)viewGroup.findViewById(R.id.gyro);
        flipVideoLayout = (RelativeLayout)viewGroup.findViewById(R.id.flip_video);

        // GYRO
        if (!isPlanar) {
            setGyroSwitch((Switch) viewGroup.findViewById(R.id.gyro_switch));
            // The checked state is set before the listener is attached below, so restoring it does
            // not write the preference back.
            if (getGyroPrefs(context.getApplicationContext()).getString("isGyroEnable", "").equalsIgnoreCase("0")) {
                getGyroSwitch().setChecked(false);
            } else {
                getGyroSwitch().setChecked(true);
            }

            CompoundButton.OnCheckedChangeListener gyroListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // enable gyro
                        enableGyro();
                    } else {
                        // disable gyro
                        disableGyro();
                    }
                }
            };
            if (getGyroSwitch() != null) {
                getGyroSwitch().setOnCheckedChangeListener(gyroListener);
            }
        } else {
            if (gyroLayout != null)
                gyroLayout.setVisibility(View.GONE);
        }

        setOverlaysSwitch((Switch) viewGroup.findViewById(R.id.overlays_switch));

        // Kept in a field because showOverlay detaches and reattaches it around setChecked when
        // syncing the switch with the stored tutorial setting.
        overlaysListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // enable on-screen tutorial overlays
                    PlayerControllerOverlayTutorialView.enableOverlays(context.getApplicationContext());
                } else {
                    // disable on-screen tutorial overlays
                    PlayerControllerOverlayTutorialView.disableOverlays(context.getApplicationContext());
                }
            }
        };

        if (getOverlaysSwitch() != null) {
            getOverlaysSwitch().setOnCheckedChangeListener(overlaysListener);
        }

        // Flip Video
        if (enableFlipVideo == 0) {
            // Each click alternates the clip between two orientations, and stores the result both
            // in the live projection parameters and in the video's properties.
            flipVideoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Hashtable v_mPropMap = playerView.getGLSurface().getPanoInternals().getProjectionParams();
                    String orientation0 = "0.0";
                    String orientation180 = "180.000000";
                    // The stored value is parsed and truncated to int. For example "0.0" gives 0,
                    // so newOrientation is 1 and the clip turns to 180; "180.000000" gives 180, so
                    // it returns to "0.0". A value such as "0.7" also truncates to 0.
                    int newOrientation = ((int) Float.parseFloat((String)v_mPropMap.get("orientation")) == 0) ? 1 : 0;
                    Hashtable constraints = (Hashtable) v_mPropMap.get("constraints");
                    if (newOrientation != 0) {
                        playerView.getGLSurface().getPanoInternals().getProjectionParams().put("orientation", orientation180);
                        if(PlaybackActivity.getVideoPath()!=null){
                            Properties properties = PropertyUtils.loadProperties(PlaybackActivity.getVideoPath());
                            properties.setProperty("orientation_string", orientation180);
                            PropertyUtils.storeProperties(PlaybackActivity.getVideoPath(), properties);
                        }
                        // When the clip is upside down the tilt limits become -30 to 90; the else
                        // branch restores -90 to 30.
                        constraints.put("tiltMin", -30.0f);
                        constraints.put("tiltMax", 90.0f);
                    } else {
                        playerView.getGLSurface().getPanoInternals().getProjectionParams().put("orientation", orientation0);
                        if(PlaybackActivity.getVideoPath()!=null){
                            Properties properties = PropertyUtils.loadProperties(PlaybackActivity.getVideoPath());
                            properties.setProperty("orientation_string", orientation0);
                            PropertyUtils.storeProperties(PlaybackActivity.getVideoPath(), properties);
                        }
                        constraints.put("tiltMin", -90.0f);
                        constraints.put("tiltMax", 30.0f);
                    }
                    // The edited constraints only take effect once the view constraints reload
                    // them from the projection parameters.
                    playerView.getGLSurface().getPanoInternals().getViewConstraints().loadRanges(playerView.getGLSurface().getPanoInternals().getProjectionParams(),constraints);
                    playerView.getGLSurface().getPanoInternals().setSensorActive(true);
                    // The toast says video for the "VIDEO_SRC_LOCAL" source and image for any
                    // other source.
                    if(PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_LOCAL"))
                        Toast.makeText(context, getResources().getString(R.string.video_flipped), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, getResources().getString(R.string.image_flipped), Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            flipVideoLayout.setVisibility(View.GONE);
        }

        // BLIND SPOT
        if (!isPlanar) {
        }

        // Both HUD rows in the layout are always hidden here, whatever the projection.
        RelativeLayout verticalHUDLayout = (RelativeLayout) viewGroup.findViewById(R.id.verticle_hud_enable);
        if (verticalHUDLayout != null)
            verticalHUDLayout.setVisibility(View.GONE);

        RelativeLayout toggleHUDLayout = (RelativeLayout) viewGroup.findViewById(R.id.toggle_hud);
        if (toggleHUDLayout != null)
            toggleHUDLayout.setVisibility(View.GONE);
    }

    /**
     * Recomputes the blind-spot mode, then sets up the on/off row and the mode spinner. Called
     * from showOverlay with this view as the root, so it searches the whole inflated panel.
     */
    private void setupBlindSpotControls(View viewGroup) {
        // The mode read from the renderer in showOverlay is replaced here: planar and
        // equirectangular clips always end on MIRROR; others take the mode stored for the video.
        blindSpotMode = BlindSpotRenderer.Mode.MIRROR;
        boolean enableMaps = false;

        ModelRenderer modelRenderer = getModelRenderer();

        if (!isPlanar && !isEquirectangular) {
            blindSpotEnabled = true;
            blindSpotMode = PropertyUtils.getBlindSpotMode(PlaybackActivity.getVideoPath());

            if (modelRenderer != null) {
                enableMaps = modelRenderer.isMapsMode();
                // A renderer in maps mode with no stored mode defaults to MAPS; a stored mode
                // always wins over this default.
                if(enableMaps && blindSpotMode==null){
                    blindSpotMode = BlindSpotRenderer.Mode.MAPS;
                }
            }

        }

        if (blindSpotMode == null)
            blindSpotMode = BlindSpotRenderer.Mode.MIRROR;

        blindSpotToggleSwitch = (Switch) viewGroup.findViewById(R.id.blindspot_toggle_switch);

        RelativeLayout blindSpotScrollView  = (RelativeLayout)viewGroup.findViewById(R.id.blindspot_toggle);

        // The on/off row is shown only for a non-planar, non-equirectangular clip whose renderer
        // exists and is not in its initial forward orientation; everywhere else it is hidden.
        if (!isPlanar && !isEquirectangular && modelRenderer != null && !modelRenderer.isInitialForward()){
            if (blindSpotScrollView != null)
                blindSpotScrollView.setVisibility(View.VISIBLE);
            if (blindSpotToggleSwitch != null) {
                // Mirrors the renderer's current state; a click flips the renderer through
                // toggleBlindSpot and leaves the switch's own state as Android toggled it.
                blindSpotToggleSwitch.setChecked(modelRenderer.isBlindSpotActive());

                blindSpotToggleSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            toggleBlindSpot();
                    }
                });
            }
        }
            else {
            if (blindSpotScrollView != null)
                blindSpotScrollView.setVisibility(View.GONE);
        }

        blindSpotSpinner = (Spinner) viewGroup.findViewById(R.id.blindspot_spinner);

        if (blindSpotSpinner != null) {
            // Only the projections that enable blind spots get options and the selection listener.
            // Others hide both the spinner and its surrounding selector row.
            if (blindSpotEnabled) {
                populateBlindSpotSpinner(blindSpotSpinner, enableMaps);

                blindSpotSpinner.setOnItemSelectedListener(this);

                customImageView = viewGroup.findViewById(R.id.pick_custom_image);

                updateCustomImageVisibility();

            } else {
                blindSpotSpinner.setVisibility(View.GONE);
                viewGroup.findViewById(R.id.blindspot_selector).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the custom-image row only while the mode is CUSTOM; a click asks the player's
     * listeners for an image. A null row is ignored.
     */
    private void updateCustomImageVisibility() {
        if (customImageView != null) {
            if (blindSpotMode == BlindSpotRenderer.Mode.CUSTOM) {
                customImageView.setVisibility(View.VISIBLE);
                customImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickCustomImage();
                    }
                });
            } else {
                customImageView.setVisibility(View.GONE);
            }
        }
    }

    private void disableGyro() {
        // commit() writes synchronously, so the next getGyroPrefs read sees "0" and the switch
        // starts off.
        SharedPreferences.Editor editor = getGyroPrefs(context.getApplicationContext()).edit();
        editor.putString("isGyroEnable", "0");
        editor.commit();
    }

    private void enableGyro() {
        // Overwrites the disabling "0"; since only "0" reads as off, the switch starts on next
        // time.
        SharedPreferences.Editor editor = getGyroPrefs(context.getApplicationContext()).edit();
        editor.putString("isGyroEnable", "");
        editor.commit();
    }

    /**
     * Builds the list in display order: mirror, facets, the three map variants only when
     * enableMaps, then custom, giving 6 entries with maps and 3 without. Options that are not maps
     * carry mapsType -1.
     */
    private void populateBlindSpotSpinner(Spinner spinner, boolean enableMaps) {
        blindSpotOptions = new ArrayList<>();
        blindSpotOptions.add(new BlindSpotOption(context.getString(R.string.blindspot_option_mirror), BlindSpotRenderer.Mode.MIRROR,-1));
        blindSpotOptions.add(new BlindSpotOption(context.getString(R.string.blindspot_option_factes), BlindSpotRenderer.Mode.FACETS,-1));
        if (enableMaps) {
            // map types: 2 satellite, 3 terrain, 1 normal
            blindSpotOptions.add(new BlindSpotOption(context.getString(R.string.blindspot_option_maps_satellite), BlindSpotRenderer.Mode.MAPS,2));
            blindSpotOptions.add(new BlindSpotOption(context.getString(R.string.blindspot_option_maps_terrain), BlindSpotRenderer.Mode.MAPS, 3));
            blindSpotOptions.add(new BlindSpotOption(context.getString(R.string.blindspot_option_maps_normal), BlindSpotRenderer.Mode.MAPS, 1));
        }
        blindSpotOptions.add(new BlindSpotOption(context.getString(R.string.blindspot_option_custom), BlindSpotRenderer.Mode.CUSTOM,-1));

        // Rows use fly_blindspot_spinner_item and its text1 view; ArrayAdapter fills that text
        // from BlindSpotOption.toString, which is the label.
        ArrayAdapter<BlindSpotOption> optionsArrayAdapter = new ArrayAdapter<BlindSpotOption>(context, R.layout.fly_blindspot_spinner_item, R.id.text1, blindSpotOptions) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                return v;
            }
        };
        spinner.setAdapter(optionsArrayAdapter);
    }

    /**
     * Order matters: the blind-spot and GPS controls are built and the spinner entry chosen before
     * the view goes into the container, so the panel appears in its final state.
     */
    public void showOverlay() {
        // the settings overlay is shown in portrait mode
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ModelRenderer modelRenderer = getModelRenderer();

        if (modelRenderer != null)
            blindSpotMode = modelRenderer.getBlindSpotMode();

        // This runs after the renderer's mode was read above, and setupBlindSpotControls decides
        // the final value of blindSpotMode.
        setupBlindSpotControls(this);

        setupGpsCoordinatesToggle(this);

        if (blindSpotEnabled && blindSpotSpinner != null) {

            // Used only when the mode is MAPS; other modes match on mode alone, so the default of
            // 2 never takes part in the choice.
            int mapsType = 2;

            if (blindSpotMode == BlindSpotRenderer.Mode.MAPS) {
                mapsType = PropertyUtils.getMapsType(PlaybackActivity.getVideoPath());
                Log.e(TAG,"blindspot maps type:"+mapsType);
            }

            // Picks the first option with the current mode, and for MAPS also the stored map type.
            // Example with maps enabled: mode MAPS and stored type 3 skips Satellite (2) and stops
            // at Terrain, position 3. With no match, the spinner and index are left unchanged.
            for (int i = 0; i < blindSpotOptions.size(); i++) {
                if (blindSpotMode == blindSpotOptions.get(i).mode) {
                    if (blindSpotMode != BlindSpotRenderer.Mode.MAPS || mapsType == blindSpotOptions.get(i).mapsType) {
                        // Recorded before setSelection, so the onItemSelected callback for this
                        // same position sees no change and does not save or notify again.
                        selectedBlindSpotIndex = i;
                        blindSpotSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        if (container != null) {

            // The listener is detached while the switch is set to the stored tutorial state, so
            // syncing the display does not call enableOverlays or disableOverlays.
            if (PlayerControllerOverlayTutorialView.areOverlaysDisabled(context.getApplicationContext())) {
                getOverlaysSwitch().setOnCheckedChangeListener(null);
                getOverlaysSwitch().setChecked(false);
                getOverlaysSwitch().setOnCheckedChangeListener(overlaysListener);
            } else {
                getOverlaysSwitch().setOnCheckedChangeListener(null);
                getOverlaysSwitch().setChecked(true);
                getOverlaysSwitch().setOnCheckedChangeListener(overlaysListener);
            }

            // Playback is paused and the player, its navigation and full-screen views are hidden
            // while the panel covers them; closeOverlay reverses this.
            playerView.pause();

            playerView.setVisibility(View.INVISIBLE);
            playerView.getPlayerNavView().setVisibility(View.INVISIBLE);
            playerView.getPlayerFullScreenView().setVisibility(View.INVISIBLE);
            playerSettingsOverlayLayout.setVisibility(View.VISIBLE);
            // The flip label is set in a later main-thread message, choosing the photo or video
            // wording from playerView.isImage().
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    TextView flipVideoTV = (TextView) flipVideoLayout.findViewById(R.id.flip_text);
                    if (flipVideoTV != null && playerView != null) {
                        if (playerView.isImage())
                            flipVideoTV.setText(R.string.edit_flip_photo);
                        else
                            flipVideoTV.setText(R.string.edit_flip_video);
                    }
            }});

            getCancelImageView().setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER);
            // A View can have only one parent, so any current parent is removed first; addView
            // would otherwise throw IllegalStateException.
            if(SettingsOverlayView.this.getParent() != null)
                ((ViewGroup) SettingsOverlayView.this.getParent()).removeView(SettingsOverlayView.this);
            container.addView(SettingsOverlayView.this, params);
            setControllerShowing(true);
        }
    }

    /**
     * Requests landscape and takes the panel out of the container. It neither resumes playback nor
     * restores the player views; closeOverlay does that.
     */
    public void hideOverlay() {
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (container != null) {
            cancelImageView.setVisibility(View.INVISIBLE);
            // An IllegalArgumentException from removal is only logged, so controllerShowing is
            // still cleared afterwards.
            try {
                container.removeView(SettingsOverlayView.this);
            } catch (IllegalArgumentException e) {
                Log.w("PlayerOverlayController", "already removed");
            }
            setControllerShowing(false);
        }
    }

    /**
     * Full close used by the cancel button and the GPS switch. For video, the player, full-screen
     * button and controls return; for an image, the player view stays hidden and only the effects
     * view is shown with its default timeout.
     */
    public void closeOverlay() {
        hideOverlay();
        playerView.play();
        playerView.getPlayerNavView().setVisibility(View.VISIBLE);
        if (!playerView.isImage()) {
            playerView.setVisibility(View.VISIBLE);
            playerView.getPlayerFullScreenView().setVisibility(View.VISIBLE);
            playerView.show();
        } else {
            playerView.getPlayerControllerEffectsView().showWithDefaultTimeout();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    // Accessibility

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(PlayerControllerView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(PlayerControllerView.class.getName());
    }

    public Switch getVerticleHUDSwitch() {
        return verticleHUDSwitch;
    }

    public void setVerticleHUDSwitch(Switch verticleHUDSwitch) {
        this.verticleHUDSwitch = verticleHUDSwitch;
    }

    public Switch getToggleHUDSwitch() {
        return toggleHUDSwitch;
    }

    public void setToggleHUDSwitch(Switch toggleHUDSwitch) {
        this.toggleHUDSwitch = toggleHUDSwitch;
    }

    /**
     * Hands the current video path to the player view's text listeners; the call is also made when
     * the path is null.
     */
    private void pickCustomImage() {
        playerView.notifyListenersWithText(PlaybackActivity.getVideoPath());
    }

    /**
     * Flips the renderer's blind-spot state; does nothing when no renderer is reachable.
     */
    private void toggleBlindSpot() {
        ModelRenderer modelRenderer = getModelRenderer();

        if (modelRenderer != null)
            modelRenderer.toggleBlindSpot();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int itemIndex, long l) {

        if (itemIndex != selectedBlindSpotIndex) {
            selectedBlindSpotIndex = itemIndex;
            BlindSpotOption option = blindSpotOptions.get(itemIndex);
            blindSpotMode = option.mode;
            updateCustomImageVisibility();

            // Choosing CUSTOM with no ".pkm" file beside the video (the path from
            // LibraryCommonUtils.removeExtension plus ".pkm") asks for an image and returns early.
            // The mode is then not saved or sent, though blindSpotMode and the index have already
            // changed.
            if (option.mode == BlindSpotRenderer.Mode.CUSTOM && PlaybackActivity.getVideoPath()!=null) {
                String imageFilePath = LibraryCommonUtils.removeExtension(PlaybackActivity.getVideoPath()) + ".pkm";
                if (!(new File(imageFilePath).exists())) {
                    pickCustomImage();
                    return;
                }
            }


            // Stores the mode name, the map type (-1 for options that are not maps) and
            // blindspot_active "true"; with no video path nothing is saved, but listeners are
            // still notified.
            if(PlaybackActivity.getVideoPath()!=null){
                Properties properties = PropertyUtils.loadProperties(PlaybackActivity.getVideoPath());
                properties.setProperty("blindspot_mode",option.mode.name());
                properties.setProperty("maps_type",option.mapsType+"");
                properties.setProperty("blindspot_active","true");
                PropertyUtils.storeProperties(PlaybackActivity.getVideoPath(), properties);
            }

            playerView.notifyListenersMode(option.mode);

            // Only map options with a type of zero or more send that type to the progress
            // listeners; the -1 of other options never does.
            if (option.mode == BlindSpotRenderer.Mode.MAPS && option.mapsType >= 0) {
                playerView.notifyListenersProgress(option.mapsType);
            }

            ModelRenderer modelRenderer = getModelRenderer();

            // Any new choice turns the blind spot on if it was off and ticks the on/off switch to
            // match; an already active blind spot is left as it is.
            if (modelRenderer != null && !modelRenderer.isBlindSpotActive()) {
                modelRenderer.toggleBlindSpot();
                blindSpotToggleSwitch.setChecked(true);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * One spinner entry: the label shown, the renderer mode it selects, and a map type that means
     * something only for MAPS. compareTo orders by label and casts its argument to
     * BlindSpotOption.
     */
    class BlindSpotOption implements Comparable{
        public final String label;
        public final BlindSpotRenderer.Mode mode;
        public final int mapsType;

        public BlindSpotOption(String label, BlindSpotRenderer.Mode mode,int mapsType) {
            this.label = label;
            this.mode = mode;
            this.mapsType = mapsType;
        }

        public String toString() {
            return label;
        }

        public int compareByLabel(BlindSpotOption object) {
            return this.label.compareTo(object.label);
        }

        public int compareTo(Object other) {
            return this.compareByLabel((BlindSpotOption) other);
        }
    }

    public Switch getToggleGPSCoordinatesSwitch() {
        return toggleGPSCoordinatesSwitch;
    }

    public void setToggleGPSCoordinatesSwitch(Switch toggleGPSCoordinatesSwitch) {
        this.toggleGPSCoordinatesSwitch = toggleGPSCoordinatesSwitch;
    }

    /**
     * Shows the coordinates row only when the renderer is in maps mode; otherwise the row is
     * hidden and no listener is attached.
     */
    private void setupGpsCoordinatesToggle(View viewGroup) {
        ModelRenderer modelRenderer = getModelRenderer();
        if(modelRenderer!=null && modelRenderer.isMapsMode()){
            setToggleGPSCoordinatesSwitch((Switch) viewGroup.findViewById(R.id.showCoordinates_toggle_switch));

            gpsCoordinatesListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each change notifies listeners of the new state, saves it as "true" or
                    // "false" when a video path exists, sends a debug notification, and then
                    // closes the whole panel at once.
                    playerView.notifyListenersStateChanged(isChecked);
                    // apply immediately and close the overlay
                    if(PlaybackActivity.getVideoPath() != null) {
                        Properties properties = PropertyUtils.loadProperties(PlaybackActivity.getVideoPath());
                        properties.setProperty("show_gps_coordinates", isChecked + "");
                        PropertyUtils.storeProperties(PlaybackActivity.getVideoPath(), properties);
                    }
                    playerView.notifyListenersDebug();
                    closeOverlay();
                }
            };

            if (getToggleGPSCoordinatesSwitch() != null) {
                // Boolean.parseBoolean gives false for a null or non-"true" value, so a clip with
                // no stored setting starts with coordinates hidden. Any earlier listener is removed
                // and the new one attached afterwards so this restore does not fire it.
                getToggleGPSCoordinatesSwitch().setOnCheckedChangeListener(null);
                boolean showGPS = Boolean.parseBoolean(PropertyUtils.getProperty(PlaybackActivity.getVideoPath(), "show_gps_coordinates"));
                getToggleGPSCoordinatesSwitch().setChecked(showGPS);
                getToggleGPSCoordinatesSwitch().setOnCheckedChangeListener(gpsCoordinatesListener);
            }
        }else{
            RelativeLayout gpsCoords = (RelativeLayout)viewGroup.findViewById(R.id.showCoordinates_toggle);
            if(gpsCoords!=null)
                gpsCoords.setVisibility(GONE);
        }
    }
}
