/*
 * Shows a full-screen tutorial overlay on top of the player controller and walks the user through
 * a chain of cards, each with a heading, body text, arrows and buttons, while dimming or
 * highlighting parts of the player. attachToContainer must run first: it stores the container and
 * main view and inflates and binds the overlay layout. showTutorial then adds this view to the
 * container, pauses playback and renders a starting step, but only if no preference key for that
 * tutorial exists yet. Each step method sets texts, visibilities and alphas and stores forward and
 * backward pointers, which the arrow listeners feed back into showStep, so the pointers link the
 * steps into a path. The get started and continue buttons call hideTutorial, which removes the
 * overlay, closes any effects panel it opened, restores alpha and resumes the player. Static
 * methods share one cached SharedPreferences to record, clear or preset which tutorials have been
 * seen.
 */
package com.syvolin.library360.playerOverlayViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvolin.library360.R;
import com.syvolin.library360.controls.PlayerControllerEffectsView;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.playerControllerUtils.FloatingActionMenu;
import com.syvolin.library360.utils.AppFlags;

import static com.syvolin.library360.playerOverlayViews.PlayerControllerOverlayTutorialView.TutorialNavPointers.*;

public class PlayerControllerOverlayTutorialView extends FrameLayout {
    private static final String TAG = PlayerControllerOverlayTutorialView.class.getSimpleName();
    private final Context context;
    /**
     * Next and previous steps for the arrows; every step method rewrites both, and the arrow
     * listeners read them at click time, so they always match the card on screen.
     */
    private TutorialNavPointers forwardPointer = null;
    private TutorialNavPointers backwardPointer = null;
    /**
     * Sends the forward pointer to showStep. Each step that shows the forward arrow sets a real
     * step here; steps that set DISMISS hide the arrow.
     */
    private View.OnClickListener forwardClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showStep(getForwardPointer());
        }
    };
    /**
     * Same as the forward listener, using the backward pointer. Each step that leaves the back
     * arrow visible sets a non-null backward pointer, and each step that sets null also hides the
     * arrow.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showStep(getBackwardPointer());
        }
    };
    /**
     * Ends the tutorial and resumes playback, because false is passed for keepPaused.
     */
    private View.OnClickListener getStartedClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            hideTutorial(false);
        }
    };
    /**
     * Shares its behaviour with the get started listener. Which of the two buttons is visible
     * depends on the step.
     */
    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            hideTutorial(false);
        }
    };
    /**
     * Parent that showTutorial adds this view to. hideTutorial does nothing until this has been
     * set by attachToContainer.
     */
    private ViewGroup container;
    /**
     * Set to true when showTutorial actually adds the overlay and back to false in hideTutorial.
     * isShowing reports it.
     */
    private boolean controllerShowing;
    /**
     * Root of the inflated tutorial layout. Stays null until inflateOverlay runs, and
     * onFinishInflate checks it before binding.
     */
    private View overlayView;
    private PlayerControllerView playerControllerMainView;
    private ImageView forwardImageView;
    private ImageView backImageView;
    private Button getStartedButton;
    private Button continueButton;
    private ImageButton filtersButton;
    private ImageButton motionButton;
    private ImageButton soundtracksButton;
    private ImageButton soundVolumeButton;
    private SeekBar motionSeekbar;
    private TextView overlayText;
    private TextView overlayHeading;

    /**
     * Creates the view with no children. The overlay layout is inflated later by
     * attachToContainer.
     */
    public PlayerControllerOverlayTutorialView(Context context) {
        super(context);
        this.context = context;

        Log.i(TAG, TAG);
    }

    /**
     * One SharedPreferences instance for the whole process, shared by every instance and every
     * static helper below.
     */
    private static SharedPreferences overlayTutorialPrefs = null;

    /**
     * Loads the preferences lazily on first use. It goes through the application context, so no
     * activity is kept alive by the static field. Synchronization keeps two threads from racing to
     * create it.
     */
    public synchronized static SharedPreferences getOverlayTutorialPrefs(Context context) {
        if (overlayTutorialPrefs == null) {
            setOverlayTutorialPrefs(context.getApplicationContext().getSharedPreferences("overlayTutorialPrefs", Context.MODE_PRIVATE));
        }
        return overlayTutorialPrefs;
    }

    /**
     * Replaces the cached instance, which every later read and write then uses.
     */
    public synchronized static void setOverlayTutorialPrefs(SharedPreferences overlayTutorialPrefs) {
        PlayerControllerOverlayTutorialView.overlayTutorialPrefs = overlayTutorialPrefs;
    }

    public ImageButton getSoundVolumeButton() {
        return soundVolumeButton;
    }

    public void setSoundVolumeButton(ImageButton soundVolumeButton) {
        this.soundVolumeButton = soundVolumeButton;
    }

    public SeekBar getMotionSeekbar() {
        return motionSeekbar;
    }

    public void setMotionSeekbar(SeekBar speedAdjustSeekbar) {
        this.motionSeekbar = speedAdjustSeekbar;
    }

    public ImageButton getSoundtracksButton() {
        return soundtracksButton;
    }

    public void setSoundtracksButton(ImageButton soundtracksButton) {
        this.soundtracksButton = soundtracksButton;
    }

    public ImageButton getMotionButton() {
        return motionButton;
    }

    public void setMotionButton(ImageButton motionButton) {
        this.motionButton = motionButton;
    }

    public ImageButton getFiltersButton() {
        return filtersButton;
    }

    public void setFiltersButton(ImageButton filtersButton) {
        this.filtersButton = filtersButton;
    }

    public TutorialNavPointers getBackwardPointer() {
        return backwardPointer;
    }

    public void setBackwardPointer(TutorialNavPointers backwardPointer) {
        this.backwardPointer = backwardPointer;
    }

    public TutorialNavPointers getForwardPointer() {
        return forwardPointer;
    }

    public void setForwardPointer(TutorialNavPointers forwardPointer) {
        this.forwardPointer = forwardPointer;
    }

    public PlayerControllerView getPlayerControllerMainView() {
        return playerControllerMainView;
    }

    public void setPlayerControllerMainView(PlayerControllerView playerControllerMainView) {
        this.playerControllerMainView = playerControllerMainView;
    }

    public Button getContinueButton() {
        return continueButton;
    }

    public void setContinueButton(Button continueButton) {
        this.continueButton = continueButton;
    }

    public Button getGetStartedButton() {
        return getStartedButton;
    }

    public void setGetStartedButton(Button getStartedButton) {
        this.getStartedButton = getStartedButton;
    }


    public ImageView getForwardImageView() {
        return forwardImageView;
    }

    public void setForwardImageView(ImageView forwardImageView) {
        this.forwardImageView = forwardImageView;
    }

    public TextView getOverlayText() {
        return overlayText;
    }

    public void setOverlayText(TextView overlayText) {
        this.overlayText = overlayText;
    }

    public TextView getOverlayHeading() {
        return overlayHeading;
    }

    public void setOverlayHeading(TextView overlayHeading) {
        this.overlayHeading = overlayHeading;
    }

    public ImageView getBackImageView() {
        return backImageView;
    }

    public void setBackImageView(ImageView backImageView) {
        this.backImageView = backImageView;
    }

    /**
     * Only updated internally, by showTutorial and hideTutorial.
     */
    public void setControllerShowing(boolean controllerShowing) {
        this.controllerShowing = controllerShowing;
    }

    /**
     * Looked up on each call. Used to add and remove the filters panel as a separate window.
     */
    public WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void onFinishInflate() {
        // Binds children only if inflateOverlay has already produced the overlay; otherwise there
        // is nothing to bind yet.
        if (overlayView != null) {
            bindViews(overlayView);
        }
        super.onFinishInflate();
    }

    /**
     * Must be called before showTutorial and before any step method. Those rely on the container,
     * the main view and the bound child views this sets up.
     */
    public void attachToContainer(ViewGroup container, PlayerControllerView playerPreviewMainView) {

        this.container = container;
        this.setPlayerControllerMainView(playerPreviewMainView);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Clears any earlier overlay, so calling this again replaces the layout instead of
        // stacking copies.
        removeAllViews();
        this.addView(inflateOverlay(), params);

    }

    /**
     * Inflates with a null root, so the layout's own root params are not applied.
     * attachToContainer supplies match-parent params when it adds the result.
     */
    protected View inflateOverlay() {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayView = li.inflate(R.layout.fly_player_controller_tutorial_overlays, null);

        bindViews(overlayView);

        return overlayView;
    }

    @SuppressLint("NewApi")
    private void bindViews(View view) {

        // Fills every child reference the step methods use. A missing id leaves a null that the
        // step methods will dereference.
        setForwardImageView((ImageView) view.findViewById(R.id.forward));

        setBackImageView((ImageView) view.findViewById(R.id.back));

        setGetStartedButton((Button) view.findViewById(R.id.get_started_button));
        // Both buttons load the same font file from the app's assets, creating a new Typeface each
        // time this runs.
        getGetStartedButton().setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Medium.otf"));


        setContinueButton((Button) view.findViewById(R.id.continue_button));
        getContinueButton().setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Medium.otf"));

        setFiltersButton((ImageButton) view.findViewById(R.id.filters));
        setMotionButton((ImageButton) view.findViewById(R.id.speed_adjust));
        setSoundtracksButton((ImageButton) view.findViewById(R.id.soundtracks));
        setMotionSeekbar((SeekBar) overlayView.findViewById(R.id.speed_seekbar));
        setSoundVolumeButton((ImageButton) overlayView.findViewById(R.id.sound_volume));

        setOverlayHeading((TextView) view.findViewById(R.id.edit_overlay_heading));
        setOverlayText((TextView) view.findViewById(R.id.edit_overlay_text));

        // Must run after the views are bound, because it skips any view that is still null.
        attachClickListeners();

    }

    private void attachClickListeners() {
        if (getForwardImageView() != null) {
            getForwardImageView().setOnClickListener(forwardClickListener);
            // Each listener field is assigned when the object is created and never cleared here,
            // so each bound control ends up enabled.
            getForwardImageView().setEnabled(forwardClickListener != null);
        }

        if (getBackImageView() != null) {
            getBackImageView().setOnClickListener(backClickListener);
            getBackImageView().setEnabled(backClickListener != null);
        }

        if (getGetStartedButton() != null) {
            getGetStartedButton().setOnClickListener(getStartedClickListener);
            getGetStartedButton().setEnabled(getStartedClickListener != null);
        }

        if (getContinueButton() != null) {
            getContinueButton().setOnClickListener(continueClickListener);
            getContinueButton().setEnabled(continueClickListener != null);
        }
    }

    /**
     * Step identifiers that showStep dispatches on. DISMISS has no branch there; it only marks
     * that the forward arrow is hidden.
     */
    public enum TutorialNavPointers {FLY_EDITS, CLIP_CAPTURE, WATCH_ME, STILL_CAPTURE, SELECT_CLIP_CAPTURE, SELECT_WATCH_ME, SELECT_STILL_CAPTURE, PREVIEW_EDITS, FILTERS, MOTION, SOUNDTRACKS, ADD_FILERS, ADD_MOTION_SEEKBAR, ADD_MOTION_SPEEDBAR, ADD_SOUNDTRACKS, ADD_SOUNDTRACKS_VOLUME, DISMISS}

    /**
     * The step string is the preferences key that records the tutorial as seen. The key is written
     * even when the overlay is not added, whether the container is null or the key already exists.
     * So each tutorial is offered at most once until enableOverlays runs. When whiteLabeled is
     * set, nothing is shown and nothing is recorded.
     */
    public void showTutorial(TutorialNavPointers startStep, String step) {
        // Logs at error level on every call, whether or not anything is shown.
        Log.e(TAG, "show() is white labeled:" + AppFlags.whiteLabeled);
        if (!AppFlags.whiteLabeled) {
            // The main view must be set whenever the container is, because it is dereferenced at
            // once to pause playback and hide the navigation controller.
            if (container != null && !getOverlayTutorialPrefs(context.getApplicationContext()).contains(step)) {
                getPlayerControllerMainView().pause();
                getPlayerControllerMainView().getPlayerNavView().hideController();

                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
                // A view with a parent cannot be added to another ViewGroup, so any earlier parent
                // is detached first.
                if (this.getParent() != null) {
                    ((ViewGroup) this.getParent()).removeView(this);
                }
                container.addView(this, params);

                // The step is rendered after the view is added, so its texts and alphas apply to
                // the visible overlay.
                showStep(startStep);
                setControllerShowing(true);
            }
            // Runs outside the container check, which is why a tutorial is recorded as seen even
            // when it was not displayed.
            markTutorialShown(context.getApplicationContext(), step);
        }
    }

    public boolean isShowing() {
        return controllerShowing;
    }

    /*
        Removes the tutorial overlay.
        @arg keepPaused  boolean If true we won't call play()
    */
    public void hideTutorial(boolean keepPaused) {

        // The container doubles as the "attached" check: with no container, no cleanup or playback
        // change happens.
        if (container != null) {
            // Any IllegalArgumentException is logged rather than thrown, so the restore steps
            // below still run.
            try {
                container.removeView(this);
            } catch (IllegalArgumentException e) {
                Log.w("PlayerOverlayController", "already removed");
            }

            setControllerShowing(false);
            // Closes whichever effects panel a step opened. The filters scroll view is taken out
            // of the anchor first, because showAddFiltersStep put it there.
            if (getPlayerControllerMainView().getPlayerControllerEffectsView().isFiltersShowing()) {
                getPlayerControllerMainView().getPlayerControllerEffectsView().getAnchor().removeView(getPlayerControllerMainView().getPlayerControllerEffectsView().getFiltersScrollview());
                getPlayerControllerMainView().getPlayerControllerEffectsView().showFilters(false);
            } else if (getPlayerControllerMainView().getPlayerControllerEffectsView().isSoundtracksShowing()) {
                getPlayerControllerMainView().getPlayerControllerEffectsView().showSoundtracksPanel();
            }

            // Undoes the dimming of the floating button and menu items done by the capture steps.
            resetFloatingButtonsAlpha();

            restoreMainViewAlpha();

            // Playback resumes and the controller is shown only when a still-capture overlay
            // exists and has no active mode. Otherwise the player stays as it is.
            if (getPlayerControllerMainView().getPlayerStillCaptureOverlayView() != null && getPlayerControllerMainView().getPlayerStillCaptureOverlayView().getStillCaptureMode() == null) {
                if (!keepPaused) {
                    getPlayerControllerMainView().play();
                }
                getPlayerControllerMainView().showController(0);

            }
            // Runs whether or not the branch above did, matching the hideController call in
            // showTutorial.
            getPlayerControllerMainView().getPlayerNavView().showController();
        }

    }

    /**
     * Uses INVISIBLE rather than GONE, so the buttons keep their space in the layout.
     */
    public void hideEditButtons() {
        getFiltersButton().setVisibility(INVISIBLE);
        getMotionButton().setVisibility(INVISIBLE);
        getSoundtracksButton().setVisibility(INVISIBLE);
    }

    /**
     * Needs both the floating button and the menu. If either is missing, nothing is reset.
     */
    public void resetFloatingButtonsAlpha() {
        if (getPlayerControllerMainView().getFloatingActionButton() != null && getPlayerControllerMainView().getFloatingActionMenu() != null) {
            getPlayerControllerMainView().getFloatingActionButton().setAlpha(1.0f);
            for (FloatingActionMenu.MenuItem item : getPlayerControllerMainView().getFloatingActionMenu().getMenuItems()) {
                item.view.setAlpha(1.0f);

            }
        }
    }

    /**
     * Lowers the main view to alpha 0.2 so the overlay stands out. restoreMainViewAlpha puts it
     * back to 1.0.
     */
    public void dimMainView() {
        if (getPlayerControllerMainView() != null) {
            getPlayerControllerMainView().setAlpha(0.2f);
        }
    }

    public void restoreMainViewAlpha() {
        if (getPlayerControllerMainView() != null) {
            getPlayerControllerMainView().setAlpha(1.0f);
        }
    }

    /**
     * The step must be non-null. DISMISS and any unlisted value match no branch and leave the
     * overlay as it is.
     */
    public void showStep(TutorialNavPointers step) {
        if (step.equals(FLY_EDITS)) {
            showFlyEditsStep();
        } else if (step.equals(CLIP_CAPTURE)) {
            showClipCaptureStep();
        } else if (step.equals(WATCH_ME)) {
            showWatchMeStep();
        } else if (step.equals(STILL_CAPTURE)) {
            showStillCaptureStep();
        } else if (step.equals(SELECT_CLIP_CAPTURE)) {
            showSelectClipCaptureStep();
        } else if (step.equals(SELECT_WATCH_ME)) {
            showSelectWatchMeStep();
        } else if (step.equals(SELECT_STILL_CAPTURE)) {
            showSelectStillCaptureStep();
        } else if (step.equals(PREVIEW_EDITS)) {
            showPreviewEditsStep();
        } else if (step.equals(FILTERS)) {
            showFiltersStep();
        } else if (step.equals(MOTION)) {
            showMotionStep();
        } else if (step.equals(SOUNDTRACKS)) {
            showSoundtracksStep();
        } else if (step.equals(ADD_FILERS)) {
            showAddFiltersStep();
        } else if (step.equals(ADD_MOTION_SEEKBAR)) {
            showAddMotionSeekbarStep();
        } else if (step.equals(ADD_MOTION_SPEEDBAR)) {
            showAddMotionSpeedbarStep();
        } else if (step.equals(ADD_SOUNDTRACKS)) {
            showAddSoundtracksStep();
        } else if (step.equals(ADD_SOUNDTRACKS_VOLUME)) {
            showAddSoundtracksVolumeStep();
        }
    }

    /**
     * First card of the capture tour. Its forward arrow leads to CLIP_CAPTURE and its back arrow
     * is hidden.
     */
    public void showFlyEditsStep(){
        getOverlayHeading().setText(R.string.edit_overlay_heading);
        getOverlayText().setText(R.string.edit_overlay_text);
        getBackImageView().setVisibility(INVISIBLE);
        getForwardImageView().setVisibility(VISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(INVISIBLE);
        hideEditButtons();
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);

        setForwardPointer(CLIP_CAPTURE);
        setBackwardPointer(null);

        // The floating button is dimmed to 0.2 while every menu item is set to full alpha, which
        // undoes any highlight left by a later step after navigating back.
        if (getPlayerControllerMainView() != null) {
            if (playerControllerMainView.getFloatingActionButton() != null) {
                playerControllerMainView.getFloatingActionButton().setAlpha(0.2f);
            }
            if (playerControllerMainView.getFloatingActionMenu() != null && playerControllerMainView.getFloatingActionMenu().getMenuItems() != null) {
                for (FloatingActionMenu.MenuItem item : playerControllerMainView.getFloatingActionMenu().getMenuItems()) {
                    item.view.setAlpha(1.0f);

                }
            }
        }
    }
    /**
     * Requires the main view, its floating button and its menu to be set, since they are used
     * without null checks. Planar projections skip WATCH_ME and go straight to STILL_CAPTURE.
     */
    public void showClipCaptureStep() {
        getOverlayHeading().setText(R.string.edit_overlay_clip_capture_heading);
        getOverlayText().setText(R.string.edit_overlay_clip_capture_text);
        getBackImageView().setVisibility(VISIBLE);
        getForwardImageView().setVisibility(VISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(INVISIBLE);
        hideEditButtons();
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);
        int childCount = playerControllerMainView.getFloatingActionMenu().getMenuItems().size();
        // The projection type comes from the GL surface's params map. A missing "type" entry would
        // make equals run on null.
        if (getPlayerControllerMainView().getGLSurface().getPanoInternals().getProjectionParams().get("type").equals("planar")) {
            setForwardPointer(STILL_CAPTURE);
        } else {
            setForwardPointer(WATCH_ME);
        }
        setBackwardPointer(FLY_EDITS);

        playerControllerMainView.getFloatingActionButton().setAlpha(0.2f);
        boolean is_planar = getPlayerControllerMainView().getGLSurface().getPanoInternals().getProjectionParams().get("type").equals("planar");
        // Highlights one menu item and dims the rest. Example, non-planar with 3 items: item 2
        // gets 1.0 and items 0 and 1 get 0.2. When planar, item 1 is highlighted instead.
        for (int i = 0; i < childCount; i++) {
            if (is_planar && i == 1 || !is_planar && i == 2) {
                playerControllerMainView.getFloatingActionMenu().getMenuItems().get(i).view.setAlpha(1.0f);
            } else {
                playerControllerMainView.getFloatingActionMenu().getMenuItems().get(i).view.setAlpha(0.2f);
            }
        }
    }

    /**
     * Reached only by going forward from the non-planar clip capture step or back from the still
     * capture step.
     */
    public void showWatchMeStep() {
        getOverlayHeading().setText(R.string.edit_overlay_watch_me_heading);
        getOverlayText().setText(R.string.edit_overlay_watch_me_text);
        getBackImageView().setVisibility(VISIBLE);
        getForwardImageView().setVisibility(VISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(INVISIBLE);
        hideEditButtons();
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);

        setForwardPointer(STILL_CAPTURE);
        setBackwardPointer(CLIP_CAPTURE);
        playerControllerMainView.getFloatingActionButton().setAlpha(0.2f);
        int childCount = playerControllerMainView.getFloatingActionMenu().getMenuItems().size();
        boolean is_planar = getPlayerControllerMainView().getGLSurface().getPanoInternals().getProjectionParams().get("type").equals("planar");
        // Highlights item 1 when the projection is not planar. With a planar projection no item is
        // highlighted and all of them are dimmed.
        for (int i = 0; i < childCount; i++) {

            if (!is_planar && i == 1) {
                playerControllerMainView.getFloatingActionMenu().getMenuItems().get(i).view.setAlpha(1.0f);
            } else {
                playerControllerMainView.getFloatingActionMenu().getMenuItems().get(i).view.setAlpha(0.2f);
            }
        }
    }

    /**
     * Last card of the capture tour. It hides the forward arrow and shows get started, which ends
     * the tutorial. The back target follows the same planar rule used to get here.
     */
    public void showStillCaptureStep() {
        getOverlayHeading().setText(R.string.edit_overlay_still_capture_heading);
        getOverlayText().setText(R.string.edit_overlay_still_capture_text);
        getBackImageView().setVisibility(VISIBLE);
        getForwardImageView().setVisibility(INVISIBLE);
        getGetStartedButton().setVisibility(VISIBLE);
        getContinueButton().setVisibility(INVISIBLE);
        hideEditButtons();
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);

        setForwardPointer(DISMISS);
        if (getPlayerControllerMainView().getGLSurface().getPanoInternals().getProjectionParams().get("type").equals("planar")) {
            setBackwardPointer(CLIP_CAPTURE);
        } else {
            setBackwardPointer(WATCH_ME);
        }
        playerControllerMainView.getFloatingActionButton().setAlpha(0.2f);
        int childCount = playerControllerMainView.getFloatingActionMenu().getMenuItems().size();

        // Item 0 is highlighted and every other item dimmed. Example, 3 items: 1.0, 0.2, 0.2.
        for (int i = 0; i < childCount; i++) {

            if (i == 0) {
                playerControllerMainView.getFloatingActionMenu().getMenuItems().get(i).view.setAlpha(1.0f);
            } else {
                playerControllerMainView.getFloatingActionMenu().getMenuItems().get(i).view.setAlpha(0.2f);
            }
        }
    }

    /**
     * Single-card tutorial with only a continue button, so both pointers lead nowhere.
     */
    public void showSelectClipCaptureStep() {
        getOverlayHeading().setText(R.string.edit_overlay_clip_capture_details_heading);
        getOverlayText().setText(R.string.edit_overlay_clip_capture_details_text);
        getBackImageView().setVisibility(INVISIBLE);
        getForwardImageView().setVisibility(INVISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(VISIBLE);
        hideEditButtons();
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);
        // Moves the main view back into its anchor and undoes any dimming before this card is
        // shown.
        resetMainViewParent();

        restoreMainViewAlpha();

        setForwardPointer(DISMISS);
        setBackwardPointer(null);
    }

    /**
     * Single-card tutorial laid out like the select clip capture card, using the watch-me texts.
     */
    public void showSelectWatchMeStep() {
        getOverlayHeading().setText(R.string.edit_overlay_watch_me_details_heading);
        getOverlayText().setText(R.string.edit_overlay_watch_me_details_text);
        getBackImageView().setVisibility(INVISIBLE);
        getForwardImageView().setVisibility(INVISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(VISIBLE);
        hideEditButtons();
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);

        resetMainViewParent();
        restoreMainViewAlpha();

        setForwardPointer(DISMISS);
        setBackwardPointer(null);
    }

    /**
     * Single-card tutorial. Unlike the other two select steps it leaves the main view's parent and
     * alpha as they are.
     */
    public void showSelectStillCaptureStep() {
        getOverlayHeading().setText(R.string.edit_overlay_still_capture_details_heading);
        getOverlayText().setText(R.string.edit_overlay_still_capture_details_text);
        getBackImageView().setVisibility(INVISIBLE);
        getForwardImageView().setVisibility(INVISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(VISIBLE);
        hideEditButtons();
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);

        setForwardPointer(DISMISS);
        setBackwardPointer(null);
    }

    /**
     * First card of the preview tour: PREVIEW_EDITS, then FILTERS, then MOTION, then SOUNDTRACKS.
     */
    public void showPreviewEditsStep() {
        getOverlayHeading().setText(R.string.edit_overlay_preview_edit_heading);
        getOverlayText().setText(R.string.edit_overlay_preview_edit_text);
        getBackImageView().setVisibility(INVISIBLE);
        getForwardImageView().setVisibility(VISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(INVISIBLE);
        hideEditButtons();
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);

        setForwardPointer(TutorialNavPointers.FILTERS);
        setBackwardPointer(null);
    }

    /**
     * Reveals only the filters button so the text can point at it. The other edit buttons stay
     * invisible.
     */
    public void showFiltersStep() {
        getOverlayHeading().setText(R.string.edit_overlay_filters_heading);
        getOverlayText().setText(R.string.edit_overlay_filters_text);
        getBackImageView().setVisibility(VISIBLE);
        getForwardImageView().setVisibility(VISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(INVISIBLE);
        getFiltersButton().setVisibility(VISIBLE);
        getMotionButton().setVisibility(INVISIBLE);
        getSoundtracksButton().setVisibility(INVISIBLE);
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);

        setForwardPointer(TutorialNavPointers.MOTION);
        setBackwardPointer(PREVIEW_EDITS);
    }

    /**
     * Shows only the motion button, with back leading to FILTERS and forward to SOUNDTRACKS.
     */
    public void showMotionStep() {
        getOverlayHeading().setText(R.string.edit_overlay_motion_heading);
        getOverlayText().setText(R.string.edit_overlay_motion_text);
        getBackImageView().setVisibility(VISIBLE);
        getForwardImageView().setVisibility(VISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(INVISIBLE);
        getFiltersButton().setVisibility(INVISIBLE);
        getMotionButton().setVisibility(VISIBLE);
        getSoundtracksButton().setVisibility(INVISIBLE);
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);

        setForwardPointer(TutorialNavPointers.SOUNDTRACKS);
        setBackwardPointer(FILTERS);
    }

    /**
     * Last card of the preview tour. The forward arrow is hidden and continue is shown instead.
     */
    public void showSoundtracksStep() {
        getOverlayHeading().setText(R.string.edit_overlay_soundtracks_heading);
        getOverlayText().setText(R.string.edit_overlay_soundtracks_text);
        getBackImageView().setVisibility(VISIBLE);
        getForwardImageView().setVisibility(INVISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(VISIBLE);
        getFiltersButton().setVisibility(INVISIBLE);
        getMotionButton().setVisibility(INVISIBLE);
        getSoundtracksButton().setVisibility(VISIBLE);
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);

        setForwardPointer(DISMISS);
        setBackwardPointer(TutorialNavPointers.MOTION);
    }

    /**
     * Single-card tutorial that also opens the filters list inside the effects anchor.
     */
    public void showAddFiltersStep() {
        getOverlayHeading().setText(R.string.edit_overlay_filters_details_heading);
        getOverlayText().setText(R.string.edit_overlay_filters_details_text);
        getBackImageView().setVisibility(INVISIBLE);
        getForwardImageView().setVisibility(INVISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(VISIBLE);
        hideEditButtons();
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);

        // The filters scroll view is taken off any current parent and then added to the anchor. If
        // anything fails, the stack trace is printed and the card still shows.
        try {

            if (getPlayerControllerMainView().getPlayerControllerEffectsView().getFiltersScrollview() != null) {
                if (getPlayerControllerMainView().getPlayerControllerEffectsView().getFiltersScrollview().getParent() != null) {
                    ((ViewGroup) getPlayerControllerMainView().getPlayerControllerEffectsView().getFiltersScrollview().getParent()).removeView(getPlayerControllerMainView().getPlayerControllerEffectsView().getFiltersScrollview());
                }
            }
            // Full width, content height, pinned to the bottom of the anchor.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            getPlayerControllerMainView().getPlayerControllerEffectsView().getAnchor().addView(getPlayerControllerMainView().getPlayerControllerEffectsView().getFiltersScrollview(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setForwardPointer(DISMISS);
        setBackwardPointer(null);
    }

    /**
     * First of two motion cards. Forward leads to the speed bar card, and the main view is moved
     * back into its anchor and restored to full alpha.
     */
    public void showAddMotionSeekbarStep() {
        getOverlayHeading().setText(R.string.edit_overlay_motion_seekbar_details_heading);
        getOverlayText().setText(R.string.edit_overlay_motion_seekbar_details_text);
        getBackImageView().setVisibility(INVISIBLE);
        getForwardImageView().setVisibility(VISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(INVISIBLE);
        hideEditButtons();
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);
        resetMainViewParent();

        restoreMainViewAlpha();

        setForwardPointer(TutorialNavPointers.ADD_MOTION_SPEEDBAR);
        setBackwardPointer(null);
    }

    /**
     * Second motion card: shows the seekbar turned on its side, dims the main view and offers
     * continue.
     */
    public void showAddMotionSpeedbarStep() {
        getOverlayHeading().setText(R.string.edit_overlay_motion_speedbar_details_heading);
        getOverlayText().setText(R.string.edit_overlay_motion_speedbar_details_text);
        getBackImageView().setVisibility(VISIBLE);
        getForwardImageView().setVisibility(INVISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(VISIBLE);
        hideEditButtons();
        getSoundVolumeButton().setVisibility(INVISIBLE);
        // The seekbar is set to progress 4 and given the speed slider background before it is
        // placed.
        if (getMotionSeekbar() != null) {
            getMotionSeekbar().setVisibility(VISIBLE);
            getMotionSeekbar().setBackground(getContext().getResources().getDrawable(R.drawable.speed_slider));
            getMotionSeekbar().setProgress(4);
            // After a 90 degree turn the bar's width runs vertically, so the width is treated as
            // the height. Both read 0 before layout, which leaves the shift at 0.
            int barHeight = getMotionSeekbar().getWidth();
            int btnHeight = getMotionSeekbar().getHeight();
            // Offset that centres the turned bar. Example: width 400 and height 40 give 200 - 20 =
            // 180, so translationX is 40 - 180 = -140.
            int btnShiftByHeight = (barHeight / 2) - (btnHeight / 2);
            getMotionSeekbar().setRotation(90);
            getMotionSeekbar().setTranslationX(40 + -btnShiftByHeight);
        }
        // The dimming stays until a step or hideTutorial calls restoreMainViewAlpha.
        dimMainView();

        setForwardPointer(DISMISS);
        setBackwardPointer(TutorialNavPointers.ADD_MOTION_SEEKBAR);
    }

    /**
     * First soundtracks card. It lifts the filters list into a separate panel window, and forward
     * leads to the volume card.
     */
    public void showAddSoundtracksStep() {
        getOverlayHeading().setText(R.string.edit_overlay_soundtracks_details_heading);
        getOverlayText().setText(R.string.edit_overlay_soundtracks_details_text);
        getBackImageView().setVisibility(INVISIBLE);
        getForwardImageView().setVisibility(VISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(INVISIBLE);
        hideEditButtons();
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(INVISIBLE);

        PlayerControllerEffectsView effects = getPlayerControllerMainView() != null ? getPlayerControllerMainView().getPlayerControllerEffectsView() : null;
        if (effects != null) {
            if (effects.getFiltersScrollview() != null) {
                // The list is moved only if it currently has a parent; otherwise no window is
                // added and no view is detached.
                if (effects.getFiltersScrollview().getParent() != null) {
                    ((ViewGroup) effects.getFiltersScrollview().getParent()).removeView(effects.getFiltersScrollview());

                    WindowManager.LayoutParams windowParams = getDefaultSystemWindowParams();
                    // Overrides the TYPE_PHONE from the default params, so the panel is tied to
                    // the application window.
                    windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                    // Uses this overlay's window token, so the overlay must be attached to a
                    // window when this step runs.
                    windowParams.token = getWindowToken();
                    getWindowManager().addView(effects.getFiltersScrollview(), windowParams);
                }
            }
        }

        setForwardPointer(TutorialNavPointers.ADD_SOUNDTRACKS_VOLUME);
        setBackwardPointer(null);
    }

    /**
     * Second soundtracks card. It first takes down the panel window opened by the previous step.
     */
    public void showAddSoundtracksVolumeStep() {
        // Passing false also closes whichever effects panel is open.
        hideFiltersWindow(false);

        getOverlayHeading().setText(R.string.edit_overlay_soundtracks_volume_details_heading);
        getOverlayText().setText(R.string.edit_overlay_soundtracks_volume_details_text);

        getBackImageView().setVisibility(VISIBLE);
        getForwardImageView().setVisibility(INVISIBLE);
        getGetStartedButton().setVisibility(INVISIBLE);
        getContinueButton().setVisibility(VISIBLE);
        hideEditButtons();
        getMotionSeekbar().setVisibility(INVISIBLE);
        getSoundVolumeButton().setVisibility(VISIBLE);

        setForwardPointer(DISMISS);
        setBackwardPointer(ADD_SOUNDTRACKS);
    }

    /**
     * Removing the view from the window manager throws if it was never added. That exception is
     * caught and printed, so the panel logic below still runs.
     */
    public void hideFiltersWindow(boolean showSoundtracks) {
        try {

            if (getPlayerControllerMainView().getPlayerControllerEffectsView().getFiltersScrollview() != null) {
                getWindowManager().removeView(getPlayerControllerMainView().getPlayerControllerEffectsView().getFiltersScrollview());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When showSoundtracks is true, only the window is removed and the effects panels are left
        // as they are.
        if (!showSoundtracks) {
            if (getPlayerControllerMainView().getPlayerControllerEffectsView().isFiltersShowing()) {
                getPlayerControllerMainView().getPlayerControllerEffectsView().showFilters(false);
            } else if (getPlayerControllerMainView().getPlayerControllerEffectsView().isSoundtracksShowing()) {
                getPlayerControllerMainView().getPlayerControllerEffectsView().showSoundtracksPanel();
            }
        }
    }
    /**
     * Ensures the main view sits in its anchor as the last child, which draws it above the
     * anchor's other children. Any failure is printed and ignored.
     */
    public void resetMainViewParent() {
        if (getPlayerControllerMainView() != null) {
            try {
                // Removing first means the add below cannot fail because the view is already a
                // child of the anchor.
                getPlayerControllerMainView().getAnchor().removeView(getPlayerControllerMainView());

                if (getPlayerControllerMainView() != null) {
                    if (getPlayerControllerMainView().getParent() != null) {
                        ((ViewGroup) getPlayerControllerMainView().getParent()).removeView(getPlayerControllerMainView());
                    }
                }

                // Re-adds the main view without layout params, so the anchor's default params
                // apply.
                getPlayerControllerMainView().getAnchor().addView(getPlayerControllerMainView());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    // Bottom-aligned, non-focusable system window params
    public static WindowManager.LayoutParams getDefaultSystemWindowParams() {

        // WRAP_CONTENT in both directions. Not focusable and not touch-modal, so touches outside
        // the window pass through to the windows behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        params.format = 1;
        params.gravity = Gravity.BOTTOM;
        return params;
    }

    /**
     * Same as the default params except that the width matches the parent.
     */
    public static WindowManager.LayoutParams getFullWidthSystemWindowParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        params.format = 1;
        params.gravity = Gravity.BOTTOM;
        return params;
    }

    /**
     * Only the presence of the key matters; the stored value is an empty string. commit writes
     * synchronously before returning.
     */
    public synchronized static void markTutorialShown(Context context, String step) {

        if (!getOverlayTutorialPrefs(context).contains(step)) {
            SharedPreferences.Editor editor = getOverlayTutorialPrefs(context).edit();
            editor.putString(step, "");
            editor.commit();
        }

    }

    /**
     * Clears every key, including the disabled marker, so each tutorial can be shown again and
     * areOverlaysDisabled returns false.
     */
    public synchronized static void enableOverlays(Context context) {

        SharedPreferences.Editor editor = getOverlayTutorialPrefs(context).edit();
        // clear on the editor is applied before any puts, and there are none here, so the file
        // ends up empty.
        editor.clear();
        editor.commit();

    }

    /**
     * Pre-records seven fixed keys so that showTutorial calls using those step strings show
     * nothing. Keys already present are left untouched.
     */
    public synchronized static void disableOverlays(Context context) {
        SharedPreferences.Editor editor = getOverlayTutorialPrefs(context).edit();
        // This key is also the marker that areOverlaysDisabled checks.
        if (!getOverlayTutorialPrefs(context).contains("SCISSORS")) {
            editor.putString("SCISSORS", "");
        }
        if (!getOverlayTutorialPrefs(context).contains("CLIP_CAPTURE")) {
            editor.putString("CLIP_CAPTURE", "");
        }

        if (!getOverlayTutorialPrefs(context).contains("WATCH_ME")) {
            editor.putString("WATCH_ME", "");
        }

        if (!getOverlayTutorialPrefs(context).contains("STILL_CAPTURE")) {
            editor.putString("STILL_CAPTURE", "");
        }

        if (!getOverlayTutorialPrefs(context).contains("PREVIEW")) {
            editor.putString("PREVIEW", "");
        }

        if (!getOverlayTutorialPrefs(context).contains("FILTERS")) {
            editor.putString("FILTERS", "");
        }

        if (!getOverlayTutorialPrefs(context).contains("SPEEDS")) {
            editor.putString("SPEEDS", "");
        }

        editor.commit();
    }

    /**
     * True only when the "SCISSORS" key exists. That key is written by disableOverlays, or by
     * markTutorialShown when it is given that step string.
     */
    public synchronized static boolean areOverlaysDisabled(Context context) {
        if (getOverlayTutorialPrefs(context).contains("SCISSORS")) {
            return true;
        }
        return false;
    }

    /**
     * Passes the enabled state to the back arrow before the frame itself. Other children keep
     * their own state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (getBackImageView() != null)
            getBackImageView().setEnabled(enabled);

        super.setEnabled(enabled);

    }

    /**
     * Accessibility events report the player controller's class name instead of this class.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(PlayerControllerView.class.getName());
    }

    /**
     * Node info reports the same class name as the events above.
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(PlayerControllerView.class.getName());
    }

}
