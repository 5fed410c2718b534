/*
 * Provides the effects footer of a player controller: buttons for crop, filters, soundtracks,
 * volume mix and speed adjust, and the panels those buttons open. attachTo inflates and binds the
 * buttons, showWithTimeout adds the view to the bottom of the anchor and schedules an auto-hide
 * through EffectsHandler, and hideController removes it. Clicks reconfigure the shared
 * PlayerControllerView and notify its listeners, while populateFilters, applySoundtrack and
 * setMotionSegments fill the opened panels. The filtersShowing, motionShowing and
 * soundtracksShowing flags record which panel is open, and resetEffects clears them along with the
 * speed segments and the chosen filter.
 */
package com.syvolin.library360.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.syvolin.library360.R;
import com.syvolin.library360.listeners.PlayerControllerListener;
import com.syvolin.library360.flyfonttextviews.FlySansSemiBoldTextView;
import com.syvolin.library360.modelRenderers.ModelRenderer;
import com.syvolin.library360.playerFilters.GPUFilters;
import com.syvolin.library360.playerMotionControls.PlaybackTimeEntry;
import com.syvolin.library360.playerOverlayViews.PlayerControllerOverlayTutorialView;
import com.syvolin.library360.songs.Song;
import com.syvolin.library360.songs.SongCategory;
import com.syvolin.library360.songs.SongCategoryProvider;
import com.syvolin.library360.songs.SongIdentity;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@SuppressLint("LongLogTag")
public class PlayerControllerEffectsView extends FrameLayout {
    /**
     * Context from the constructor; used for layout inflation, the analytics screen view and
     * building the filter image views.
     */
    private Context context;
    /**
     * The owning controller; most methods dereference it directly, so setPlayerControllerMainView
     * (done by attachTo) must run before any button is clicked or showWithTimeout is called.
     */
    private PlayerControllerView mainView;
    /**
     * The view group this footer is added to by showWithTimeout and removed from by
     * hideController; while it is null, showWithTimeout does not add the view and hideController
     * does nothing.
     */
    private ViewGroup anchor;
    /**
     * The layout currently inflated into this frame: the button footer after inflateEffectsView,
     * the filter scroll view after showFilters. The motion click looks up the speed seekbar inside
     * whichever one is current.
     */
    private View effectsView;
    private PlayerControllerView.PlayerControl player;
    /**
     * True once showWithTimeout has added this view to the anchor, false after hideController;
     * showWithTimeout uses it to choose between re-adding the view and only refreshing button
     * visibility.
     */
    private boolean controllerShowing;
    private HorizontalScrollView filtersScrollview;
    private LinearLayout filterThumbnailLayout;
    private ImageButton cropButton;
    private ImageButton filtersButton;
    private ImageButton soundtracksButton;
    private ImageButton soundVolumeButton;
    private ImageButton motionButton;
    private SeekBar motionSeekbar;
    /**
     * Created with the view; it holds only a weak reference to it, so messages still queued after
     * the view is gone are dropped.
     */
    private Handler handler = new EffectsHandler(this);
    private boolean filtersShowing = false;
    /**
     * One entry per filterTypes element, in the same order; rebuilt by initFilterItems each time
     * bindViews runs and read by populateFilters.
     */
    private SongIdentity[] filterItems = null;
    /**
     * Order matters: a filter's index here is the tag stored on its thumbnail and the index passed
     * to setSelectionFrameToFilterImage, and index 0 (NONE) is the base filter that showFilters
     * and resetEffects apply.
     */
    private GPUFilters.FilterType[] filterTypes = {GPUFilters.FilterType.NONE, GPUFilters.FilterType.GRAYSCALE, GPUFilters.FilterType.SEPIA, GPUFilters.FilterType.AGED_FILM, GPUFilters.FilterType.RETRO, GPUFilters.FilterType.HEAT_WAVE, GPUFilters.FilterType.HARD_LIGHT, GPUFilters.FilterType.SCI_FI, GPUFilters.FilterType.GHOST, GPUFilters.FilterType.TOON, GPUFilters.FilterType.SKETCH, GPUFilters.FilterType.COMIC_BOOK};
    private boolean soundtracksShowing = false;
    private ArrayList<Song> soundtracks;
    private boolean motionShowing = false;
    /**
     * Speed segments shared with the listeners; the first entry's speed index drives the seekbar
     * only when there are at least two entries.
     */
    private ArrayList<PlaybackTimeEntry> speedAdjustSegments = new ArrayList<>();
    // The user is dragging the progress seekbar
    private boolean motionDragging = false;
    /**
     * This and the drag and selection fields below are only read and written through their
     * accessors; nothing in this class changes them itself.
     */
    private long motionDraggingStartPos = 0;
    // The selection start/end positions
    private float motionDraggingSelectionEndPos = 0.0f;
    private float motionDraggingSelectionStartPos = 0.0f;
    // Motion selection editing modes.

    // The user is moving the start line of the selection
    private boolean motionDraggingMovingSelectionStart = false;
    // The user is moving the end line of the selection
    private boolean motionDraggingMovingSelectionEnd = false;
    // A motion selection operation has been started
    private boolean motionSelectionStarted = false;
    // The user is scrubbing the video
    private boolean motionScrubbing = false;

