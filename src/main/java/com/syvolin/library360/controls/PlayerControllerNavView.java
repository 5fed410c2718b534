/*
 * Shows the player's top navigation bar. It is a FrameLayout that inflates its own button layout,
 * binds a click handler to each button, and adds or removes itself at the top of a container given
 * to attach. Most actions go to the PlayerControllerView passed to attach, either by direct calls
 * or by notifying every PlayerControllerListener from its getListeners(). Which buttons show, and
 * what Back, Cancel, Save and Apply do, depends on PlaybackActivity's static video source, the
 * heading text, and the effects and still-capture overlay states. attach must come before
 * inflation, because binding reads the controller's surface and listeners.
 */
package com.syvolin.library360.controls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.library360.R;
import com.syvolin.library360.activities.PlaybackActivity;
import com.syvolin.library360.listeners.PlayerControllerListener;
import com.syvolin.library360.modelRenderers.ModelRenderer;
import com.syvolin.library360.playerExport.WayPointManager;
import com.syvolin.library360.playerOverlayViews.PlayerOverlayController;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;

import java.util.ArrayList;

public class PlayerControllerNavView extends FrameLayout {

    /**
     * Root of this bar's inflated layout. onFinishInflate rebinds from it only once it is
     * non-null, and toggleVRMode overwrites it with the cardboard-mode layout it builds for the
     * controller.
     */
    private View controllerView;
    /**
     * Parent that showController adds this bar to and hideController removes it from. It stays
     * null until attach, and while it is null both methods do nothing.
     */
    private ViewGroup containerView;
    /**
     * Controller set by attach. Nearly every handler reads its listeners, GL surface, player or
     * overlays, so these handlers assume attach has already run.
     */
    private PlayerControllerView controller;
    /**
     * True between a showController that added this bar to containerView and the next
     * hideController. showController does nothing while it is set, so repeated calls do not re-add
     * the view.
     */
    private boolean controllerShowing;
    private ImageView cancelButton;
    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView settingsButton;
    private TextView editHeading;
    private Button doneButton;
    private Button saveButton;
    private Button applyButton;
    private Button shareButton;
    private ImageButton cardboardButton;
    private ImageButton addWayPointButton;
    private ImageButton delWayPointButton;
    private Button methodWayPointButton;
    private Button directionWayPointButton;
    private ImageButton compassButton;
    private SeekBar autopilotSeekbar;
    private ImageButton liveStreamingButton;
    private TextView liveStreamingTextView;
    private ImageButton facebookLiveStreamingButton;
    /**
     * One SharedPreferences instance shared by all instances of this class. getPreferences creates
     * it lazily and keeps it for the life of the process.
     */
    private static SharedPreferences sharedPreferences = null;
    // autopilot slider position
    protected int autopilotProgress = 1;
    /**
     * Wall-clock milliseconds recorded when the compass button was last selected. It stays 0 until
     * then. The autopilot analytics timings subtract it from the current time.
     */
    private long autopilotStartTime = 0;
    /**
     * Set by attach when the panorama projection type is "planar". In that mode showController
     * hides the cardboard and add-waypoint buttons. Nothing shown resets it to false.
     */
    private boolean planarMode = false;

    /**
     * The context given at construction. handleBack casts it to Activity in its fallback branch,
     * so this view must be created with an Activity context.
     */
    private Context context;


    /**
     * Only the one-argument constructor exists, so this bar is built in code and not declared in
     * an XML layout, which would need a constructor that takes an AttributeSet.
     */
    public PlayerControllerNavView(Context context) {
        super(context);
        this.context = context;
    }

    public Button getSaveButton() {
        return saveButton;
    }

    private void setSaveButton(Button saveButton) {
        this.saveButton = saveButton;
    }

    public Button getApplyButton() {
        return applyButton;
    }

    private void setApplyButton(Button applyButton) {
        this.applyButton = applyButton;
    }

    public Button getDoneButton() {
        return doneButton;
    }

    private void setDoneButton(Button doneButton) {
        this.doneButton = doneButton;
    }

    public OnClickListener getBackListener() {
        return backClickListener;
    }

    /**
     * Lazily opens the private "VRPrefs" file through the application context, so the cached
     * instance never holds the calling Activity. The method is synchronized so that two threads
     * racing on the first call cannot each create and store an instance.
     */
    public static synchronized SharedPreferences getPreferences(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getApplicationContext().getSharedPreferences("VRPrefs",Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public ImageButton getCardboardButton() {
        return cardboardButton;
    }

    private void setCardboardButton(ImageButton cardboardButton) {
        this.cardboardButton = cardboardButton;
    }

    public ImageButton getAddWayPointButton() {
        return addWayPointButton;
    }

    private void setAddWayPointButton(ImageButton addWayPointButton) {
        this.addWayPointButton = addWayPointButton;
    }

    public ImageButton getDelWayPointButton() {
        return delWayPointButton;
    }

    private void setDelWayPointButton(ImageButton delWayPointButton) {
        this.delWayPointButton = delWayPointButton;
    }

    public Button getMethodWayPointButton() {
		return methodWayPointButton;
	}

	private void setMethodWayPointButton(Button methodWayPointButton) {
		this.methodWayPointButton = methodWayPointButton;
	}

	public Button getDirectionWayPointButton() {
		return directionWayPointButton;
	}

	private void setDirectionWayPointButton(Button directionWayPointButton) {
		this.directionWayPointButton = directionWayPointButton;
	}

	private Button getShareButton() {
        return shareButton;
    }

    private void setShareButton(Button shareButton) {
        this.shareButton = shareButton;
    }

    public TextView getEditHeading() {
        return editHeading;
    }

    public void setEditHeading(TextView textView) {
        this.editHeading = textView;
    }

    public ImageView getForwardButton() {
        return forwardButton;
    }

    private void setForwardButton(ImageView forwardButton) {
        this.forwardButton = forwardButton;
    }

    public ImageView getSettingsButton() {
        return settingsButton;
    }

    private void setSettingsButton(ImageView settingsButton) {
        this.settingsButton = settingsButton;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    private void setBackButton(ImageView backButton) {
        this.backButton = backButton;
    }

    public ImageView getCancelButton() {
        return cancelButton;
    }

    private void setCancelButton(ImageView cancelButton) {
        this.cancelButton = cancelButton;
    }

    /**
     * Changes only the flag. It neither adds nor removes the view, so callers that set it directly
     * must keep it in line with whether this bar is really in containerView.
     */
    public void setControllerShowing(boolean controllerShowing) {
        this.controllerShowing = controllerShowing;
    }

    /**
     * At this point controllerView is normally still null, because it is filled only by
     * inflateControllerView. This callback rebinds only when a layout has already been inflated.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (controllerView != null) {
            bindViews(controllerView);
        }
    }

    /**
     * Any touch shows the bar, and the method returns false so the event is not consumed. Android
     * then stops sending the rest of that gesture to this view and lets it reach views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        showController();
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        showController();
        return false;
    }

    /**
     * Accessibility events report PlayerControllerView's class name instead of this class's, so
     * services describe the bar as part of that controller.
     */
    @Override
    public void onInitializeAccessibilityEvent(
            AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(PlayerControllerView.class.getName());
    }

    /**
     * Node info uses the same class name as the accessibility events above, so the two stay
     * consistent.
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(
            AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(PlayerControllerView.class.getName());
    }



    /**
     * Attaches the controller to a layout.
     */
    public void attach(ViewGroup containerView, PlayerControllerView controllerView) {
        this.containerView = containerView;
        this.controller = controllerView;
        // Each level of the surface, internals and projection params is null-checked before the
        // "type" entry is compared. If any level is null, planarMode keeps its current value.
        if(controller.getGLSurface() != null && controller.getGLSurface().getPanoInternals() != null) {
            if (controller.getGLSurface().getPanoInternals().getProjectionParams() != null) {
                if (controller.getGLSurface().getPanoInternals().getProjectionParams().get("type").equals("planar")) {
                    planarMode = true;
                }
            }
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Old children are cleared first, so calling attach again replaces the layout instead of
        // stacking a second copy. Inflation happens after controller is stored, because bindViews
        // reads from it.
        removeAllViews();
        View v = inflateControllerView();
        addView(v, lp);
    }

    /**
     * Inflates with a null root, so the layout's own root layout params are dropped. attach
     * supplies MATCH_PARENT params when it adds the returned view. The view is bound before it is
     * returned.
     */
    protected View inflateControllerView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controllerView = inflater.inflate(R.layout.fly_player_controller_nav, null);
        bindViews(controllerView);

        return controllerView;
    }

    /**
     * Looks up every control in the inflated layout, stores it in its field and sets its starting
     * visibility. In the clip-capture preview source, cancel and save are shown and back,
     * settings, cardboard and compass are hidden. In any other source that is reversed and save
     * keeps its layout default. Click handlers are attached last, in bindClickListeners.
     */
    private void bindViews(View controllerView) {

        setCancelButton((ImageView) controllerView.findViewById(R.id.cancel));
        getCancelButton().setOnClickListener(cancelClickListener);
        // Cancel is visible only in the clip-capture preview source. In every other source the
        // button is made invisible but keeps its space.
        if(getCancelButton() != null && PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")) {
            getCancelButton().setVisibility(View.VISIBLE);
        } else if(getCancelButton() != null){
            getCancelButton().setVisibility(View.INVISIBLE);
        }

        setBackButton((ImageView) controllerView.findViewById(R.id.back_nav));
        getBackButton().setOnClickListener(backClickListener);
        // Back mirrors the cancel rule. It is hidden in the clip-capture preview source and shown
        // everywhere else, so the two buttons share the same corner.
        if(getBackButton() != null && PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")) {
            getBackButton().setVisibility(View.INVISIBLE);
        } else if(getBackButton() != null){
            getBackButton().setVisibility(View.VISIBLE);
        }

        setEditHeading((TextView) controllerView.findViewById(R.id.edit_heading));

        // Forward and the heading start hidden. In the shown code only the clip-preview branch
        // below, showPreviewState and showEditPreviewState make the heading visible again.
        setForwardButton((ImageView) controllerView.findViewById(R.id.forward_nav));
        if(getForwardButton() != null) {
            getForwardButton().setVisibility(View.GONE);
            getEditHeading().setVisibility(View.GONE);
        }

        // Done starts invisible. Its handler, onForwardClicked, does anything only in the
        // clip-capture preview source.
        setDoneButton((Button) controllerView.findViewById(R.id.done_button));
        if(getDoneButton() != null) {
            getDoneButton().setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Medium.otf"));
            getDoneButton().setVisibility(View.INVISIBLE);
        }

        setSaveButton((Button) controllerView.findViewById(R.id.save_button));
        if(getSaveButton() != null) {
            getSaveButton().setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Medium.otf"));
        }

        // In the clip-capture preview source, save gets focus and the heading reads the preview
        // string. handleBack and handleCancel later branch on that same heading text.
        if(getSaveButton() != null && PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")) {
            getSaveButton().setVisibility(View.VISIBLE);
            getSaveButton().requestFocus();
            getEditHeading().setText(R.string.player_preview);
            getEditHeading().setVisibility(View.VISIBLE);
        }

        setApplyButton((Button) controllerView.findViewById(R.id.apply_button));
        if(getApplyButton() != null) {
            getApplyButton().setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Medium.otf"));
        }

        // Share starts gone. showPreviewState shows it unless the still-capture mode is circular.
        setShareButton((Button) controllerView.findViewById(R.id.share_button));
        if(getShareButton() != null) {
            getShareButton().setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Medium.otf"));
            getShareButton().setVisibility(View.GONE);
        }

        // Stays null unless a controller with a source renderer is already attached. With null,
        // the compass button below is hidden.
        ModelRenderer mr = null;

        // Settings is bound only outside the clip-capture preview source, where it also takes
        // focus. bindClickListeners sets the same listener again anyway.
        setSettingsButton((ImageView) controllerView.findViewById(R.id.settings));
        if(getSettingsButton() != null) {
            if(PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")){
                getSettingsButton().setVisibility(View.GONE);
            }else{
                getSettingsButton().setVisibility(View.VISIBLE);
                getSettingsButton().requestFocus();
                getSettingsButton().setOnClickListener(settingsClickListener);
            }
        }

        if (controller != null && controller.getGLSurface() != null && controller.getGLSurface().getSourceRenderer() != null) {
            mr = controller.getGLSurface().getSourceRenderer().getActiveRenderer();
        }

        //cardboard mode button
        setCardboardButton((ImageButton) controllerView.findViewById(R.id.cardboard));
        // Outside the clip-capture preview source the cardboard button is shown. It is
        // pre-selected when the surface is already in VR mode, so its selected state matches the
        // real mode after a rebuild.
        if(getCardboardButton() != null && !PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")) {
            getCardboardButton().setVisibility(View.VISIBLE);
            //check if cardboard mode one is set true
            if(controller.getGLSurface() != null) {
                if (controller.getGLSurface().getVRMode()) {
                    getCardboardButton().setSelected(true);
                }
            }
        }else if(getCardboardButton() != null){
            getCardboardButton().setVisibility(View.GONE);
        }

        setCompassButton((ImageButton) controllerView.findViewById(R.id.compass));
        if(getCompassButton() != null) {
            // The compass appears only if all of these hold: an active renderer exists, the video
            // source is non-null and is neither IMAGE_SRC_LOCAL nor the clip-capture preview
            // source, and the renderer reports autopilot as available. Otherwise it is gone.
            if(mr != null && PlaybackActivity.getVideoSrc() != null && !PlaybackActivity.getVideoSrc().equals("IMAGE_SRC_LOCAL") && mr.isAutopilotAvailable() && !PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")) {
                getCompassButton().setVisibility(View.VISIBLE);
            } else {
                getCompassButton().setVisibility(View.GONE);
            }
        }

        // The slider is restored to the stored position and listeners are told the speed right
        // away, even before the compass is turned on. With the default position 1, each listener
        // receives onAutopilotSpeedChanged(2).
        setAutopilotSeekbar((SeekBar) this.controllerView.findViewById(R.id.autopilot_seekbar));
        if(getAutopilotSeekbar() != null) {

            // Set slider position
            getAutopilotSeekbar().setProgress(autopilotProgress);
            // Set slider speed
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onAutopilotSpeedChanged(autopilotProgress + 1);
            }

        }

        // Every waypoint editing control starts invisible. In the shown code nothing here makes
        // them visible again, and planar mode also hides add-waypoint in showController.
        setAddWayPointButton((ImageButton) controllerView.findViewById(R.id.addnavpoint));
        if(getAddWayPointButton() != null) {
            getAddWayPointButton().setVisibility(View.INVISIBLE);
        }

        setDelWayPointButton((ImageButton) controllerView.findViewById(R.id.delnavpoint));
        getDelWayPointButton().setVisibility(View.INVISIBLE);

        setDirectionWayPointButton((Button) controllerView.findViewById(R.id.navpoint_direction));
        getDirectionWayPointButton().setVisibility(View.INVISIBLE);
        setMethodWayPointButton((Button) controllerView.findViewById(R.id.navpoint_method));
        getMethodWayPointButton().setVisibility(View.INVISIBLE);
        //live streaming address
        setLiveStreamingTextView((TextView) controllerView.findViewById(R.id.rtmpurl));

        // Runs after all fields are assigned, so each non-null control gets its listener and
        // enabled state in one pass.
        bindClickListeners();

    }

    /**
     * Each control found gets its listener and is enabled only when that listener is non-null. The
     * listener fields are initialised during construction, which is before any binding can run.
     * The live-streaming buttons are bound only if set through their setters beforehand, because
     * bindViews never looks them up.
     */
    private void bindClickListeners() {
        if(getCancelButton() != null) {
            getCancelButton().setOnClickListener(cancelClickListener);
            getCancelButton().setEnabled(cancelClickListener != null);
        }
        if(getBackButton() != null) {
            getBackButton().setOnClickListener(backClickListener);
            getBackButton().setEnabled(backClickListener != null);
        }
        if(getForwardButton() != null) {
            getForwardButton().setOnClickListener(forwardClickListener);
            getForwardButton().setEnabled(forwardClickListener != null);
        }
        if(getDoneButton() != null) {
            getDoneButton().setOnClickListener(doneClickListener);
            getDoneButton().setEnabled(doneClickListener != null);
        }
        if(getSaveButton() != null) {
            getSaveButton().setOnClickListener(saveClickListener);
            getSaveButton().setEnabled(saveClickListener != null);
        }
        if(getApplyButton() != null) {
            getApplyButton().setOnClickListener(applyClickListener);
            getApplyButton().setEnabled(applyClickListener != null);
        }
        if(getShareButton() != null) {
            getShareButton().setOnClickListener(shareClickListener);
            getShareButton().setEnabled(shareClickListener != null);
        }
        if(getSettingsButton() != null) {
            getSettingsButton().setOnClickListener(settingsClickListener);
            getSettingsButton().setEnabled(settingsClickListener != null);
        }
        if(getCardboardButton() != null) {
            getCardboardButton().setOnClickListener(cardboardClickListener);
            getCardboardButton().setEnabled(cardboardClickListener != null);
        }
        if(getCompassButton() != null) {
            getCompassButton().setOnClickListener(compassClickListener);
            getCompassButton().setEnabled(compassClickListener != null);
        }
        if(getAddWayPointButton() != null) {
            getAddWayPointButton().setOnClickListener(addWayPointClickListener);
            getAddWayPointButton().setEnabled(addWayPointClickListener != null);
        }
        if(getDelWayPointButton() != null) {
            getDelWayPointButton().setOnClickListener(delWayPointClickListener);
            getDelWayPointButton().setEnabled(delWayPointClickListener != null);
        }
        if (getDirectionWayPointButton() != null) {
			getDirectionWayPointButton().setOnClickListener(directionClickListener);
			getDirectionWayPointButton().setEnabled(directionClickListener != null);
		}
        if (getMethodWayPointButton() != null) {
			getMethodWayPointButton().setOnClickListener(methodClickListener);
			getMethodWayPointButton().setEnabled(methodClickListener != null);
		}

        if(getLiveStreamingButton() != null) {
            getLiveStreamingButton().setOnClickListener(liveStreamingClickListener);
            getLiveStreamingButton().setEnabled(liveStreamingClickListener != null);
            if("base".equalsIgnoreCase("whitelabeled"))
                getLiveStreamingButton().setVisibility(View.INVISIBLE);
        }
        if(getFacebookLiveStreamingButton() != null) {
            getFacebookLiveStreamingButton().setOnClickListener(facebookLiveClickListener);
            getFacebookLiveStreamingButton().setEnabled(facebookLiveClickListener != null);
        }
    }

    /**
     * Disables or enables the buttons
     */
    @Override
    public void setEnabled(boolean enabled) {

        // Only cancel, back, settings, forward and apply follow the flag. Every other button keeps
        // its current enabled state, and the view's own flag is set last through super.
        if(getCancelButton() != null) {
            getCancelButton().setEnabled(enabled);
        }

        if(getBackButton() != null) {
            getBackButton().setEnabled(enabled);
        }

        if(getSettingsButton() != null) {
            getSettingsButton().setEnabled(enabled);
        }

        if(getForwardButton() != null) {
            getForwardButton().setEnabled(enabled);
        }

        if(getApplyButton() != null) {
            getApplyButton().setEnabled(enabled);
        }

        super.setEnabled(enabled);
    }

    /**
     * Adds this bar at the top of containerView. Three conditions must all hold: it is not already
     * showing, attach has supplied a container, and the controller's tutorial overlay is not
     * showing. Otherwise the call does nothing.
     */
    public void showController() {
        if (!isControllerShowing() && containerView != null && !controller.getPlayerControllerOverlayTutorialView().isShowing()) {




            // Planar content re-hides the cardboard and add-waypoint buttons each time the bar is
            // shown, even if something made them visible in between.
            if (planarMode) {
                if (getCardboardButton() != null) {
                    getCardboardButton().setVisibility(View.INVISIBLE);
                }
                if (getAddWayPointButton() != null) {
                    getAddWayPointButton().setVisibility(View.INVISIBLE);
                }
            }

            // Focus goes to cancel, even when cancel is invisible, as it is outside the
            // clip-capture preview source.
            if (getCancelButton() != null) {
                getCancelButton().requestFocus();
            }
            // Full width and only as tall as the content, pinned to the top. This differs from the
            // MATCH_PARENT params that attach uses for the inner layout.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            // A view can have only one parent, and adding one that still has a parent throws
            // IllegalStateException. The bar is therefore detached from wherever it currently sits
            // first.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            containerView.addView(this, params);
            setControllerShowing(true);
        }
    }

    public boolean isControllerShowing() {
        return controllerShowing;
    }

    /**
     * Removes the bar from containerView and clears the showing flag, even when the removal threw
     * and was only logged. If attach never ran, nothing happens and the flag is left as it is.
     */
    public void hideController() {
        if (containerView != null) {
            try {
                containerView.removeView(this);
            } catch (IllegalArgumentException ex) {
                // controls was already removed from view
                Log.w("PlayerNavController","already removed");
            }
            setControllerShowing(false);
        }
    }

    /**
     * Switches the bar to the preview step. The heading reads preview, share and save appear and
     * apply is hidden. The effects view's filters flag is cleared so handleBack no longer treats
     * filters as open.
     */
    public void showPreviewState(){
        getEditHeading().setText(R.string.player_preview);
        getEditHeading().setVisibility(View.VISIBLE);

        getShareButton().setVisibility(View.VISIBLE);
        getApplyButton().setVisibility(View.INVISIBLE);
        getSaveButton().setVisibility(View.VISIBLE);

        PlayerOverlayController poc = controller.getPlayerStillCaptureOverlayView();
        if (poc != null) {
            // A circular still capture hides share again right after it was shown. Any other mode,
            // or no overlay, keeps share visible.
            if("STILL_CAPTURE_MODE_CIRCULAR".equals(poc.getStillCaptureMode()) ){
                getShareButton().setVisibility(View.GONE);
            }
        }

        controller.getPlayerControllerEffectsView().setIsFiltersShowing(false);
    }

    /**
     * Same as showPreviewState, but share is left as it was and the still-capture mode is not
     * checked.
     */
    public void showEditPreviewState(){
        getEditHeading().setText(R.string.player_preview);
        getEditHeading().setVisibility(View.VISIBLE);

        getApplyButton().setVisibility(View.INVISIBLE);
        getSaveButton().setVisibility(View.VISIBLE);

        controller.getPlayerControllerEffectsView().setIsFiltersShowing(false);
    }

    /**
     * Walks controller, GL surface and source renderer, returning null as soon as one is missing.
     * The waypoint listeners skip their work when it returns null.
     */
    private ModelRenderer getModelRenderer() {
        ModelRenderer mr = null;
        if (controller != null && controller.getGLSurface() != null && controller.getGLSurface().getSourceRenderer() != null) {
            mr = controller.getGLSurface().getSourceRenderer().getActiveRenderer();
        }
        return mr;
    }

    /**
     * Exactly one branch runs. The clip-capture preview source notifies listeners that the preview
     * was cancelled. A heading reading the edit string is cleared and the controller reset. A
     * heading reading clip capture, still capture or the third capture title leaves edit mode. Any
     * other heading does nothing.
     */
    public void handleCancel() {
        if(PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")) {
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onClipPreviewCancelled();
            }
        }else if (getEditHeading().getText().equals(getResources().getString(R.string.player_edit))) {
            // The heading is cleared before the reset, so a second cancel no longer matches this
            // branch.
            getEditHeading().setText("");
            controller.resetAfterCancel();
        }else if ((getEditHeading().getText().equals(getResources().getString(R.string.clip_capture))) ||
                (getEditHeading().getText().equals(getResources().getString(R.string.still_capture))) ||
                (getEditHeading().getText().equals(getResources().getString(R.string.watch_me)))) {

            // Video leaves edit mode through the controller. Images instead unwind the
            // still-capture overlay step by step and turn off the renderer's edit mode themselves.
            if (!controller.isImage()) {
                controller.exitEditMode();
            } else {
                controller.getPlayerStillCaptureOverlayView().detach();
                controller.getPlayerStillCaptureOverlayView().setStillCaptureMode(null);
                controller.getPlayerStillCaptureOverlayView().applyDefaultPanoParams();
                controller.getPlayerStillCaptureOverlayView().restoreCylinderLayout();
                // Reads the applyButton field directly rather than through its getter. The button
                // is set to gone, not just invisible.
                applyButton.setVisibility(View.GONE);
                controller.resetAfterCancel();
                if (controller != null && controller.getGLSurface() != null && controller.getGLSurface().getSourceRenderer() != null) {
                    ModelRenderer mr = controller.getGLSurface().getSourceRenderer().getActiveRenderer();
                    if (mr != null) {
                        mr.setEditMode(false);
                    }
                }
            }
        }
    }


    /**
     * Closes the innermost open state; only the first matching branch runs. The order is filters,
     * soundtracks, motion, the still-capture preview, the image preview, then thumbnail selection.
     * If none is open, VR is switched off in preferences and the Activity finishes. After any
     * branch, autopilot timings are sent if the compass is selected.
     */
    public void handleBack() {
        // Each of the first three branches clears its effects flag and tells every listener that
        // panel closed. The soundtracks branch also hides the three effects buttons.
        if (controller.getPlayerControllerEffectsView().isFiltersShowing()) {
            controller.getPlayerControllerEffectsView().setIsFiltersShowing(false);
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onFiltersClosed();
            }
        } else if (controller.getPlayerControllerEffectsView().isSoundtracksShowing()) {
            controller.getPlayerControllerEffectsView().setIsSoundtracksShowing(false);
            controller.getPlayerControllerEffectsView().getFiltersButton().setVisibility(View.INVISIBLE);
            controller.getPlayerControllerEffectsView().getMotionButton().setVisibility(View.INVISIBLE);
            controller.getPlayerControllerEffectsView().getSoundtracksButton().setVisibility(View.INVISIBLE);
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onSoundtracksClosed();
            }
        } else if (controller.getPlayerControllerEffectsView().isMotionShowing()) {
            controller.getPlayerControllerEffectsView().setIsMotionShowing(false);
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onMotionClosed();
            }
        } else if (controller.getPlayerStillCaptureOverlayView() != null && controller.getPlayerStillCaptureOverlayView().getStillCaptureMode() != null && getEditHeading().getText().equals(getResources().getString(R.string.player_preview))) {
            // From the still-capture preview, back returns to the filter step. Share and save are
            // hidden, apply is shown and the filters are shown again.
            getShareButton().setVisibility(View.INVISIBLE);
            getSaveButton().setVisibility(View.INVISIBLE);
            getApplyButton().setVisibility(View.VISIBLE);
            controller.getPlayerControllerEffectsView().showFilters(true);
        } else if (controller.isImage() && getEditHeading().getText().equals(getResources().getString(R.string.player_preview))) {
            getSaveButton().setVisibility(View.INVISIBLE);
            getShareButton().setVisibility(View.INVISIBLE);
            getApplyButton().setVisibility(View.VISIBLE);
            controller.getPlayerControllerEffectsView().showFilters(true);
        } else if (getEditHeading().getText().equals(getResources().getString(R.string.thumb_select))) {
            // Leaving thumbnail selection puts the heading back to preview. That makes a later
            // back press match a preview branch or fall through to finishing.
            getEditHeading().setText(getResources().getString(R.string.player_preview));
            getBackButton().setVisibility(View.INVISIBLE);
            getCancelButton().setVisibility(View.VISIBLE);
            getForwardButton().setVisibility(View.INVISIBLE);
            getSaveButton().setVisibility(View.VISIBLE);
            controller.getPlayerControllerEffectsView().showWithDefaultTimeout();
            controller.getThumbnailSelectImageViewRelativeLayout().setVisibility(View.GONE);
            controller.getEndTime().setVisibility(View.VISIBLE);
            controller.getCurrentTime().setVisibility(View.VISIBLE);
        } else {
            // Clears the stored VR flag before finishing, so a later screen reading isVREnable
            // sees "".
            disableVR();
            ((Activity) context).finish();
        }
        // Runs after every branch, including the one that finished the Activity. For example,
        // autopilot started at 10,000 ms and back pressed at 70,000 ms sends 60,000 ms, then the
        // player's duration if a player exists.
        if(getCompassButton().isSelected()) {
            long autopilotElapsedTime = System.currentTimeMillis() - autopilotStartTime;
            GoogleAnalyticsUtils.sendTiming(getContext(), "Autopilot", autopilotElapsedTime, "Autopilot duration", "Back arrow during playback");

            if(controller != null && controller.getPlayer() != null) {
                long videoDuration = controller.getPlayer().getDuration();
                GoogleAnalyticsUtils.sendTiming(getContext(), "Autopilot", videoDuration, "Video duration", "Back arrow during playback");
            }
        }
    }

    /**
     * Tells every listener that forward was pressed, then shows the bar. The forward click
     * listener calls showController once more, and that second call does nothing because the flag
     * is already set.
     */
    public void onSettingsClicked(){
        for (PlayerControllerListener listener : controller.getListeners()) {
            listener.onForwardPressed();
        }
        showController();
    }

    /**
     * Save handler; only the first matching branch runs. An active still-capture mode asks
     * listeners to save, refreshes the view and restarts capture. Images ask listeners to save and
     * show the controller with a 500 argument. The clip-capture preview source asks listeners to
     * save the preview. Every other source just shows the bar.
     */
    public void handleForward() {
        if(controller.getPlayerStillCaptureOverlayView() != null && controller.getPlayerStillCaptureOverlayView().getStillCaptureMode() != null) {
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onStillCaptureSave();
            }
            controller.getGLSurface().getPanoInternals().refreshView();

            controller.getPlayerStillCaptureOverlayView().restartCapture();


        }else if(controller.isImage()){
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onImageSave();
            }
            controller.getGLSurface().getPanoInternals().refreshView();

            controller.showController(500);

        }else if (PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")){
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onClipPreviewSave(getForwardButton());
            }
            showController();
        }else{
            showController();
        }

    }

    /**
     * Acts only while a still-capture mode is set. With no listeners nothing happens, and with
     * several the dialog setup repeats once per listener.
     */
    public void handleShare() {
        if(controller.getPlayerStillCaptureOverlayView() != null && controller.getPlayerStillCaptureOverlayView().getStillCaptureMode() != null) {
            for (PlayerControllerListener listener : controller.getListeners()) {

                // The share flag is set and the non-cancelable progress dialog is shown before the
                // listener is told to share. Any listener that checks the flag sees it already
                // set.
                controller.getPlayerStillCaptureOverlayView().setStillCaptureShare(true);
                controller.getProgressDialog().setMessage(context.getString(R.string.still_capture_share));
                controller.getProgressDialog().setCancelable(false);
                controller.getProgressDialog().setCanceledOnTouchOutside(false);
                controller.getProgressDialog().show();
                listener.onStillCaptureShare();

            }
        }
    }

    /**
     * Done handler. It forwards the forward button to every listener's clip-preview save only in
     * the clip-capture preview source. In every other source it does nothing.
     */
    public void onForwardClicked(){

        if (PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")){
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onClipPreviewSave(getForwardButton());
            }
        }
    }

    /**
     * Apply handler. When filters are closed and the still-capture overlay is showing, listeners
     * are told still capture is done. Otherwise all three effects panels are closed and listeners
     * are told the effects are done.
     */
    public void handleDone() {

        if(!controller.getPlayerControllerEffectsView().isFiltersShowing() && controller.getPlayerStillCaptureOverlayView().isControllerShowing()) {
                for (PlayerControllerListener listener : controller.getListeners()) {
                    listener.onStillCaptureDone();
                }
        }else{
            // All three flags are cleared before the buttons are hidden and before listeners are
            // called, so listeners see every effects panel closed.
            controller.getPlayerControllerEffectsView().setIsFiltersShowing(false);
            controller.getPlayerControllerEffectsView().setIsSoundtracksShowing(false);
            controller.getPlayerControllerEffectsView().setIsMotionShowing(false);

            if (controller.getPlayerControllerEffectsView().getFiltersButton() != null) {
                controller.getPlayerControllerEffectsView().getFiltersButton().setVisibility(View.INVISIBLE);
            }
            if (controller.getPlayerControllerEffectsView().getMotionButton() != null) {
                controller.getPlayerControllerEffectsView().getMotionButton().setVisibility(View.INVISIBLE);
            }
            if (controller.getPlayerControllerEffectsView().getSoundtracksButton() != null) {
                controller.getPlayerControllerEffectsView().getSoundtracksButton().setVisibility(View.INVISIBLE);
            }

            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onEffectsDone();
            }
        }
    }
    /**
     * Delegates to the controller. No state in this view changes.
     */
    public void toggleSettings() {
            controller.enterSettingsMode();
    }

    /**
     * Flips the surface's VR mode and reads it back, so the later steps follow the mode the
     * surface actually reports. Entering VR pauses playback, rebuilds the controller with the
     * cardboard layout, hides it and stores "1". Leaving VR rebuilds the normal layout, resumes
     * playback and stores "". Listeners hear onCardboardModeChanged first and onVRModeChanged
     * last.
     */
    public void toggleVRMode(){

        controller.getGLSurface().setVRModeEnabled(!controller.getGLSurface().getVRMode() );
        boolean inVRMode = controller.getGLSurface().getVRMode();

        // The compass and touch-pan adjustments run only when an active renderer exists. The
        // renderer is told the new cardboard mode first.
        if (controller != null && controller.getGLSurface() != null && controller.getGLSurface().getSourceRenderer() != null && controller.getGLSurface().getSourceRenderer().getActiveRenderer() != null) {
            ModelRenderer mr = controller.getGLSurface().getSourceRenderer().getActiveRenderer();
            mr.setCardboardMode(inVRMode);

            if (getCompassButton() != null) {
                // Outside VR, with autopilot available and outside the clip-capture preview
                // source, the compass returns, along with the slider if autopilot was on. In VR,
                // compass and slider are hidden and touch panning is turned off.
                if (!inVRMode && mr.isAutopilotAvailable() && !PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")) {
                    getCompassButton().setVisibility(View.VISIBLE);
                    if(getCompassButton().isSelected()) {
                        getAutopilotSeekbar().setVisibility(View.VISIBLE);
                    }

                    controller.getGLSurface().getPanoInternals().setTouchPanEnabled(true);
                } else {
                    // This branch also covers leaving VR where autopilot is unavailable, so touch
                    // panning is turned on whenever the surface is not in VR mode.
                    if (!inVRMode)
                        controller.getGLSurface().getPanoInternals().setTouchPanEnabled(true);
                    else
                        controller.getGLSurface().getPanoInternals().setTouchPanEnabled(false);

                    getCompassButton().setVisibility(View.GONE);
                    getAutopilotSeekbar().setVisibility(View.GONE);
                }
            }
        }

        if (controller.getGLSurface().getVRMode()) {

            if (controller.getPlayer() != null) {
                // The current position is handed to the full-screen view before pausing, and both
                // controller and full-screen view are marked paused.
                controller.getPlayerFullScreenView().setMediaPlayerCurrentPosition(controller.getPlayer().getCurrentPosition());
                controller.getPlayer().pause();
                controller.setPausedState(true);
                controller.getPlayerFullScreenView().setPausedState(true);

                // A String switch runs default only when no case matches, so placing default first
                // changes nothing. Sources other than the two local ones get no toast.
                switch (PlaybackActivity.getVideoSrc()) {
                    default:
                        break;
                    case "VIDEO_SRC_LOCAL":
                        Toast.makeText(getContext(), R.string.vrmode_enabled_with_pause, Toast.LENGTH_LONG).show();
                        break;
                    case "IMAGE_SRC_LOCAL":
                        Toast.makeText(getContext(), R.string.vrmode_enabled_image, Toast.LENGTH_LONG).show();
                        break;
                }
            } else {

                switch (PlaybackActivity.getVideoSrc()) {
                    default:
                        break;
                    case "VIDEO_SRC_LOCAL":
                        Toast.makeText(getContext(), R.string.vrmode_enabled_without_pause, Toast.LENGTH_LONG).show();
                        break;
                    case "IMAGE_SRC_LOCAL":
                        Toast.makeText(getContext(), R.string.vrmode_enabled_image, Toast.LENGTH_LONG).show();
                        break;
                }
            }

            // Listeners are told before the layout is swapped, while the old controller views
            // still exist.
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onCardboardModeChanged(true);
            }

            // The cardboard layout is inflated into this view's controllerView field and then
            // bound and added by the controller. From then on this view's own rebinding would use
            // that layout.
            controller.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            controllerView = inflater.inflate(R.layout.fly_player_controller_cardboard_mode, null);

            controller.bindViews(controllerView);
            controller.addView(controllerView);

            // The controller is hidden right after the swap, and settings is made invisible.
            controller.hide();

            if (getSettingsButton() != null) {
                getSettingsButton().setVisibility(View.INVISIBLE);
            }

            //a shared preference that keeps track of VR mode enabled or not
            enableVR();

        } else {

            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onCardboardModeChanged(false);
            }

            // The controller builds its normal layout itself. Playback is resumed only if a player
            // exists and is not already playing, and the controller is shown only when inflation
            // returned a view.
            controller.removeAllViews();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            controller.removeAllViews();
            View v = controller.inflateControllerView();
            if (v != null) {
                controller.addView(v, lp);
                // When a player exists, playback resumes if it is paused, since entering
                // VR paused it.
                if (controller.getPlayer() != null && !controller.getPlayer().isPlaying()) {
                    controller.togglePlayPause();
                }
                controller.show();
            }

            if (getSettingsButton() != null)
                getSettingsButton().setVisibility(View.VISIBLE);

            //a shared preference that keeps track of VR mode enabled or not
            disableVR();
        }

        // Reports -1 together with the final mode as read from the surface.
        for (PlayerControllerListener listener : controller.getListeners()) {
            listener.onVRModeChanged(-1, controller.getGLSurface().getVRMode());
        }
    }

    /**
     * Stores "" under isVREnable. commit writes synchronously before returning, and its success
     * result is not checked.
     */
    private void disableVR() {
        //a shared preference that keeps track of VR mode enabled or not
        Log.i("PlayerControllerNavView", "Disable VR");
        SharedPreferences.Editor edit = getPreferences(context.getApplicationContext()).edit();
        edit.putString("isVREnable", "");
        edit.commit();
    }

    /**
     * Stores "1" under isVREnable, the value disableVR replaces with "".
     */
    private void enableVR() {
        Log.i("PlayerControllerNavView", "Enable VR");
        //a shared preference that keeps track of VR mode enabled or not
        SharedPreferences.Editor edit = getPreferences(context.getApplicationContext()).edit();
        edit.putString("isVREnable", "1");
        edit.commit();
    }

    /**
     * Cancel runs handleCancel, then makes sure the bar is visible.
     */
    private OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            handleCancel();
            showController();
        }
    };

    /**
     * Back runs handleBack and then shows the bar. If handleBack finished the Activity,
     * showController still runs first.
     */
    private OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBack();
            showController();
        }
    };

    /**
     * The forward button runs onSettingsClicked, which notifies onForwardPressed, not the settings
     * handler.
     */
    private OnClickListener forwardClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onSettingsClicked();
            showController();
        }
    };

    /**
     * The done button calls onForwardClicked, which saves the clip preview.
     */
    private OnClickListener doneClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onForwardClicked();
        }
    };

    /**
     * The save button calls handleForward.
     */
    private OnClickListener saveClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            handleForward();
        }
    };

    /**
     * The apply button calls handleDone.
     */
    private OnClickListener applyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            handleDone();
        }
    };

    /**
     * The settings button enters the controller's settings mode, then shows the bar.
     */
    private OnClickListener settingsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleSettings();
            showController();
        }
    };

    /**
     * The share button starts a still-capture share when a capture mode is active.
     */
    private OnClickListener shareClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            handleShare();
        }
    };


    /**
     * The selected state is flipped before the mode changes, so the button shows the requested
     * mode even if toggleVRMode fails partway.
     */
    private View.OnClickListener cardboardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
            toggleVRMode();
        }
    };

    /**
     * Adds a waypoint through the active renderer. Nothing happens when there is no renderer.
     */
    private View.OnClickListener addWayPointClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ModelRenderer modelRenderer = getModelRenderer();
            if (modelRenderer != null) {
                modelRenderer.addWayPoint();
            }
        }
    };
    /**
     * Removes a waypoint through the active renderer, with the same null guard as the add button.
     */
    private View.OnClickListener delWayPointClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ModelRenderer modelRenderer = getModelRenderer();
            if (modelRenderer != null) {
                modelRenderer.removeWayPoint();
            }
        }
    };
    
    /**
     * Cycles the direction of the waypoint in effect at the current playback time: SHORTEST to
     * LEFT, LEFT to RIGHT, RIGHT back to SHORTEST. Any other value is left unchanged. The button
     * text is then set to the new direction's name.
     */
    private View.OnClickListener directionClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			ModelRenderer modelRenderer = getModelRenderer();
            if (modelRenderer != null) {
            	WayPointManager wpm = modelRenderer.getWayPointManager();
	            ArrayList<WayPointManager.WayPoint> waypoints = wpm.getWayPoints();
				// Milliseconds are converted to seconds, so 12,500 ms looks up the waypoint at
				// 12.5 s. A negative index means no waypoint and nothing changes.
				int index = wpm.indexAtTime(((float) controller.getPlayer().getCurrentPosition()) * 0.001f);
	
	            if(index >= 0){
		            WayPointManager.WayPoint waypoint = waypoints.get(index);
					switch (waypoint.getDirection()) {
						case SHORTEST:
							waypoint.setDirection(WayPointManager.PanDirections.LEFT);
							break;
						case LEFT:
							waypoint.setDirection(WayPointManager.PanDirections.RIGHT);
							break;
						case RIGHT:
							waypoint.setDirection(WayPointManager.PanDirections.SHORTEST);
							break;
						default:
							break;
					}
					getDirectionWayPointButton().setText(waypoint.getDirection().toString());
	            }
			}
		}
	};
    
	/**
	 * Advances the same time-selected waypoint to its next type and labels the button with that
	 * type's label. A negative index leaves everything unchanged.
	 */
	private View.OnClickListener methodClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			ModelRenderer modelRenderer = getModelRenderer();
			if (modelRenderer != null) {
				WayPointManager wpm = modelRenderer.getWayPointManager();
				ArrayList<WayPointManager.WayPoint> waypoints = wpm.getWayPoints();
				int index = wpm.indexAtTime(((float) controller.getPlayer().getCurrentPosition()) * 0.001f);

				if (index >= 0) {
					WayPointManager.WayPoint waypoint = waypoints.get(index);
					waypoint.setType(waypoint.getType().getNext());
					getMethodWayPointButton().setText(waypoint.getType().getLabel(context));
				}
			}
		}
	};

    /**
     * Toggles autopilot. The new selected state goes to the renderer, shows or hides the speed
     * slider, and starts or ends the analytics timing.
     */
    private View.OnClickListener compassClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
            // Autopilot is enabled only when the whole chain down to the active renderer exists.
            // The slider and analytics steps below run either way.
            if(controller != null && controller.getGLSurface() != null && controller.getGLSurface().getSourceRenderer() != null && controller.getGLSurface().getSourceRenderer().getActiveRenderer() != null) {
                controller.getGLSurface().getSourceRenderer().getActiveRenderer().setAutopilotEnabled(v.isSelected());
            }

            if(getAutopilotSeekbar() != null) {
                if (v.isSelected()) {
                    getAutopilotSeekbar().setVisibility(View.VISIBLE);
                    getAutopilotSeekbar().requestFocus();
                    // On every selection the slider gets its background and change listener again.
                    // It is then restored to the stored position, and listeners hear that position
                    // plus one as the speed.
                    getAutopilotSeekbar().setBackground(getContext().getResources().getDrawable(R.drawable.speed_slider));
                    getAutopilotSeekbar().setOnSeekBarChangeListener(seekBarChangeListener);
                    // Set slider position
                    getAutopilotSeekbar().setProgress(autopilotProgress);
                    // Set slider speed
                    for (PlayerControllerListener listener : controller.getListeners()) {
                        listener.onAutopilotSpeedChanged(autopilotProgress + 1);
                    }

                    // For example, a 400 by 60 bar gives a difference of 170 and a translation of
                    // -130. setRotation turns it about its centre. A bar that has never been laid
                    // out reports 0 for both sizes, so the shift is just 40.
                    int seekbarCircleWidth = getAutopilotSeekbar().getWidth();
                    int seekbarCircleHeight = getAutopilotSeekbar().getHeight();
                    int difference = (seekbarCircleWidth/2) - (seekbarCircleHeight/2);
                    getAutopilotSeekbar().setRotation(90);
                    getAutopilotSeekbar().setTranslationX(-difference + 40);

                } else {
                    getAutopilotSeekbar().setVisibility(View.GONE);
                }
            }

            //Google Analytics Tracking
            if(v.isSelected()) {
                // Starting autopilot only records the time. The timings are sent when it is
                // switched off here, or by handleBack.
                autopilotStartTime = System.currentTimeMillis();
            } else {
                // Sends the elapsed autopilot time, then the player's duration if a player exists.
                // Both carry the toggle label.
                long autopilotElapsedTime = System.currentTimeMillis() - autopilotStartTime;
                GoogleAnalyticsUtils.sendTiming(getContext(), "Autopilot", autopilotElapsedTime, "Autopilot duration", "Toggled during playback");

                if(controller != null && controller.getPlayer() != null) {
                    long videoDuration = controller.getPlayer().getDuration();
                    GoogleAnalyticsUtils.sendTiming(getContext(), "Autopilot", videoDuration, "Video duration", "Toggled during playback");
                }
            }
        }
    };


    /**
     * Change events only log user moves. The speed is sent once, when the touch ends.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser) {
                Log.d("PlayerControllerNavView", "Autopilot speed: " + progress);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // For example, releasing at position 3 stores 3 and sends speed 4 to every listener.
            int currentProgress = seekBar.getProgress();
            currentProgress++; // speed is one above the slider position

            // Store slider position
            autopilotProgress = seekBar.getProgress();
            // Set slider speed
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onAutopilotSpeedChanged(currentProgress);
            }
        }
    };

    private View.OnClickListener liveStreamingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The live-streaming button only calls the controller's notifyPlaybackPaused.
            controller.notifyPlaybackPaused();
        }
    };

    private View.OnClickListener facebookLiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The second streaming button only calls the controller's notifyListenersReset.
            controller.notifyListenersReset();
        }
    };

    public ImageButton getCompassButton() {
        return compassButton;
    }

    public void setCompassButton(ImageButton compassButton) {
        this.compassButton = compassButton;
    }

    public SeekBar getAutopilotSeekbar() {
        return autopilotSeekbar;
    }

    public void setAutopilotSeekbar(SeekBar autopilotSeekbar) {
        this.autopilotSeekbar = autopilotSeekbar;
    }

    /**
     * Returns the start timestamp set when autopilot was last switched on, not a duration. It
     * returns 0 if autopilot has never been on.
     */
    public long getAutopilotRunTime() { return autopilotStartTime; }

    public ImageButton getLiveStreamingButton() {
        return liveStreamingButton;
    }

    /**
     * Must be called before binding for the button to get its listener, because bindViews never
     * looks this button up.
     */
    public void setLiveStreamingButton(ImageButton liveStreamingButton) {
        this.liveStreamingButton = liveStreamingButton;
    }

    public TextView getLiveStreamingTextView() {
        return liveStreamingTextView;
    }

    /**
     * bindViews overwrites this with the layout's text view each time it runs.
     */
    public void setLiveStreamingTextView(TextView liveStreamingTextView) {
        this.liveStreamingTextView = liveStreamingTextView;
    }

    public ImageButton getFacebookLiveStreamingButton() {
        return facebookLiveStreamingButton;
    }

    /**
     * Like the other streaming button, this one gets its listener only if it is set before
     * binding.
     */
    public void setFacebookLiveStreamingButton(ImageButton facebookLiveStreamingButton) {
        this.facebookLiveStreamingButton = facebookLiveStreamingButton;
    }

}