    /**
     * Opens the crop and still capture editing mode through enterEditMode, which does nothing
     * while the tutorial overlay is showing.
     */
    private OnClickListener cropClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            enterEditMode();
        }
    };

    /**
     * Always passes true, so the filters tutorial is requested on every click of the filters
     * button.
     */
    private View.OnClickListener filtersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFilters(true);
        }
    };

    private View.OnClickListener soundtracksClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSoundtracksPanel();

        }
    };

    /**
     * The button's selected state stands for the volume mix: toggling to selected reports FULL to
     * every listener, toggling off reports HALF. setSoundVolumeSelected and showWithTimeout only
     * set the visual state and notify no one.
     */
    private View.OnClickListener soundVolumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.setSelected(!view.isSelected());

            if (view.isSelected()) {
                for (PlayerControllerListener listener : mainView.getListeners()) {
                    listener.onVolumeMixChanged(LibraryCommonUtils.VolumeMix.FULL);
                }
            } else {
                for (PlayerControllerListener listener : mainView.getListeners()) {
                    listener.onVolumeMixChanged(LibraryCommonUtils.VolumeMix.HALF);
                }
            }
        }
    };

    /**
     * Turns the footer into the speed adjust screen: the nav bar keeps only apply and back, the
     * footer buttons are hidden and the vertical speed seekbar is prepared. Setting motionShowing
     * makes later showWithTimeout calls force a timeout of 0, and the pending MSG_HIDE is removed
     * below so this view does not auto-hide while the screen is open.
     */
    private OnClickListener motionClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            setIsMotionShowing(true);
            getPlayerControllerMainView().showControllerWithTimeout(0);

            // The heading stays invisible while its text changes and becomes visible again only
            // after the listeners have been told, near the end of this method.
            getPlayerControllerMainView().getPlayerNavView().getEditHeading().setVisibility(View.INVISIBLE);
            getPlayerControllerMainView().getPlayerNavView().getEditHeading().setText(R.string.speed_adjust);
            // Hide all of the modal buttons
            getPlayerControllerMainView().getPlayerNavView().getForwardButton().setVisibility(View.INVISIBLE);
            getPlayerControllerMainView().getPlayerNavView().getSaveButton().setVisibility(View.INVISIBLE);
            getPlayerControllerMainView().getPlayerNavView().getApplyButton().setVisibility(View.VISIBLE);
            getPlayerControllerMainView().getPlayerNavView().getCancelButton().setVisibility(View.INVISIBLE);
            // Show the back button to allow exit from the motion screen
            getPlayerControllerMainView().getPlayerNavView().getBackButton().setVisibility(View.VISIBLE);
            // Hide the main screen footer buttons
            filtersButton.setVisibility(View.INVISIBLE);
            motionButton.setVisibility(View.INVISIBLE);
            soundtracksButton.setVisibility(View.INVISIBLE);
            soundVolumeButton.setVisibility(View.INVISIBLE);
            // Show the vertical speed seekbar
            setMotionSeekbar((SeekBar) effectsView.findViewById(R.id.speed_seekbar));
            if (getMotionSeekbar() != null) {
                getMotionSeekbar().setVisibility(View.VISIBLE);
                getMotionSeekbar().requestFocus();
                getMotionSeekbar().setBackground(getContext().getResources().getDrawable(R.drawable.speed_slider));
                getMotionSeekbar().setOnSeekBarChangeListener(motionSeekBarListener);
                // Same rule as setMotionSegments: with two or more segments the seekbar shows the
                // first segment's speed index, otherwise the default position 4.
                if (getSpeedAdjustSegmentList() != null && getSpeedAdjustSegmentList().size() > 1) {
                    getMotionSeekbar().setProgress(getSpeedAdjustSegmentList().get(0).getSpeedIndex());
                } else {
                    getMotionSeekbar().setProgress(4); // Default speed position
                }
                // Width and height are the seekbar's laid-out size before rotation, so they are 0
                // if it has not been laid out yet. Example: width 400 and height 40 give dx = 200
                // - 20 = 180, and the translation is 40 - 180 = -140 pixels.
                int width = getMotionSeekbar().getWidth();
                int height = getMotionSeekbar().getHeight();
                int dx = (int) (width / 2 - height / 2);

                getMotionSeekbar().setRotation(90);        // Displays seekbar aligned vertically
                getMotionSeekbar().setTranslationX(40 + -dx);

            }
            for (PlayerControllerListener listener : mainView.getListeners()) {
                listener.onMotionShown();
            }
            handler.removeMessages(PlayerControllerEffectsView.MSG_HIDE);
            getPlayerControllerMainView().getPlayerNavView().getEditHeading().setVisibility(View.VISIBLE);
            // The tutorial is requested with the speed seekbar pointer each time the motion screen
            // opens.
            getPlayerControllerMainView().getPlayerControllerOverlayTutorialView().showTutorial(PlayerControllerOverlayTutorialView.TutorialNavPointers.ADD_MOTION_SEEKBAR, "SPEEDS");
        }
    };

    /**
     * Applies the chosen speed to the first speed segment when the user releases the seekbar
     * and passes the segment list on to the listeners.
     */
    private SeekBar.OnSeekBarChangeListener motionSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Only logs changes made by the user; the speed is applied when the drag ends.
        @Override
        public void onProgressChanged(SeekBar seekBar, int nextIndex, boolean fromUser) {
            if (fromUser) {
                Log.d("PlayerControllerEffectsView", "Motion progress: " + nextIndex);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seekbar position becomes a speed code only when the drag ends; the code is
            // stored in the first segment only when there are at least two segments, but the
            // listeners receive the list either way.
            int newCode = PlaybackTimeEntry.speedCodeFromIndex(seekBar.getProgress());
            // Set the speed change code in the current speed entry in the segment list
            if (getSpeedAdjustSegmentList() != null && getSpeedAdjustSegmentList().size() > 1) {
                getSpeedAdjustSegmentList().get(0).setSpeedCode(newCode);
            }
            for (PlayerControllerListener listener : mainView.getListeners()) {
                listener.onSpeedSegmentsChanged(getSpeedAdjustSegmentList());
            }
        }
    };

    public PlayerControllerEffectsView(Context playerContext) {
        // Only stores the context; nothing is inflated or bound until attachTo or
        // inflateEffectsView runs.
        super(playerContext);
        this.context = playerContext;
    }

    public void setSoundVolumeSelected(boolean isSelected) {
        // Needs bindViews to have found the volume button; it changes the look only and notifies
        // no listener.
        soundVolumeButton.setSelected(isSelected);
    }

    public boolean isSoundtracksShowing() {
        return soundtracksShowing;
    }

    public void setIsSoundtracksShowing(boolean soundtracksShowing) {
        this.soundtracksShowing = soundtracksShowing;
    }

    /**
     * Retrieve the segment list that specifies where in time MOTION speed adjust is applied.
     */
    public ArrayList<PlaybackTimeEntry> getSpeedAdjustSegmentList() {
        // Returns the live list, not a copy, so changes made by callers affect isSpeedActive,
        // getSpeedSegmentArray and the seekbar sync.
        return speedAdjustSegments;
    }

    /**
     * True when a speed segment with other than normal speed (code 0) is set.
     */
    public boolean isSpeedActive() {
        // Null entries are skipped and an empty list gives false. Example: speed codes [0, 0] give
        // false, [0, 3] give true.
        for (PlaybackTimeEntry entry : getSpeedAdjustSegmentList()) {
            if (entry != null && entry.getSpeedCode() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the segment list that specifies where in time MOTION speed adjust is applied
     */
    public void setSpeedAdjustSegmentList(ArrayList<PlaybackTimeEntry> list) {
        // A non-null list is kept by reference, so the caller and this view share it afterwards;
        // null is replaced so the getter never returns null through this setter.
        if (list == null) {
            // We may as well initialize it
            speedAdjustSegments = new ArrayList<>();
        } else {
            speedAdjustSegments = list;
        }
    }

    public ImageButton getFiltersButton() {
        return filtersButton;
    }

    public ImageButton getCropButton() {
        return cropButton;
    }

    public ImageButton getSoundtracksButton() {
        return soundtracksButton;
    }

    public ImageButton getMotionButton() {
        return motionButton;
    }

    public SeekBar getMotionSeekbar() {
        return motionSeekbar;
    }

    public void setMotionSeekbar(SeekBar seekbar) {
        motionSeekbar = seekbar;
    }

    public float getMotionDraggingSelectionEndPos() {
        return motionDraggingSelectionEndPos;
    }

    public void setMotionDraggingSelectionEndPos(float newTime) {
        motionDraggingSelectionEndPos = newTime;
    }

    public float getMotionDraggingSelectionStartPos() {
        return motionDraggingSelectionStartPos;
    }

    public void setMotionDraggingSelectionStartPos(float newPos) {
        motionDraggingSelectionStartPos = newPos;
    }

    public boolean isMotionSelectionStarted() {
        return motionSelectionStarted;
    }

    public void setMotionSelectionStarted(boolean isMotionSelectionStarted) {
        motionSelectionStarted = isMotionSelectionStarted;
    }

    public boolean isMotionDraggingMovingSelectionEnd() {
        return motionDraggingMovingSelectionEnd;
    }

    public ViewGroup getAnchor() {
        return anchor;
    }

    public void setAnchor(ViewGroup anchor) {
        this.anchor = anchor;
    }

    public void setMotionDraggingMovingSelectionEnd(boolean isMotionDraggingMovingSelectionEnd) {
        motionDraggingMovingSelectionEnd = isMotionDraggingMovingSelectionEnd;
    }

    public boolean isMotionDraggingMovingSelectionStart() {
        return motionDraggingMovingSelectionStart;
    }

    public void setMotionDraggingMovingSelectionStart(boolean isMotionDraggingMovingSelectionStart) {
        motionDraggingMovingSelectionStart = isMotionDraggingMovingSelectionStart;
    }

    public long getMotionDraggingStartPos() {
        return motionDraggingStartPos;
    }

    public void setMotionDraggingStartPos(long pos) {
        motionDraggingStartPos = pos;
    }

    public boolean isMotionDragging() {
        return motionDragging;
    }

    public void setMotionDragging(boolean motionDragging) {
        this.motionDragging = motionDragging;
    }

    public boolean isMotionScrubbing() {
        return motionScrubbing;
    }

    public void setMotionScrubbing(boolean motionScrubbing) {
        this.motionScrubbing = motionScrubbing;
    }

    public boolean isMotionShowing() {
        return motionShowing;
    }

    public void setIsMotionShowing(boolean motionShowing) {
        this.motionShowing = motionShowing;
    }

    public PlayerControllerView getPlayerControllerMainView() {
        return mainView;
    }

    public void setPlayerControllerMainView(PlayerControllerView mainView) {
        this.mainView = mainView;
    }

    public HorizontalScrollView getFiltersScrollview() {
        return filtersScrollview;
    }

    public void setFiltersScrollview(HorizontalScrollView filtersScrollview) {
        this.filtersScrollview = filtersScrollview;
    }

    public PlayerControllerView.PlayerControl getPlayer() {
        return player;
    }

    public void setPlayer(PlayerControllerView.PlayerControl player) {
        this.player = player;
    }

    /**
     * Message that hides the controller
     */
    private static final int MSG_HIDE = 1;

    /**
     * Message that repeats itself while the player is playing
     */
    private static final int MSG_CHECK_SEEK_POSITION = 2;

    /**
     * Only records the flag; it neither adds nor removes the view.
     */
    public void setControllerShowing(boolean show) {
        controllerShowing = show;
    }

    /**
     * Returns the array itself, whose order defines the filter indices used by the thumbnails.
     */
    public GPUFilters.FilterType[] getGPUFilterList() {
        return filterTypes;
    }


    public boolean isFiltersShowing() {
        return filtersShowing;
    }

    /**
     * Only the flag; it decides whether showWithTimeout forces the timeout to 0 and hides the
     * volume button.
     */
    public void setIsFiltersShowing(boolean isFiltersShowing) {
        filtersShowing = isFiltersShowing;
    }

    /**
     * When the view is created from XML effectsView is still null here, so nothing is bound;
     * binding then happens through attachTo.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (effectsView != null) {
            bindViews(effectsView);
        }
    }

    /**
     * Sends an analytics screen view on each call, stores the anchor and owning view, and replaces
     * any earlier content with a freshly inflated footer. The view is not added to the anchor
     * here; showWithTimeout does that.
     */
    public void attachTo(ViewGroup anchor, PlayerControllerView playerControllerView) {
        GoogleAnalyticsUtils.sendScreenView(context, "Media/Editor/Preview/Effects");
        setAnchor(anchor);
        setPlayerControllerMainView(playerControllerView);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        // Removing the old children first keeps repeated calls from stacking footers on top of
        // each other.
        removeAllViews();
        View v = inflateEffectsView();
        addView(v, frameParams);
    }

    public View inflateEffectsView() {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller supplies the layout params when adding it, as
        // attachTo does with MATCH_PARENT in both directions.
        effectsView = inflate.inflate(R.layout.fly_player_controller_effects, null);

        bindViews(effectsView);
        return effectsView;
    }

    /**
     * Binds the buttons resource IDs to variable references
     */
    public void bindViews(View root) {
        // Each button may be absent from the given root, leaving its field null and without a
        // listener; showWithTimeout and the motion click expect the buttons they touch to have
        // been found.
        filtersButton = (ImageButton) root.findViewById(R.id.filters);
        if (filtersButton != null) {
            filtersButton.requestFocus();
            filtersButton.setOnClickListener(filtersClickListener);
        }
        cropButton = (ImageButton) root.findViewById(R.id.crop);
        if (cropButton != null) {
            cropButton.setOnClickListener(cropClickListener);
        }
        soundtracksButton = (ImageButton) root.findViewById(R.id.soundtracks);
        if (soundtracksButton != null) {
            soundtracksButton.requestFocus();
            soundtracksButton.setOnClickListener(soundtracksClickListener);
        }
        soundVolumeButton = (ImageButton) root.findViewById(R.id.sound_volume);
        if (soundVolumeButton != null) {
            soundVolumeButton.requestFocus();
            soundVolumeButton.setOnClickListener(soundVolumeClickListener);
        }
        motionButton = (ImageButton) root.findViewById(R.id.speed_adjust);

        if (motionButton != null) {
            motionButton.requestFocus();
            motionButton.setOnClickListener(motionClickListener);
        }
        // Rebuilds filterItems on every bind, one item per filterTypes entry.
        initFilterItems();
    }

    /**
     * Builds one SongIdentity per filter from the same drawable, a title and the loop index, so
     * item i always describes filterTypes[i].
     */
    private void initFilterItems() {
        String actualFilterItemTitle;
        SongIdentity filterItem;
        Resources res = getResources();
        filterItems = new SongIdentity[filterTypes.length];
        for (int index = 0; index < filterTypes.length; index++) {

            // Filters that share the first filter's name resource use their own name instead
            if ((index != 0) && (filterTypes[index].getNameResId() == filterTypes[0].getNameResId())) {
                // Example: if the filter at index 2 had the same name resource as NONE at index 0,
                // its title would come from getName() instead of the shared string; index 0 always
                // takes the resource string.
                actualFilterItemTitle = filterTypes[index].getName();
                filterItem = new SongIdentity(R.drawable.wurzel_normal, actualFilterItemTitle, index);
            } else {
                filterItem = new SongIdentity(R.drawable.wurzel_normal, res.getString(filterTypes[index].getNameResId()), index);
            }
            filterItems[index] = filterItem;
        }
    }

    /**
     * Calls showWithTimeout(int timeout) with the default timeout
     */
    public void showWithDefaultTimeout() {
        // Uses sDefaultTimeout, 3000 milliseconds.
        showWithTimeout(sDefaultTimeout);
    }

    /**
     * Shows the effects view at the bottom of the anchor
     *
     * @param timeout The number of milliseconds to show the view for, 0 to keep it shown
     */
    public void showWithTimeout(int timeout) {

        // Button visibility is refreshed on every call, whether or not the view is already
        // attached; the filters button is hidden in VR mode.
        boolean vrMode = getPlayerControllerMainView().getGLSurface().getVRMode();
        if (vrMode) {
            filtersButton.setVisibility(View.INVISIBLE);
        } else {
            filtersButton.setVisibility(View.VISIBLE);
        }

        // While the filters or motion panel is open the timeout is forced to 0, so any pending
        // MSG_HIDE is removed and no new one is scheduled.
        if (filtersShowing || isMotionShowing()) {
            handler.removeMessages(MSG_HIDE);
            timeout = 0;
        }

        // The volume button appears only when a soundtrack is chosen and neither panel is open;
        // its selected state mirrors the overlay's current mix, where FULL selects it and any
        // other mix clears it.
        if ((getPlayerControllerMainView().
                getPlayerControllerSoundtracksOverlayView().getCurrentSoundtrack() != null) &&
                !motionShowing &&
                !filtersShowing) {

            soundVolumeButton.setVisibility(View.VISIBLE);

            if (getPlayerControllerMainView().getPlayerControllerSoundtracksOverlayView().getCurrentVolumeMix() == LibraryCommonUtils.VolumeMix.FULL) {
                soundVolumeButton.setSelected(true);
            } else {
                soundVolumeButton.setSelected(false);
            }

        } else {
            soundVolumeButton.setVisibility(View.INVISIBLE);
        }

        // Already attached: only the image-specific buttons are refreshed. For images, crop is
        // shown outside VR mode when the projection has a "type" other than "planar", and
        // soundtracks and motion are hidden; a missing "type" leaves crop as it was, and videos
        // leave all three unchanged.
        if (controllerShowing) {
            if (getPlayerControllerMainView().isImage()) {
                Hashtable panoInfo = getPlayerControllerMainView().getGLSurface().getPanoInternals().getProjectionParams();
                if (panoInfo.containsKey("type") && !panoInfo.get("type").equals("planar")) {
                    if (vrMode) {
                        cropButton.setVisibility(View.INVISIBLE);
                    } else {
                        cropButton.setVisibility(View.VISIBLE);
                    }
                }
                soundtracksButton.setVisibility(View.INVISIBLE);
                motionButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (getAnchor() != null) {
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM);

                // An Android view can have only one parent, so it is detached from any current
                // parent before being added to the anchor, pinned to the bottom with full width
                // and wrapped height.
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(this);
                }
                getAnchor().addView(this, frameParams);

                if (getPlayerControllerMainView().isImage()) {
                    Hashtable panoInfo = getPlayerControllerMainView().getGLSurface().getPanoInternals().getProjectionParams();

                    if (panoInfo.containsKey("type") && !panoInfo.get("type").equals("planar")) {
                        if (vrMode) {
                            cropButton.setVisibility(View.INVISIBLE);
                        } else {
                            cropButton.setVisibility(View.VISIBLE);
                        }
                    }
                    soundtracksButton.setVisibility(View.INVISIBLE);
                    motionButton.setVisibility(View.INVISIBLE);
                }
                // Set only once the view really was added; with a null anchor the flag stays false
                // and the next call tries again.
                controllerShowing = true;
            }
        }

        // Restarts the repeating position check; removing the pending one first keeps repeated
        // calls from running parallel chains.
        handler.removeMessages(PlayerControllerEffectsView.MSG_CHECK_SEEK_POSITION);
        handler.sendEmptyMessage(PlayerControllerEffectsView.MSG_CHECK_SEEK_POSITION);

        // A non-zero timeout replaces any earlier MSG_HIDE, so the latest call decides when the
        // hide runs. Example: two calls with 3000, one second apart, schedule the hide for four
        // seconds after the first call.
        Message msg = handler.obtainMessage(MSG_HIDE);
        if (timeout != 0) {
            handler.removeMessages(MSG_HIDE);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isControllerShowing() {
        return controllerShowing;
    }

    /**
     * Default time in milliseconds the view stays shown
     */
    private static final int sDefaultTimeout = 3000;

    /**
     * Does nothing without an anchor, and leaves the view in place while the tutorial overlay is
     * showing. Otherwise the view is removed, the position check stopped, and controllerShowing
     * cleared even when removal throws IllegalArgumentException.
     */
    public void hideController() {
        if (getAnchor() != null) {
            if (mainView.getPlayerControllerOverlayTutorialView().isShowing()) {
                return;
            }
            try {
                getAnchor().removeView(this);
                handler.removeMessages(MSG_CHECK_SEEK_POSITION);
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
            controllerShowing = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch on the view restarts the 3 second auto-hide; returning false leaves the event
        // unconsumed, so later events of the same gesture are not delivered here.
        showWithTimeout(sDefaultTimeout);
        return false;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Accessibility events and node info identify this view by PlayerControllerView's class
        // name rather than its own.
        event.setClassName(PlayerControllerView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(PlayerControllerView.class.getName());
    }

    /**
     * Handler that hides the view and repeats a check while the player is playing
     */
    private static class EffectsHandler extends Handler {
        /**
         * Weak reference, so a queued message does not keep the view alive.
         */
        private final WeakReference<PlayerControllerEffectsView> controllerRef;

        EffectsHandler(PlayerControllerEffectsView view) {
            controllerRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerControllerEffectsView controller = controllerRef.get();
            // Messages are ignored once the view is gone or while no player is set, which also
            // ends the repeating position check.
            if (null == controller || null == controller.getPlayer()) {
                return;
            }

            switch (msg.what) {
                case MSG_HIDE:
                    // The delayed hide is skipped while the main controller is showing and is not
                    // rescheduled, so the footer then stays until the next showWithTimeout or
                    // hideController.
                    if (!controller.getPlayerControllerMainView().isControllerShowing()) {
                        controller.hideController();
                    }
                    break;
                // Re-posts itself every 100 milliseconds while the player is playing and does
                // nothing else; the chain stops at the first check that finds playback stopped.
                case MSG_CHECK_SEEK_POSITION:
                    if (controller.getPlayer().isPlaying()) {
                        msg = obtainMessage(MSG_CHECK_SEEK_POSITION);
                        sendMessageDelayed(msg, 100);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Refuses to start while the tutorial overlay is showing; otherwise it switches the main
     * controller to edit mode, hides it and attaches the still capture overlay.
     */
    private void enterEditMode() {
        final PlayerControllerView mainController = getPlayerControllerMainView();
        if (mainController.getPlayerControllerOverlayTutorialView() != null && mainController.getPlayerControllerOverlayTutorialView().isShowing()) {
            return;
        }
        mainController.setEditMode(true);

        mainView.hide();
        mainView.getPlayerStillCaptureOverlayView().attach();

        // Show the cancel button of the crop overlay shortly afterwards
        Handler handler = new Handler();
        // A new Handler on the calling thread runs this 200 milliseconds later, after the overlay
        // was attached above, to make its cancel image visible.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainController.getPlayerStillCaptureOverlayView().getCancelImageView().setVisibility(View.VISIBLE);
            }
        }, 200);
    }

    /**
     * Opens the filter strip: marks filters as showing, detaches the still capture overlay,
     * force-hides the main controller and leaves only back and apply in the nav bar. The footer
     * layout is replaced by the scroll view layout, so until bindViews runs again the button
     * fields refer to views no longer in this frame; the thumbnails are added by populateFilters.
     */
    public void showFilters(boolean showTutorial) {
        filtersShowing = true;
        mainView.getPlayerStillCaptureOverlayView().detach();

        // Hide the floating action button and the revolver toggle when they are present
        if (mainView.getFloatingActionButton() != null && mainView.getRevolverToggleImageView() != null) {
            // Both are hidden only when both exist; if either is missing neither is touched.
            mainView.getFloatingActionButton().setVisibility(View.INVISIBLE);
            mainView.getRevolverToggleImageView().setVisibility(View.INVISIBLE);
        }
        // Force hide the main controller
        mainView.forceHide();
        getPlayerControllerMainView().getPlayerNavView().getEditHeading().setVisibility(View.INVISIBLE);
        getPlayerControllerMainView().getPlayerNavView().getEditHeading().setText(R.string.filters);
        getPlayerControllerMainView().getPlayerNavView().getSettingsButton().setVisibility(View.INVISIBLE);
        getPlayerControllerMainView().getPlayerNavView().getCardboardButton().setVisibility(View.INVISIBLE);
        getPlayerControllerMainView().getPlayerNavView().getForwardButton().setVisibility(View.INVISIBLE);

        getPlayerControllerMainView().getPlayerNavView().getCancelButton().setVisibility(View.INVISIBLE);
        getPlayerControllerMainView().getPlayerNavView().getBackButton().setVisibility(View.VISIBLE);
        getPlayerControllerMainView().getPlayerNavView().getSaveButton().setVisibility(View.INVISIBLE);
        getPlayerControllerMainView().getPlayerNavView().getApplyButton().setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT

        );
        // After this, effectsView and this frame hold only the filter layout.
        removeAllViews();
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        effectsView = inflate.inflate(R.layout.fly_player_horizontal_scrollview, null);
        addView(effectsView, frameParams);

        // Must run before populateFilters, which adds thumbnails to the layout bound here.
        bindFilterViews(effectsView);
        for (PlayerControllerListener listener : mainView.getListeners()) {
            listener.onFiltersShown();
        }
        getPlayerControllerMainView().getPlayerNavView().getEditHeading().setVisibility(View.VISIBLE);

        // Set the initial filter to the base image
        mainView.getGLSurface().getSourceRenderer().getActiveRenderer().setFilterType(filterTypes[0]);
        // Show the filters tutorial if asked for
        if (showTutorial) {
            // Shown only when showTutorial is true; filtersClickListener always passes true.
            getPlayerControllerMainView().getPlayerControllerOverlayTutorialView().showTutorial(PlayerControllerOverlayTutorialView.TutorialNavPointers.ADD_FILERS, "FILTERS");
        }
    }

    /**
     * Binds the scroll view and the thumbnail layout of the filters view
     *
     * @param view The view to read views from
     */
    private void bindFilterViews(View view) {

        // Both views must be present in the layout, and the thumbnail layout's params are cast to
        // FrameLayout params, so its parent in that layout must be a FrameLayout.
        setFiltersScrollview((HorizontalScrollView) view.findViewById(R.id.filters_scrollview));

        filterThumbnailLayout = (LinearLayout) view.findViewById(R.id.filterThumbnailLayout);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) filterThumbnailLayout.getLayoutParams();
        // Margins are raw pixels, not scaled by density: 22 on the left, top and right, 10 at the
        // bottom.
        layoutParams.setMargins(22, 22, 22, 10);

        filterThumbnailLayout.setLayoutParams(layoutParams);
    }

    /**
     * Populate the filters menu
     *
     * @param sourceRenderer The object holding the filter thumbnails to populate the views with.
     */
    public void populateFilters(ModelRenderer sourceRenderer) {

        // Ensure any previous filters are removed
        filterThumbnailLayout.removeAllViews();

        // Precondition: showFilters has bound filterThumbnailLayout and bindViews has built
        // filterItems. Each filter gets a RelativeLayout holding its thumbnail with its title
        // centred below, added to the strip in filterTypes order.
        Resources res = getResources();
        for (int index = 0; index < filterItems.length; index++) {
            SongIdentity filterItem = filterItems[index];

            // The container goes in the scrollview
            RelativeLayout rl = new RelativeLayout(getContext());
            // Padding is in pixels: 10 left and top, 18 right, 12 bottom.
            rl.setPadding(10, 10, 18, 12);
            // The container wraps its content so the text and the image both fit
            rl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Thumbnails are matched by index; filters past the end of the array, or all of them
            // when it is null, get the fallback image. Example: 12 filters and 5 thumbnails give
            // fallbacks for indexes 5 to 11.
            Bitmap[] thumbnails = sourceRenderer.getFilterThumbnails();
            ImageView imageView = new ImageView(context);
            if (thumbnails != null && thumbnails.length > index) {
                imageView.setImageBitmap(thumbnails[index]);
            } else {
                // The fallback is built from filterItem.getPosition(), used as a drawable resource
                // id.
                imageView = createFallbackImage(filterItem.getPosition());
            }
            // All thumbnails share this id; it is still unique within each container, which is all
            // the BELOW rule for the title needs.
            imageView.setId(R.id.filter_image_view);
            // The tag must be the Integer filter index: the click handler casts it to Integer and
            // setSelectionFrameToFilterImage compares it with a boxed int, so a tag of another
            // type would never match.
            imageView.setTag(filterItem.getLength());
            imageView.setCropToPadding(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setMinimumHeight((int) res.getDimension(R.dimen.filters_image_height));
            imageView.setMaxHeight((int) res.getDimension(R.dimen.filters_image_height));
            imageView.setMinimumWidth((int) res.getDimension(R.dimen.filters_image_width));
            imageView.setMaxWidth((int) res.getDimension(R.dimen.filters_image_width));
            // A tap moves the selection frame to this thumbnail and applies the matching
            // filterTypes entry to the active renderer at once.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Obtain the filter index from the tag field
                    int selectedFilterIndex = (Integer) v.getTag();
                    Log.d("PlayerControllerEffectsView", "Filter pressed: " + selectedFilterIndex);
                    setSelectionFrameToFilterImage(selectedFilterIndex);
                    mainView.getGLSurface().getSourceRenderer().getActiveRenderer().setFilterType(filterTypes[selectedFilterIndex]);
                }
            });
            // Centres the image horizontally within its container.
            RelativeLayout.LayoutParams relativeParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            imageView.setLayoutParams(relativeParams);
            rl.addView(imageView);

            FlySansSemiBoldTextView tv = new FlySansSemiBoldTextView(getContext());
            tv.setText(filterItem.getTitle());
            tv.setTextColor(res.getColor(android.R.color.white));
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
            // avoid scaling it a second time.
            float filtersNameSize = res.getDimension(R.dimen.filters_name_size);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, filtersNameSize);

            RelativeLayout.LayoutParams relativeParamsText =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            relativeParamsText.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // Places the title under the image view in the same container.
            relativeParamsText.addRule(RelativeLayout.BELOW, imageView.getId());

            tv.setLayoutParams(relativeParamsText);
            rl.addView(tv);

            filterThumbnailLayout.addView(rl);
        }
        // Filter 0 (NONE) starts selected, matching the base filter that showFilters applied.
        setSelectionFrameToFilterImage(0);
        // A null mode means no still capture, and images skip this block whatever the mode.
        String stillCaptureMode = mainView.getPlayerStillCaptureOverlayView().getStillCaptureMode();

        /*
            In still capture mode for videos, pause playback and, unless the mode is circular,
            stop touch and device rotation from moving the view.
         */
        if (stillCaptureMode != null && !mainView.isImage()) {
            // Video playback is paused before the filter choice; in every mode other than
            // "STILL_CAPTURE_MODE_CIRCULAR", pano touch is also disabled and the gyro listener
            // unregistered, so the view stops moving.
            if (mainView.getPlayer().isPlaying()) {
                mainView.pause();
            }
            if (!"STILL_CAPTURE_MODE_CIRCULAR".equals(stillCaptureMode)) {
                // Disables touch events
                mainView.getGLSurface().setDisablePanoTouch(true);
                // Disable device rotation events for still capture mode.
                mainView.getGLSurface().getPanoInternals().getSensorManager().unregisterListener(mainView.getGLSurface().getPanoInternals(), mainView.getGLSurface().getPanoInternals().getGyroSensor());
            }

        }
    }

    /**
     * Creates an image view showing the given drawable, used when no thumbnail is available
     *
     * @param resId The drawable resource to show
     */
    private ImageView createFallbackImage(Integer resId) {
        // Builds a plain ImageView; populateFilters then gives it the same id, tag, size limits
        // and click handling as a thumbnail.
        ImageView noImage = new ImageView(getContext());
        noImage.setImageResource(resId);
        return noImage;
    }

    /**
     * Display the selected frame around the thumbnail image representing the filter to be applied
     *
     * @param selectedFilterIndex The currently selected filter
     */
    public void setSelectionFrameToFilterImage(int selectedFilterIndex) {

        // Traverse views
        for (int i = 0; i < filterThumbnailLayout.getChildCount(); i++) {
            // Walks every container in the strip and every ImageView inside it: the one whose tag
            // equals the index gets the border drawable and all others lose their background, so
            // an index with no matching tag clears every frame. Requires filterThumbnailLayout to
            // be bound.
            if (filterThumbnailLayout.getChildAt(i) instanceof RelativeLayout) {
                RelativeLayout l = (RelativeLayout) filterThumbnailLayout.getChildAt(i);
                for (int j = 0; j < l.getChildCount(); j++) {
                    if (l.getChildAt(j) instanceof ImageView) {
                        ImageView imageView = (ImageView) l.getChildAt(j);
                        // Boxed comparison: equals succeeds only for an Integer tag with the same
                        // value.
                        if (imageView.getTag() != null && imageView.getTag().equals(selectedFilterIndex)) {
                            imageView.setBackgroundResource(R.drawable.filter_border);
                        } else {
                            imageView.setBackground(null);
                        }
                    }
                }
            }
        }

    }

    /**
     * Marks soundtracks as showing and asks every listener for soundtracks; the overlay itself is
     * opened by applySoundtrack, not here.
     */
    public void showSoundtracksPanel() {
        soundtracksShowing = true;
        for (PlayerControllerListener listener : mainView.getListeners()) {
            listener.onSoundtracksRequested();
        }
    }

    /**
     * Displays the soundtracks overlay with the categories of the given provider, or
     * notifies the listeners when there are none.
     *
     * @param provider The provider of the soundtrack categories.
     */
    public void applySoundtrack(SongCategoryProvider provider) {
        // Only a null category list counts as missing; an empty list still opens the overlay.
        List<SongCategory> categories = provider.getCategories();

        // Ensure the categories aren't missing
        if (categories == null) {

            // Every listener is told, and the footer is shown again with the default timeout.
            for (PlayerControllerListener listener : mainView.getListeners()) {
                listener.onSoundtracksUnavailable();
            }
            showWithDefaultTimeout();
        } else {
            // Remember what the pause state was before the soundtracks panel was opened
            if (!mainView.getPlayer().isPlaying()) {
                // Playback is paused in both branches; alreadyPaused is set only when playback was
                // already stopped before this call.
                getPlayerControllerMainView().getPlayerControllerSoundtracksOverlayView().setAlreadyPaused(true);
                mainView.pause();
            } else {
                mainView.pause();
            }
            // Order: categories replaced, the reset-playback flag set, then the overlay shown.
            getPlayerControllerMainView().getPlayerControllerSoundtracksOverlayView().replaceSoundtracks(categories);
            getPlayerControllerMainView().getPlayerControllerSoundtracksOverlayView().setResetPlaybackState(true);
            getPlayerControllerMainView().getPlayerControllerSoundtracksOverlayView().showOverlay();
        }
    }

    /**
     * Drops the effects chosen so far before a new still capture: the panels are closed, the
     * motion segments cleared and the base filter applied again.
     */
    public void resetEffects() {
        // Can run before the view is attached: the renderer and the selection frame are touched
        // only when they exist.
        filtersShowing = false;
        motionShowing = false;
        soundtracksShowing = false;
        // Clears the shared list in place, so anyone holding it through getSpeedAdjustSegmentList
        // sees it empty.
        getSpeedAdjustSegmentList().clear();
        if (mainView != null && mainView.getGLSurface() != null && mainView.getGLSurface().getSourceRenderer() != null
                && mainView.getGLSurface().getSourceRenderer().getActiveRenderer() != null) {
            mainView.getGLSurface().getSourceRenderer().getActiveRenderer().setFilterType(filterTypes[0]);
        }
        // The frame is reset only once showFilters has bound the filter strip.
        if (filterThumbnailLayout != null) {
            setSelectionFrameToFilterImage(0);
        }
    }

    /**
     * Stores a new ArrayList built from the given songs, so later changes to the caller's list
     * don't show here; null gives an empty list.
     */
    public void setSoundtrackList(List<Song> selectedSong) {
        if (selectedSong != null) {
            Log.d("PlayerControllerEffectsView", "Updating songlist with " + selectedSong.size() + " entries");
            soundtracks = new ArrayList<>(selectedSong);
        } else {
            soundtracks = new ArrayList<>();
        }
    }

    /**
     * Null until setSoundtrackList or setSoundtracks is called.
     */
    public ArrayList<Song> getSoundtracks() {
        return soundtracks;
    }

    /**
     * Keeps the given list itself, null included, unlike setSoundtrackList.
     */
    public void setSoundtracks(ArrayList<Song> soundtracks) {
        this.soundtracks = soundtracks;
    }

    // Retrieve an array of the segment start times; missing entries become NaN.
    public float[] getSpeedSegmentArray() {
        // One value per segment in list order, with a null entry becoming NaN. Example: entries
        // starting at 5 and 7 with a null between give [5.0, NaN, 7.0].
        float[] segments = new float[getSpeedAdjustSegmentList().size()];
        int index = 0;
        for (PlaybackTimeEntry entry : getSpeedAdjustSegmentList()) {
            segments[index++] = (entry == null) ? Float.NaN : entry.getStartTime();
        }
        return segments;
    }

    /**
     * Copies the input list to our segment list. If the input list is null or empty, create a default
     * segment list with entries at half and three quarters of the player's duration.
     */
    public void setMotionSegments(List<PlaybackTimeEntry> segments) {
        // The list is cleared in place before refilling, so it keeps its identity for other
        // holders.
        getSpeedAdjustSegmentList().clear();
        if (segments == null || segments.size() == 0) {
            // Add default segments
            if (getPlayer() != null) {
                // Without a player and with no input segments, the list stays empty.
                long duration = getPlayer().getDuration();
                // Half and three quarters of the duration, each then divided by 1000 with integer
                // division. Example: duration 10000 gives 5000 and 7500, passed to addEntry as 5
                // and 7, each with 0 as the last argument.
                long firstPlaybackFrameTime = 500 * duration / 1000;
                long secondPlaybackFrameTime = 750 * duration / 1000;

                PlaybackTimeEntry.addEntry(getSpeedAdjustSegmentList(), firstPlaybackFrameTime / 1000, 0);
                PlaybackTimeEntry.addEntry(getSpeedAdjustSegmentList(), secondPlaybackFrameTime / 1000, 0);
            }
        } else {
            for (PlaybackTimeEntry s : segments) {
                // Each input entry is wrapped in a new PlaybackTimeEntry built from it rather than
                // added itself.
                PlaybackTimeEntry newEntry = new PlaybackTimeEntry(s);
                getSpeedAdjustSegmentList().add(newEntry);
            }
        }
        // The seekbar is set when the motion button is clicked (or through setMotionSeekbar), and
        // that click shows the list's speed itself; until then only the list is set. The first
        // entry's speed is used only when there are at least two entries; otherwise position 4.
        if (getMotionSeekbar() == null) {
            return;
        }
        if (getSpeedAdjustSegmentList().size() > 1) {
            getMotionSeekbar().setProgress(getSpeedAdjustSegmentList().get(0).getSpeedIndex());
        } else {
            getMotionSeekbar().setProgress(4); // Default speed position
        }
    }
}
