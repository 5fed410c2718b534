package com.syvolin.library360.controls;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.library360.R;
import com.syvolin.library360.activities.PlaybackActivity;
import com.syvolin.library360.listeners.PlayerControllerListener;
import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.modelRenderers.ModelRenderer;
import com.syvolin.library360.render.GLSurface;
import com.syvolin.library360.playerAnimations.PlayerAnimationListener;
import com.syvolin.library360.playerControllerUtils.FloatingActionButton;
import com.syvolin.library360.playerControllerUtils.FloatingActionMenu;
import com.syvolin.library360.playerControllerUtils.PlayerCircularProgressBar;
import com.syvolin.library360.playerControllerUtils.SubActionButton;
import com.syvolin.library360.playerFilters.GPUFilters;
import com.syvolin.library360.playerMotionControls.PlaybackTimeEntry;
import com.syvolin.library360.playerOverlayViews.PlayerControllerOverlayTutorialView;
import com.syvolin.library360.playerOverlayViews.PlayerOverlayController;
import com.syvolin.library360.playerOverlayViews.SettingsOverlayView;
import com.syvolin.library360.playerOverlayViews.SoundtrackOverlayView;
import com.syvolin.library360.utils.AppFlags;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Implements PlayerAnimationListener so the floating menu, which gets this view through
 * setAnimationListener in initRevolver, can call showCancelNav and refreshNavButtons.
 */
public class PlayerControllerView extends FrameLayout implements PlayerAnimationListener {

    private static final String TAG = PlayerControllerView.class.getSimpleName();
    // shared
    private static int seekBarTopMargin;
    private static int seekBarThickness = 0;
    private static int motionSeekBarSectionThickness = 0;
    private static int seekBarCornerRadius = 0;
    private static int seekBarScrubberSize = 0;
    private StringBuilder formatBuilder;
    private Formatter formatter;
    /**
     * An odd size means the last segment is still open: ProgressDrawable draws it up to the
     * current progress, and onProgressChanged can pull its start back.
     */
    private List<Float> heartSegments;//ArrayList of Float objects to store start and end times in seconds of segment (start t1, end t1, start t2, end t2 etc),
    private GLSurface glSurface;
    /**
     * Seek bar progress on the 0..1000 scale, kept so a paused or finished seek can be pushed to
     * the full-screen seek bar.
     */
    private int savedProgress = 0;
    private float heartEditBaseSeconds = 0; // stores duration of hearts edits before the current session of edit was started. This does not change during an active session
    /**
     * Written by ProgressDrawable.draw as the base plus the open segment's length, and set to 240
     * by the toggle methods when a closed segment overshoots the limit.
     */
    private float heartEditDurationSeconds = 0; // stores elapsed duration of edits in seconds during the active session. This is a pure calculated value and is cleared at the start of fresh edit session
    /**
     * Set by pause, play and the media keys. animateProgress reads it to take the position from
     * the full-screen seek bar instead of the player while paused.
     */
    private boolean paused = false;
    /**
     * Set from outside through setPlaybackCompleteState. onStopTrackingTouch turns it into the
     * paused state and then clears it.
     */
    private boolean playbackComplete = false;
    private boolean heartEditing = false;
    /**
     * True while a clip-capture segment is open. ProgressDrawable checks it to grow the open
     * segment, and cancelHeartEditing checks it to close that segment.
     */
    private boolean clipCapturing = false;
    private boolean stillCaptureEnabled = false;
    /**
     * Watch-me counterpart of clipCapturing, flipped by WatchMeClickListener after its toggle
     * call.
     */
    private boolean watchMeActive = false;
    private boolean editMode = false;
    private boolean revolverInitialized = false;
    /**
     * Set by ProgressDrawable once the total passes 240 seconds. From then on segment toggles and
     * the revolver click listeners do nothing until resetState clears it.
     */
    private boolean heartEditLimitReached = false;
    private boolean imageMode = false;
    private ArrayList<PlayerControllerListener> listeners;
    private ProgressDialog progressDialog = null;
    private View inflatedView;
    private ViewGroup anchorView;
    /**
     * Kept so animateProgress can cancel a running tween before it starts the next one, so two
     * animators never drive the same seek bar property at once.
     */
    private ObjectAnimator progressAnimator = null;
    private ObjectAnimator secondaryProgressAnimator = null;
    private FloatingActionMenu floatingActionMenu;
    private FloatingActionButton floatingActionButton;
    private ImageView revolverToggleImageView;
    private PlayerCircularProgressBar revolverProgressBar;
    //========== sub action buttons
    private SubActionButton clipCaptureButton;
    private SubActionButton watchMeButton;
    private SubActionButton stillCaptureButton;
    //==========
    private PlayerControl player;
    /**
     * Tracks whether this view is attached to the anchor. The show methods skip attaching again
     * while it is true, and hide and forceHide clear it.
     */
    private boolean controllerShowing;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. refreshTimeDisplay and the
     * handler skip updates meanwhile, so the thumb is not pulled back under the finger.
     */
    private boolean seeking;
    private boolean planarMode = false;
    private SeekBar seekBar;
    private PlayerControllerEffectsView playerControllerEffectsView;
    private PlayerOverlayController stillCaptureOverlayView;
    private PlayerControllerNavView playerNavView;
    private PlayerControllerOverlayTutorialView overlayTutorialView;
    private PlayerSeekBar playerFullScreenView;
    private SoundtrackOverlayView soundtracksOverlayView;
    private SettingsOverlayView settingsOverlayView;
    //==========
    private LinearLayout playerControllerLayout;
    private TextView currentTimeText;
    private TextView endTimeText;
    private TextView clipCaptureLimitText;
    private RelativeLayout thumbnailSelectLayout;
    private ImageView pauseButton;
    private ImageView scissorsButton;
    // ======
    private Handler progressHandler = new ControllerHandler(this);
    //=================================================================================
    private Context context;
    /**
     * Leaves edit mode and shows the controller again for three seconds.
     */
    private OnClickListener exitEditClickListener = new OnClickListener() {
        public void onClick(View v) {
            exitEditMode();
            showController(3000);
        }
    };
    /**
     * Each click also restarts the 3000 ms auto-hide timer through showController.
     */
    private OnClickListener playPauseClickListener = new OnClickListener() {
        public void onClick(View v) {
            togglePlayPause();
            showController(3000);
        }
    };
    /**
     * Turns the revolver into the clip-capture toggle, then keeps the controller up for three
     * seconds.
     */
    private OnClickListener clipCaptureClickListener = new OnClickListener() {
        public void onClick(View v) {
            startClipCaptureEditing();
            showController(3000);
        }
    };
    /**
     * Turns the revolver into the watch-me toggle, then keeps the controller up for three seconds.
     */
    private OnClickListener watchMeClickListener = new OnClickListener() {
        public void onClick(View v) {
            startWatchMeEditing();
            showController(3000);
        }
    };
    /**
     * No showController call here, because startStillCaptureEditing hides the controller itself.
     */
    private OnClickListener stillCaptureClickListener = new OnClickListener() {
        public void onClick(View v) {
            startStillCaptureEditing();
        }
    };
    /**
     * Stops the player outright rather than pausing it.
     */
    private OnClickListener skipClickListener = new OnClickListener() {
        public void onClick(View v) {
            stopPlayer();
            showController(3000);
        }
    };
    /**
     * Only forwards the tap to the listeners through onSelectThumbnail.
     */
    private OnClickListener thumbSelectClickListener = new OnClickListener() {
        public void onClick(View v) {
            notifyListenersSelectThumb();
        }
    };
    /**
     * Turns drags on the 0..1000 seek bar into player seeks, heart segment adjustments and motion
     * speed-segment edits. Each callback does nothing while the tutorial overlay is showing.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Last seek target in milliseconds, kept across the callbacks of one drag so a motion drag
        // can measure how far it has moved.
        long newPosition;

        public void onStartTrackingTouch(SeekBar bar) {
            if (getPlayerControllerOverlayTutorialView() == null || !getPlayerControllerOverlayTutorialView().isShowing()) {
                // A one-hour timeout keeps the controller up for the whole drag.
                // onStopTrackingTouch sets it back to 3000 ms.
                showController(3600000);
                seeking = true;


                // The active renderer gets the same seeking flag. Both renderer levels are checked
                // for null before use.
                if (getGLSurface().getSourceRenderer() != null) {
                    if (getGLSurface().getSourceRenderer().getActiveRenderer() != null) {
                        getGLSurface().getSourceRenderer().getActiveRenderer().setSeeking(seeking);
                    }
                }
                // Remove all pending progress updates.
                progressHandler.removeMessages(2);
            }
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (getPlayer() != null) {
                if (getPlayerControllerOverlayTutorialView() == null || !getPlayerControllerOverlayTutorialView().isShowing()) {
                    // Only user drags seek. Programmatic changes from animateProgress and
                    // setProgress also arrive here and must not feed back into the player.
                    if (fromuser) {
                        long duration = getPlayer().getDuration();
                        // Progress is per-mille of the duration: with a duration of 120000 ms and
                        // progress 250, newPosition is 30000 ms. The long arithmetic keeps
                        // duration * progress from overflowing an int.
                        newPosition = (duration * progress) / 1000L;
                        // The full-screen seek bar is kept on the same position so it agrees with
                        // this one.
                        playerFullScreenView.setMediaPlayerCurrentPosition((int) newPosition);
                        getPlayer().seekTo((int) newPosition);

                        if (getCurrentTime() != null) {
                            getCurrentTime().setText(formatTime((int) newPosition));
                        }

                        // With an open segment (odd size), dragging back before the open start
                        // moves that start to the new time. For example, start 12.0 s dragged to
                        // 9.5 s replaces 12.0 with 9.5, and dragging forward leaves the start
                        // alone.
                        if (getIsHeartEditing()) {
                            if (heartSegments.size() % 2 == 1) {
                                // The seek bar progress already holds the dragged value, so this
                                // reads the new time in seconds.
                                float newValue = getCurrentTimeInSeconds();
                                int end = heartSegments.size() - 1;
                                float lastSavedValue = heartSegments.get(end);
                                if (newValue < lastSavedValue) {
                                    heartSegments.remove(end);
                                    heartSegments.add(newValue);
                                }
                            }
                        }

                        if (getPlayerControllerEffectsView() != null) {
                            PlayerControllerEffectsView p = getPlayerControllerEffectsView();
                            // scrubTime is the seek target in seconds; 30000 ms gives 30.0.
                            float scrubTime = newPosition * 0.001f;

                            // If a motion gesture is already running, this change continues it.
                            // Otherwise the else branch decides which gesture the touch starts.
                            if (p.isMotionDragging() || p.isMotionDraggingMovingSelectionStart()
                                    || p.isMotionDraggingMovingSelectionEnd()
                                    || p.isMotionSelectionStarted() || p.isMotionScrubbing()) {


                                if (p.isMotionDragging()) {//user is dragging the selection
                                    if (p.getSpeedAdjustSegmentList() != null && p.getSpeedAdjustSegmentList().size() > 1) {
                                        float curSelStart = p.getMotionDraggingSelectionStartPos();
                                        float curSelEnd = p.getMotionDraggingSelectionEndPos();
                                        // Both edges move by the distance the playhead has
                                        // travelled since the drag began. With the drag started at
                                        // 40000 ms, a 10 s to 20 s selection and the playhead now
                                        // at 43000 ms, the result is 13 s to 23 s.
                                        float newSelStart = curSelStart + (float) (newPosition - p.getMotionDraggingStartPos()) / 1000f;
                                        float newSelEnd = curSelEnd + (float) (newPosition - p.getMotionDraggingStartPos()) / 1000f;

                                        // keep the dragged selection inside the video
                                        float shift = 0f;
                                        // A negative start is shifted right by its overflow, and
                                        // an end at or past the duration is shifted left by its
                                        // overflow. For example, -2 s to 8 s becomes 0 s to 10 s.
                                        // Shifts are measured from the selection saved when the
                                        // drag began, so they do not add up across callbacks.
                                        if (newSelStart < 0) {
                                            shift = -newSelStart;
                                        }
                                        if (newSelEnd >= duration / 1000f) {
                                            shift -= newSelEnd - ((float) duration / 1000f);
                                        }
                                        newSelStart = newSelStart + shift;
                                        newSelEnd = newSelEnd + shift;

                                        // Index 0 holds the selection start and index 1 its end;
                                        // only these two entries move.
                                        p.getSpeedAdjustSegmentList().get(0).setStartTime(newSelStart);
                                        p.getSpeedAdjustSegmentList().get(1).setStartTime(newSelEnd);
                                    }
                                } else if (p.isMotionDraggingMovingSelectionStart()) {
                                    // The start handle follows the scrub only while it stays more
                                    // than one second before the end. With the end at 20 s, a
                                    // scrub to 19.5 s is ignored.
                                    if (p.getSpeedAdjustSegmentList() != null && p.getSpeedAdjustSegmentList().size() > 1
                                            && scrubTime < p.getSpeedAdjustSegmentList().get(1).getStartTime() - 1f) {
                                        p.getSpeedAdjustSegmentList().get(0).setStartTime(scrubTime);
                                    }
                                } else if (p.isMotionDraggingMovingSelectionEnd()) {
                                    // The end handle likewise follows the scrub only while it
                                    // stays more than one second after the start.
                                    if (p.getSpeedAdjustSegmentList() != null && p.getSpeedAdjustSegmentList().size() > 1
                                            && scrubTime > p.getSpeedAdjustSegmentList().get(0).getStartTime() + 1f) {
                                        p.getSpeedAdjustSegmentList().get(1).setStartTime(scrubTime);
                                    }
                                }
                            } else {//enter selection
                                // With an existing selection, the touch position chooses the
                                // gesture: near the start handle, near the end handle, inside the
                                // selection to drag it, or anywhere else to scrub.
                                if (p.getSpeedAdjustSegmentList() != null && p.getSpeedAdjustSegmentList().size() > 1) {
                                    p.setMotionDraggingSelectionStartPos(p.getSpeedAdjustSegmentList().get(0).getStartTime());
                                    p.setMotionDraggingSelectionEndPos(p.getSpeedAdjustSegmentList().get(1).getStartTime());

                                    float currentSelectionDuration = p.getMotionDraggingSelectionEndPos() - p.getMotionDraggingSelectionStartPos();
                                    // The inner grab zone is a quarter of the selection length and
                                    // the outer one a tenth of the video. For a 10 s to 20 s
                                    // selection in a 200 s video, left is 2.5 s and right is 20 s,
                                    // so a scrub from -10 s to 12.5 s grabs the start handle.
                                    float left = currentSelectionDuration / 4f;
                                    float right = ((float) duration / 1000f) / 10.0f;

                                    if (!p.isMotionDraggingMovingSelectionStart() && scrubTime >= p.getMotionDraggingSelectionStartPos() - right
                                            && scrubTime <= p.getMotionDraggingSelectionStartPos() + left) {
                                        p.setMotionDraggingMovingSelectionStart(true);
                                    } else if (!p.isMotionDraggingMovingSelectionEnd() && scrubTime >= p.getMotionDraggingSelectionEndPos() - left
                                            && scrubTime <= p.getMotionDraggingSelectionEndPos() + right) {
                                        p.setMotionDraggingMovingSelectionEnd(true);
                                    } else {
                                        // A touch strictly inside the selection starts a drag, and
                                        // the current position in milliseconds becomes the
                                        // reference for later shifts.
                                        if (scrubTime > p.getMotionDraggingSelectionStartPos() && scrubTime < p.getMotionDraggingSelectionEndPos()) {
                                            p.setMotionDragging(true);
                                            p.setMotionDraggingStartPos(newPosition);
                                        } else {
                                            p.setMotionScrubbing(true);
                                        }
                                    }
                                } else {//create initial selection
                                    // With fewer than two entries a new selection begins at the
                                    // scrub time. The end handle is marked as moving, so the rest
                                    // of the drag stretches the selection out.
                                    p.setMotionDraggingMovingSelectionEnd(true);
                                    p.getSpeedAdjustSegmentList().clear();
                                    int currentSpeedCode = 0;
                                    if (p.getMotionSeekbar() != null) {
                                        // The start entry takes the speed currently selected on
                                        // the motion seek bar, or code 0 when that seek bar is
                                        // absent.
                                        currentSpeedCode = PlaybackTimeEntry.speedCodeFromIndex(p.getMotionSeekbar().getProgress());
                                    }
                                    //add a start segment
                                    PlaybackTimeEntry.addEntry(p.getSpeedAdjustSegmentList(), scrubTime, currentSpeedCode);
                                    //add the second segment with level 0 automatically
                                    PlaybackTimeEntry.addEntry(p.getSpeedAdjustSegmentList(), scrubTime, 0);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Ends a drag: clears the seeking state, resumes refreshes and the three-second timeout,
        // settles the motion gesture and reports the final position to listeners.
        public void onStopTrackingTouch(SeekBar bar) {
            if (getPlayerControllerOverlayTutorialView() == null || !getPlayerControllerOverlayTutorialView().isShowing()) {
                seeking = false;
                if (getGLSurface().getSourceRenderer() != null) {
                    if (getGLSurface().getSourceRenderer().getActiveRenderer() != null) {
                        getGLSurface().getSourceRenderer().getActiveRenderer().setSeeking(seeking);
                    }
                }

                // A drag made after playback finished leaves the player paused, and the completion
                // flag is used up.
                if (playbackComplete) {
                    setPausedState(true);
                    playbackComplete = false;
                }

                // The display is refreshed before message 2 is sent again, so the labels show the
                // seek result right away.
                refreshTimeDisplay();
                updatePlayPauseIcon();
                showController(3000);
                progressHandler.sendEmptyMessage(2);

                // Every motion gesture flag is cleared so the next touch is classified from
                // scratch in onProgressChanged.
                if (getPlayerControllerEffectsView().isMotionScrubbing()) {
                    getPlayerControllerEffectsView().setMotionScrubbing(false);
                }
                if (getPlayerControllerEffectsView().isMotionDragging()) {
                    getPlayerControllerEffectsView().setMotionDragging(false);
                    getPlayerControllerEffectsView().setMotionDraggingStartPos(0);
                }
                if (getPlayerControllerEffectsView().isMotionDraggingMovingSelectionStart()) {
                    getPlayerControllerEffectsView().setMotionDraggingMovingSelectionStart(false);
                }
                if (getPlayerControllerEffectsView().isMotionDraggingMovingSelectionEnd()) {
                    getPlayerControllerEffectsView().setMotionDraggingMovingSelectionEnd(false);
                }
                if (getPlayerControllerEffectsView().isMotionSelectionStarted()) {
                    getPlayerControllerEffectsView().setMotionSelectionStarted(false);
                }
                // clear segments for incomplete edits
                if (getPlayerControllerEffectsView().getSpeedAdjustSegmentList() != null && getPlayerControllerEffectsView().getSpeedAdjustSegmentList().
                        size() > 1) {
                    // A selection whose start is not before its end is discarded. A tap with no
                    // drag creates one of these, because both entries get the same scrubTime.
                    if (getPlayerControllerEffectsView().getSpeedAdjustSegmentList().get(0).getStartTime() >= getPlayerControllerEffectsView().getSpeedAdjustSegmentList().
                            get(1).getStartTime()) {
                        getPlayerControllerEffectsView().getSpeedAdjustSegmentList().clear();
                    }
                }

                // Listeners get the new speed segments only while the motion panel is showing.
                if (getPlayerControllerEffectsView().isMotionShowing()) {
                    //update the listeners with the playback adjust segments
                    for (PlayerControllerListener listener : getListeners()) {
                        listener.onSpeedSegmentsChanged(getPlayerControllerEffectsView().getSpeedAdjustSegmentList());
                    }
                }

                // The final progress is saved and pushed to the full-screen seek bar so both bars
                // agree after the seek.
                savedProgress = bar.getProgress();
                if (getPlayerFullScreenView() != null) {
                    getPlayerFullScreenView().setProgressValue(savedProgress);
                }
                for (PlayerControllerListener listener : getListeners()) {
                    listener.onSeekCompleted(player.getCurrentPosition());
                }
            }
        }
    };
    /**
     * Enters editor mode: shows cancel instead of back, moves the seek bar and end time to make
     * room for the revolver button, opens the floating menu and reconnects its sub-buttons.
     */
    private OnClickListener scissorsClickListener = new OnClickListener() {
        // One Toast is created lazily and reused, so repeated taps show the same toast again
        // instead of stacking new ones.
        private Toast toast = null;

        public void onClick(View v) {

            // On Android 6.0 (API 23) and later, editing needs READ_EXTERNAL_STORAGE granted at
            // run time. Without it only the toast appears and nothing else changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (toast == null) {
                    toast = Toast.makeText(context, R.string.edit_storage_permission_denied, Toast.LENGTH_SHORT);
                }
                toast.show();
                return;
            }

            getPlayerNavView().getBackButton().setVisibility(INVISIBLE);
            getPlayerNavView().getCancelButton().setVisibility(VISIBLE);

            scissorsButton.setVisibility(GONE);

            // The seek bar and end time are hidden while their end margins switch to the editor
            // dimensions, then shown again.
            seekBar.setVisibility(INVISIBLE);
            getEndTime().setVisibility(INVISIBLE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seekBar.getLayoutParams();
            layoutParams.setMarginEnd((int) getResources().getDimension(R.dimen.seekbar_margin_end));
            seekBar.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) getEndTime().getLayoutParams();
            layoutParams1.setMarginEnd((int) getResources().getDimension(R.dimen.video_end_time_margin));
            getEndTime().setLayoutParams(layoutParams1);

            seekBar.setVisibility(VISIBLE);
            getEndTime().setVisibility(VISIBLE);
            revolverProgressBar.setProgressBackgroundColor(getResources().getColor(R.color.fly_color_grey));
            revolverProgressBar.setVisibility(VISIBLE);
            getFloatingActionButton().setBackground(getResources().getDrawable(R.drawable.fly_floating_action_button_selector));
            getFloatingActionButton().setVisibility(VISIBLE);
            revolverToggleImageView.setVisibility(VISIBLE);
            // Opens the menu only if it is closed, because toggle flips whatever state the menu is
            // in.
            if (!getFloatingActionMenu().isOpen()) {
                getFloatingActionMenu().toggle(true);
            }

            // The sub-button listeners are set again here because resetAfterCancel sets them to
            // null.
            clipCaptureButton.setOnClickListener(clipCaptureClickListener);
            stillCaptureButton.setOnClickListener(stillCaptureClickListener);
            if (watchMeButton != null) {
                watchMeButton.setOnClickListener(watchMeClickListener);
            }

            showEditorMode();
        }
    };

    //=================================================================================
    public PlayerControllerView(Context context) {
        super(context);
        this.context = context;

        seekBarTopMargin = (int) this.context.getResources().getDimension(R.dimen.seekbar_top);
        seekBarThickness = (int) this.context.getResources().getDimension(R.dimen.seekbar_thickness);
        seekBarCornerRadius = (int) this.context.getResources().getDimension(R.dimen.seekbar_corner_radius);
        motionSeekBarSectionThickness = (int) this.context.getResources().getDimension(R.dimen.motion_seekbar_sectionbar_thickness);
        seekBarScrubberSize = (int) this.context.getResources().getDimension(R.dimen.seekbar_scrubber_size);
        setListeners(new ArrayList<PlayerControllerListener>());
        heartSegments = new ArrayList<>();
    }
//=================================================================================

    public boolean isImage() {
        return imageMode;
    }

    public void setIsImage(boolean imageMode) {
        this.imageMode = imageMode;
    }

    public SoundtrackOverlayView getPlayerControllerSoundtracksOverlayView() {
        return soundtracksOverlayView;
    }

    public void setPlayerControllerSoundtracksOverlayView(SoundtrackOverlayView playerControllerEffectsOverlay) {
        this.soundtracksOverlayView = playerControllerEffectsOverlay;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public ViewGroup getAnchor() {
        return anchorView;
    }

    public void setAnchor(ViewGroup view) {
        this.anchorView = view;
    }

    public LinearLayout getPlayerControllerLayout() {
        return playerControllerLayout;
    }

    public void setPlayerControllerLayout(LinearLayout playerControllerLayout) {
        this.playerControllerLayout = playerControllerLayout;
    }

    public PlayerControllerOverlayTutorialView getPlayerControllerOverlayTutorialView() {
        return overlayTutorialView;
    }

    public void setPlayerControllerOverlayTutorialView(PlayerControllerOverlayTutorialView playerControllerOverlayTutorialView) {
        this.overlayTutorialView = playerControllerOverlayTutorialView;
    }

    public SettingsOverlayView getPlayerSettingsOverlayView() {
        return settingsOverlayView;
    }

    public void setPlayerSettingsOverlayView(SettingsOverlayView playerControllerSettingsOverlay) {
        this.settingsOverlayView = playerControllerSettingsOverlay;
    }

    public boolean isRevolverInitialized() {
        return revolverInitialized;
    }

    public void setRevolverInitialized(boolean revolverInitialized) {
        this.revolverInitialized = revolverInitialized;
    }

    public TextView getCurrentTime() {
        return currentTimeText;
    }

    public void setCurrentTime(TextView currentTime) {
        this.currentTimeText = currentTime;
    }

    public TextView getEndTime() {
        return endTimeText;
    }

    public void setEndTime(TextView endTime) {
        this.endTimeText = endTime;
    }

    public RelativeLayout getThumbnailSelectImageViewRelativeLayout() {
        return thumbnailSelectLayout;
    }

    public void setThumbnailSelectImageViewRelativeLayout(RelativeLayout thumbnailSelectImageViewLayout) {
        this.thumbnailSelectLayout = thumbnailSelectImageViewLayout;
    }

    public PlayerControllerEffectsView getPlayerControllerEffectsView() {
        return playerControllerEffectsView;
    }

    public void setPlayerControllerEffectsView(PlayerControllerEffectsView playerControllerEffectsOverlay) {
        this.playerControllerEffectsView = playerControllerEffectsOverlay;
    }

    public FloatingActionButton getFloatingActionButton() {
        return floatingActionButton;
    }

    public void setFloatingActionButton(FloatingActionButton actionButton) {
        this.floatingActionButton = actionButton;
    }

    public GLSurface getGLSurface() {
        return glSurface;
    }

    public void setGLSurface(GLSurface glSurface) {
        this.glSurface = glSurface;
    }

    public boolean isStillCaptureEnabled() {
        return stillCaptureEnabled;
    }

    public void setStillCaptureEnabled(boolean stillCaptureEnabled) {
        this.stillCaptureEnabled = stillCaptureEnabled;
    }

    public ImageView getRevolverToggleImageView() {
        return revolverToggleImageView;
    }

    public void setRevolverToggleImageView(ImageView revolverToggleImageView) {
        this.revolverToggleImageView = revolverToggleImageView;
    }

    public PlayerOverlayController getPlayerStillCaptureOverlayView() {
        return stillCaptureOverlayView;
    }

    public void setPlayerStillCaptureOverlayView(PlayerOverlayController playerControllerStillCaptureOverlay) {
        this.stillCaptureOverlayView = playerControllerStillCaptureOverlay;
    }

    public void setPlaybackCompleteState(boolean enabled) {
        playbackComplete = enabled;
    }

    public boolean getPausedState() {
        return paused;
    }

    public void setPausedState(boolean enabled) {
        paused = enabled;
    }

    public PlayerSeekBar getPlayerFullScreenView() {
        return playerFullScreenView;
    }

    public void setPlayerFullScreenView(PlayerSeekBar playerSeekBar) {
        this.playerFullScreenView = playerSeekBar;
    }

    public PlayerCircularProgressBar getRevolverProgressBar() {
        return revolverProgressBar;
    }

    public void setRevolverProgressBar(PlayerCircularProgressBar circularProgressBar) {
        this.revolverProgressBar = circularProgressBar;
    }

    public ArrayList<PlayerControllerListener> getListeners() {
        return listeners;
    }

    public void setListeners(ArrayList<PlayerControllerListener> listeners) {
        this.listeners = listeners;
    }

    public PlayerControllerNavView getPlayerNavView() {
        return playerNavView;
    }

    public void setPlayerNavView(PlayerControllerNavView playerControllerNavView) {
        this.playerNavView = playerControllerNavView;
    }

    public PlayerControl getPlayer() {
        return player;
    }

    public void setPlayer(PlayerControl player) {
        this.player = player;
    }

    //===========

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public FloatingActionMenu getFloatingActionMenu() {
        return floatingActionMenu;
    }

    public void setFloatingActionMenu(FloatingActionMenu floatingActionMenu) {
        this.floatingActionMenu = floatingActionMenu;
    }


    public void setControllerShowing(boolean controllerShowing) {
        this.controllerShowing = controllerShowing;
    }

    //=================================================================================
    public boolean getWatchMeEnabled() {
        return watchMeActive;
    }

    /**
     * Sets the flag directly, without adding a segment boundary or updating the renderer, unlike
     * setIsHeartEditing.
     */
    public void setIsHeartEditingState(boolean heartEditing) {
        this.heartEditing = heartEditing;
    }

    public boolean getIsHeartEditing() {
        return heartEditing;
    }

    /**
     * Turning editing on appends a start time and turning it off appends an end time, so
     * heartSegments alternates start, end. The renderer and the thumb tint are updated to match.
     */
    public void setIsHeartEditing(boolean heartEditing) {

        // toggles are only recorded while the edit limit has not been reached
        if (heartEditing != this.heartEditing && !heartEditLimitReached) {
            // add a new segment boundary time
            heartSegments.add(getCurrentTimeInSeconds());
            // The renderer is fetched before pruning so that a dropped segment can also be removed
            // from it by index.
            ModelRenderer renderer = getModelRenderer();
            // track segments
            if (heartSegments.size() > 0 && heartSegments.size() % 2 == 0) // multiple of 2
            {
                // drop empty or reversed segments
                if (heartSegments.get(heartSegments.size() - 1) == 0
                        || heartSegments.get(heartSegments.size() - 1) <= heartSegments.get(heartSegments.size() - 2)) {
                    // With size 6, (6 - 1) / 2 = 2 names the third pair, the one just closed. It
                    // is dropped from the renderer before both of its times leave the list. A pair
                    // is dropped when its end is 0 or not after its start, such as start 30.0 and
                    // end 30.0 after a toggle with no playback between.
                    if (renderer != null) {
                        renderer.removeSegment((heartSegments.size() - 1) / 2);
                    }
                    // remove last time in array
                    heartSegments.remove(heartSegments.size() - 1);
                    // remove previous time in array
                    heartSegments.remove(heartSegments.size() - 1);
                    // Listeners may refresh the done button for the new segment set; each branch
                    // below notifies them the same way.
                    for (PlayerControllerListener listener : getListeners()) {
                        listener.updateDoneButton(getPlayerNavView().getDoneButton());
                    }
                } else {
                    // if we have hit the maximum limit for edit
                    if (getHeartEditDuration() > 240) {
                        // clamp the last segment end so the total matches the limit
                        int end = heartSegments.size();
                        // The overshoot is cut from the segment just closed. With earlier segments
                        // totalling 200 s and a new one from 50 s to 100 s, the total is 250,
                        // previousDuration is 200, and the end becomes 50 + (240 - 200) = 90 s.
                        float previousDuration = getHeartEditDuration() - (heartSegments.get(end - 1) - heartSegments.get(end - 2));
                        heartSegments.set(end - 1, heartSegments.get(end - 2) + (240 - previousDuration));
                        // fix edit duration
                        heartEditDurationSeconds = 240;

                        for (PlayerControllerListener listener : getListeners()) {
                            listener.updateDoneButton(getPlayerNavView().getDoneButton());
                        }
                    } else {
                        for (PlayerControllerListener listener : getListeners()) {
                            listener.updateDoneButton(getPlayerNavView().getDoneButton());
                        }
                    }
                }
            }

            // The flag flips only after the boundary is recorded, so the parity of heartSegments
            // and heartEditing stay in step.
            this.heartEditing = heartEditing;

            if (getGLSurface().getSourceRenderer() != null) {
                if (getGLSurface().getSourceRenderer().getActiveRenderer() != null) {
                    // The renderer gets the edit flag, the number of closed pairs and the list
                    // itself. An open segment is not counted, so 5 entries give 2.
                    getGLSurface().getSourceRenderer().getActiveRenderer().setHeartSegments(this.heartEditing, heartSegments.size() / 2, heartSegments);
                }
            }

            if (this.heartEditing) {
                if (seekBar != null) {
                    // The thumb is tinted green for as long as a segment is open.
                    seekBar.getThumb().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                }

            } else {
                if (seekBar != null) {
                    seekBar.getThumb().setColorFilter(null);
                }
            }
        }
        // Runs on every request to stop, even when no toggle happened, so the session base catches
        // up with the duration that ProgressDrawable computed.
        if (!heartEditing) {
            // persist total edit duration
            heartEditBaseSeconds = heartEditDurationSeconds;
        }
    }

    /**
     * Same segment handling as setIsHeartEditing, used by the watch-me path. Both share
     * heartSegments, heartEditing and the 240 s limit.
     */
    public void setIsFollowMeHeartEditing(boolean heartEditing) {

        // toggles are only recorded while the edit limit has not been reached
        if (heartEditing != this.heartEditing && !heartEditLimitReached) {
            // add a new segment boundary time
            heartSegments.add(getCurrentTimeInSeconds());
            ModelRenderer renderer = getModelRenderer();
            // track segments
            if (heartSegments.size() > 0 && heartSegments.size() % 2 == 0) // multiple of 2
            {
                // drop empty or reversed segments
                if (heartSegments.get(heartSegments.size() - 1) == 0
                        || heartSegments.get(heartSegments.size() - 1) <= heartSegments.get(heartSegments.size() - 2)) {
                    if (renderer != null) {
                        renderer.removeSegment((heartSegments.size() - 1) / 2);
                    }
                    // remove last time in array
                    heartSegments.remove(heartSegments.size() - 1);
                    // remove previous time in array
                    heartSegments.remove(heartSegments.size() - 1);
                    for (PlayerControllerListener listener : getListeners()) {
                        listener.updateDoneButton(getPlayerNavView().getDoneButton());
                    }
                } else {
                    // if we have hit the maximum limit for edit
                    if (getHeartEditDuration() > 240) {
                        // clamp the last segment end so the total matches the limit
                        int end = heartSegments.size();
                        float previousDuration = getHeartEditDuration() - (heartSegments.get(end - 1) - heartSegments.get(end - 2));
                        heartSegments.set(end - 1, heartSegments.get(end - 2) + (240 - previousDuration));
                        // fix edit duration
                        heartEditDurationSeconds = 240;
                        for (PlayerControllerListener listener : getListeners()) {
                            listener.updateDoneButton(getPlayerNavView().getDoneButton());
                        }
                    } else {
                        for (PlayerControllerListener listener : getListeners()) {
                            listener.updateDoneButton(getPlayerNavView().getDoneButton());
                        }
                    }
                }
            }
            this.heartEditing = heartEditing;
            if (getGLSurface().getSourceRenderer() != null) {
                if (getGLSurface().getSourceRenderer().getActiveRenderer() != null) {
                    getGLSurface().getSourceRenderer().getActiveRenderer().setHeartSegments(this.heartEditing, heartSegments.size() / 2, heartSegments);
                }
            }

            if (this.heartEditing) {
                if (seekBar != null) {
                    seekBar.getThumb().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                }

            } else {
                if (seekBar != null) {
                    seekBar.getThumb().setColorFilter(null);
                }
            }
        }

        if (!heartEditing) {
            // persist total edit duration
            heartEditBaseSeconds = heartEditDurationSeconds;
        }
    }

    //=================================================================================

    @Override
    public void onFinishInflate() {
        // Binds only if inflateControllerView has already run. When this view is inflated from XML
        // before that, inflatedView is still null and nothing is bound here.
        if (inflatedView != null) {
            bindViews(inflatedView);
        }
        super.onFinishInflate();
    }

    /**
     * Setting the player also updates the play/pause icon to its current state.
     */
    public void setMediaPlayer(PlayerControl player) {
        setPlayer(player);
        updatePlayPauseIcon();
    }

    @SuppressLint("DefaultLocale")
    private void setClipTime(float seconds) {
        if (clipCaptureLimitText != null && seconds >= 0) {
            String videoProgressTime = "";
            int visualSeconds = 0;
            if (seconds >= 1f) {
                visualSeconds = Math.round(seconds);
            }
            int minutes = visualSeconds / 60;
            visualSeconds = visualSeconds % 60;
            videoProgressTime = String.format("%d:%02d", minutes, visualSeconds);
            clipCaptureLimitText.setText(videoProgressTime);
        }
    }

    /**
     * Stores the collaborating views, then replaces this view's children with a newly inflated
     * controller. For the IMAGE_SRC_LOCAL source no controller layout is added and the seek bar is
     * not linked back to this view.
     */
    public void initialize(ViewGroup anchor, PlayerControllerNavView playerControllerNavView, PlayerSeekBar playerSeekBar,
                           PlayerOverlayController playerControllerStillCaptureOverlay,
                           PlayerControllerEffectsView playerControllerEffectsOverlay,
                           PlayerControllerOverlayTutorialView playerControllerOverlayTutorialView,
                           SettingsOverlayView playerControllerSettingsOverlay,
                           SoundtrackOverlayView playerControllerEffectsSoundtrackOverlay) {
        setAnchor(anchor);

        setPlayerNavView(playerControllerNavView);

        setPlayerFullScreenView(playerSeekBar);
        if (!PlaybackActivity.getVideoSrc().equals("IMAGE_SRC_LOCAL")) {
            playerSeekBar.setPlayerControlMainView(this);
        }

        setPlayerStillCaptureOverlayView(playerControllerStillCaptureOverlay);

        setPlayerControllerEffectsView(playerControllerEffectsOverlay);

        setPlayerControllerOverlayTutorialView(playerControllerOverlayTutorialView);

        setPlayerSettingsOverlayView(playerControllerSettingsOverlay);

        setPlayerControllerSoundtracksOverlayView(playerControllerEffectsSoundtrackOverlay);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        );

        // Clearing the children first keeps repeated calls from stacking several controller
        // layouts.
        removeAllViews();
        if (!PlaybackActivity.getVideoSrc().equals("IMAGE_SRC_LOCAL")) {
            addView(inflateControllerView(), frameParams);
        }
    }

    /**
     * Chooses the layout by source string. For any other source, including IMAGE_SRC_LOCAL,
     * inflatedView keeps its previous value (null on the first call).
     */
    public View inflateControllerView() {

        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (PlaybackActivity.getVideoSrc()) {
            case "VIDEO_SRC_LOCAL":
                // Inflated without a parent, so the root's layout params from the XML are not
                // applied; initialize adds the view with MATCH_PARENT params instead.
                inflatedView = inflate.inflate(R.layout.fly_player_controller_main_local, null);
                break;
            case "VIDEO_SRC_WEB":
                inflatedView = inflate.inflate(R.layout.fly_player_controller_main_web, null);
                break;
            case "VIDEO_SRC_CLIP_CAPTURE_PREVIEW":
                inflatedView = inflate.inflate(R.layout.fly_player_controller_main_preview, null);
                break;
        }

        if (inflatedView != null) {
            bindViews(inflatedView);
        }

        return inflatedView;
    }

    /**
     * Returns the active renderer, or null when the GL surface or either renderer level is
     * missing.
     */
    private ModelRenderer getModelRenderer() {
        ModelRenderer renderer = null;
        if (getGLSurface() != null && getGLSurface().getSourceRenderer() != null
                && getGLSurface().getSourceRenderer().getActiveRenderer() != null) {
            renderer = getGLSurface().getSourceRenderer().getActiveRenderer();
        }
        return renderer;
    }

    /**
     * Looks up child views by id in the inflated layout, connects their listeners and resets edit
     * state. A view missing from the chosen layout stays null, and most later uses check for that.
     */
    public void bindViews(View inflatedView) {
        progressDialog = new ProgressDialog(context);

        pauseButton = (ImageView) inflatedView.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(playPauseClickListener);
        }

        setPlayerControllerLayout((LinearLayout) inflatedView.findViewById(R.id.fly_player_controller));

        setRevolverProgressBar((PlayerCircularProgressBar) inflatedView.findViewById(R.id.holoCircularProgressBar));

        if (getRevolverProgressBar() != null) {
            getRevolverProgressBar().setProgress(0f);
        }

        // For normal sources the renderer's way points and segments are cleared so a new layout
        // starts empty. In clip-capture preview the renderer is switched to preview mode instead.
        ModelRenderer renderer = getModelRenderer();
        if (renderer != null) {
            if (!PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")) {
                renderer.getWayPointManager().getWayPoints().clear();
                renderer.clearSegments();
            } else {
                renderer.setPreviewMode(true);
            }
        }

        // Only local videos (not preview, web or image) get the revolver menu. It is built hidden
        // here and shown by the scissors click.
        if (!PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")
                && !PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_WEB")
                && !PlaybackActivity.getVideoSrc().equals("IMAGE_SRC_LOCAL")) {
            // add floatingActionMenu for local videos only
            initRevolver();

            if (getFloatingActionButton() != null) {
                getFloatingActionButton().setBackground(null);
                getFloatingActionButton().setVisibility(View.GONE);
            }
            if (getRevolverToggleImageView() != null) {
                getRevolverToggleImageView().setVisibility(View.GONE);
            }
            if (revolverProgressBar != null) {
                revolverProgressBar.setVisibility(View.GONE);
            }
        }

        // The progress ring starts hidden for every source.
        if (revolverProgressBar != null) {
            revolverProgressBar.setVisibility(View.GONE);
        }

        seekBar = (SeekBar) inflatedView.findViewById(R.id.mediacontroller_progress);
        if (seekBar != null) {
            // The custom drawable replaces the seek bar track so segments and speed selections can
            // be painted over it.
            ProgressDrawable progressDrawable = new ProgressDrawable(this, getPlayerControllerEffectsView());
            seekBar.setProgressDrawable(progressDrawable);

            seekBar.setOnSeekBarChangeListener(seekBarListener);
            // A max of 1000 makes progress per-mille of the duration, the scale every time
            // conversion in this class uses.
            seekBar.setMax(1000);
        }

        clipCaptureLimitText = (TextView) inflatedView.findViewById(R.id.clip_capture_limit);
        if (clipCaptureLimitText != null) {
            clipCaptureLimitText.setVisibility(View.INVISIBLE);
        }

        // Clears any segments and flags left over from an earlier layout before the new views are
        // used.
        resetState();

        setEndTime((TextView) inflatedView.findViewById(R.id.time));
        setCurrentTime((TextView) inflatedView.findViewById(R.id.time_current));

        // formatTime reuses this one builder and formatter, clearing the builder on each call.
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        setThumbnailSelectImageViewRelativeLayout((RelativeLayout) inflatedView.findViewById(R.id.thumb_select_layout));

        ImageView thum_selection = (ImageView) inflatedView.findViewById(R.id.thum_selection);
        if (thum_selection != null) {
            thum_selection.setOnClickListener(thumbSelectClickListener);
        }

        scissorsButton = (ImageView) inflatedView.findViewById(R.id.scissors);
        if (scissorsButton != null) {
            scissorsButton.requestFocus();
            scissorsButton.setOnClickListener(scissorsClickListener);
            // The scissors button is hidden when PlaybackActivity reports playback as disabled.
            if (!PlaybackActivity.isPlaybackEnabled() || "base"
                    .equalsIgnoreCase("whitelabeled")) {
                scissorsButton.setVisibility(GONE);
            }
        }

        // Image sources hide the whole control layout.
        if (PlaybackActivity.getVideoSrc().equals("IMAGE_SRC_LOCAL") && playerControllerLayout != null) {
            playerControllerLayout.setVisibility(GONE);
        }
    }

    public void show() {
        showController(3000);
    }

    /**
     * Ends any edit session: segments cleared, flags and durations zeroed, thumb tint and clip
     * label removed. The ring and clip text are reset only when the ring exists.
     */
    public void resetState() {
        clearHeartSegmentArray();
        clipCapturing = false;
        heartEditLimitReached = false;
        watchMeActive = false;
        heartEditBaseSeconds = 0;
        heartEditDurationSeconds = 0;
        if (getRevolverProgressBar() != null) {
            getRevolverProgressBar().setProgress(0f);
            setClipTime(0f);
        }
        if (seekBar != null && seekBar.getThumb() != null) {
            seekBar.getThumb().setColorFilter(null);
        }
        // The forward button is hidden except in clip-capture preview, where it is left as it is.
        if (playerNavView != null && playerNavView.getForwardButton() != null
                && !PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")) {
            playerNavView.getForwardButton().setVisibility(INVISIBLE);
        }
        if (clipCaptureLimitText != null && clipCaptureLimitText.getVisibility() == VISIBLE) {
            clipCaptureLimitText.setVisibility(GONE);
        }
    }

    /**
     * Closes whichever edit is open through the same toggle path the revolver buttons use, so the
     * open segment gets an end time and may be pruned or clamped.
     */
    public void cancelHeartEditing() {
        if (clipCapturing) {
            clipCapturing = false;
            getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_clip_capture_grey);
            playerNavView.getDoneButton().setVisibility(INVISIBLE);
            setIsHeartEditing(false);
        }
        if (watchMeActive) {
            setIsFollowMeHeartEditing(false);
            watchMeActive = false;
            getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_watch_me_grey);
        }
    }

    /**
     * Disables the pause button when the player reports it cannot pause. An
     * IncompatibleClassChangeError from the player call is caught and ignored.
     */
    private void updatePauseButtonState() {
        if (getPlayer() != null) {
            try {
                if (pauseButton != null && !getPlayer().canPause()) {
                    pauseButton.setEnabled(false);
                }
            } catch (IncompatibleClassChangeError ex) {
                // ignored
            }
        }
    }

    /**
     * Attaches this view to the bottom of the anchor if it is not showing yet and sets up the nav
     * and effects views for the current mode. It then refreshes the play icon, restarts progress
     * updates and, for a nonzero timeout, schedules message 1 to hide after that many
     * milliseconds.
     */
    public void showController(int timeout) {
        if (!isControllerShowing() && (getAnchor() != null)) {

            // The compass button is hidden while a still-capture mode is set.
            if (getPlayerStillCaptureOverlayView().getStillCaptureMode() != null) {
                getPlayerNavView().getCompassButton().setVisibility(INVISIBLE);
            }
            // Planar projections get no cardboard button. The projection map and its type entry
            // are checked before use.
            if (getGLSurface() != null && getGLSurface().getPanoInternals() != null && getGLSurface().getPanoInternals().getProjectionParams() != null &&
                    getGLSurface().getPanoInternals().getProjectionParams().get("type").equals("planar")) {

                planarMode = true;
                getPlayerNavView().getCardboardButton().setVisibility(INVISIBLE);
            }
            getPlayerNavView().showController();
            // show control view
            if (getPlayerControllerEffectsView() != null && getPlayerControllerEffectsView().isFiltersShowing()) {
                // With filters showing, the effects view is shown and the method returns here. The
                // controller is marked as showing but not attached, and no progress message or
                // timeout is scheduled.
                getPlayerControllerEffectsView().showWithDefaultTimeout();
                setControllerShowing(true);
                return;
            }
            if (getPlayerControllerEffectsView() != null && getPlayerControllerEffectsView().isMotionShowing()) {
                getPlayerControllerEffectsView().showWithDefaultTimeout();
            } else if (getPlayerControllerEffectsView() != null && getPlayerNavView().getEditHeading().getText().equals(getResources().getString(R.string.player_preview))) {

                // In preview, every effects panel flag is cleared before the effects view is
                // shown.
                getPlayerControllerEffectsView().setIsMotionShowing(false);
                getPlayerControllerEffectsView().setIsFiltersShowing(false);
                getPlayerControllerEffectsView().setIsSoundtracksShowing(false);
                getPlayerControllerEffectsView().showWithDefaultTimeout();
            } else if (isImage() && getPlayerStillCaptureOverlayView().getStillCaptureMode() == null) {
                // Images without a still-capture mode show the effects view with the filters flag
                // cleared.
                getPlayerControllerEffectsView().setIsFiltersShowing(false);
                getPlayerControllerEffectsView().showWithDefaultTimeout();
            } else {
                // In every other case the effects view is hidden.
                getPlayerControllerEffectsView().hideController();
            }

            if (!PlaybackActivity.getVideoSrc().equals("IMAGE_SRC_LOCAL")) {
                refreshTimeDisplay();
            }
            if (pauseButton != null) {
                pauseButton.requestFocus();
            }

            updatePauseButtonState();

            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            );

            // Removing this view from its current parent first avoids the IllegalStateException
            // that addView throws for a view that already has a parent.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            getAnchor().addView(this, frameParams);
            setControllerShowing(true);
            // Outside VR and edit mode the menu button is visible and clickable; in edit mode it
            // is visible but not clickable.
            if (!getGLSurface().getVRMode() && !isEditMode() && getFloatingActionMenu() != null && getFloatingActionMenu().getActionButtonView() != null) {
                getRevolverToggleImageView().setRotation(0);
                getFloatingActionMenu().getActionButtonView().setVisibility(View.VISIBLE);
                getFloatingActionMenu().getActionButtonView().setClickable(true);
            } else if (isEditMode() && getFloatingActionMenu() != null && getFloatingActionMenu().getActionButtonView() != null) {
                getRevolverToggleImageView().setRotation(0);
                getFloatingActionMenu().getActionButtonView().setVisibility(View.VISIBLE);
                getFloatingActionMenu().getActionButtonView().setClickable(false);
            }
            if (getPlayerNavView() != null && getPlayerNavView().getEditHeading() != null &&
                    getPlayerNavView().getEditHeading().getText() != null &&
                    getPlayerNavView().getEditHeading().getText().equals(getResources().getString(R.string.player_edit))) {
                // The menu animation resumes only when the heading shows the edit title.
                getFloatingActionMenu().resumeAnimation(true);
            }
        }
        updatePlayPauseIcon();
        // update the progress bar even if paused
        progressHandler.removeMessages(2);
        // Removing before sending keeps at most one refresh message queued.
        progressHandler.sendEmptyMessage(2);
        //
        Message msg = progressHandler.obtainMessage(1);
        // A zero timeout leaves any hide message already queued in place rather than cancelling
        // it.
        if (timeout != 0) {
            progressHandler.removeMessages(1);
            progressHandler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * A lighter showController. While an effects panel is open, the pending hide is cancelled and
     * the timeout forced to 0 so the controller stays up. The nav and effects views are not set up
     * again here.
     */
    public void showControllerWithTimeout(int timeout) {

        if (getPlayerControllerEffectsView() != null &&
                (getPlayerControllerEffectsView().isFiltersShowing() || getPlayerControllerEffectsView().isSoundtracksShowing() || getPlayerControllerEffectsView().isMotionShowing())) {
            progressHandler.removeMessages(1);
            timeout = 0;
        }

        if (!isControllerShowing() && (getAnchor() != null)) {
            if (getGLSurface().getPanoInternals().getProjectionParams().get("type").equals("planar")) {
                getPlayerNavView().getCardboardButton().setVisibility(INVISIBLE);
            }

            refreshTimeDisplay();
            if (pauseButton != null) {
                pauseButton.requestFocus();
            }

            updatePauseButtonState();

            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            );

            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            getAnchor().addView(this, frameParams);
            setControllerShowing(true);
            if (!getGLSurface().getVRMode() && !isEditMode() && getFloatingActionMenu() != null && getFloatingActionMenu().getActionButtonView() != null) {
                getRevolverToggleImageView().setRotation(0);
                getFloatingActionMenu().getActionButtonView().setVisibility(View.VISIBLE);
                getFloatingActionMenu().getActionButtonView().setClickable(true);
            } else if (isEditMode() && getFloatingActionMenu() != null && getFloatingActionMenu().getActionButtonView() != null) {
                getRevolverToggleImageView().setRotation(0);
                getFloatingActionMenu().getActionButtonView().setVisibility(View.VISIBLE);
                getFloatingActionMenu().getActionButtonView().setClickable(false);
            }
            if (getPlayerNavView() != null && getPlayerNavView().getEditHeading() != null &&
                    getPlayerNavView().getEditHeading().getText() != null &&
                    getPlayerNavView().getEditHeading().getText().equals(getResources().getString(R.string.player_edit))) {
                getFloatingActionMenu().resumeAnimation(true);
            }
        }
        updatePlayPauseIcon();
        // update the progress bar even if paused
        progressHandler.removeMessages(2);
        progressHandler.sendEmptyMessage(2);
        //
        Message msg = progressHandler.obtainMessage(1);
        if (timeout != 0) {
            progressHandler.removeMessages(1);

            progressHandler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * Shows the controller in thumbnail-selection form: time labels hidden, thumbnail layout and
     * forward and back buttons shown, and no auto-hide scheduled.
     */
    public void showThumbSelect() {

        if (!isControllerShowing() && (getAnchor() != null)) {
            getPlayerNavView().showController();
            refreshTimeDisplay();
            if (pauseButton != null) {
                pauseButton.requestFocus();
            }

            updatePauseButtonState();

            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            );

            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            getAnchor().addView(this, frameParams);
            setControllerShowing(true);
            if (!isEditMode() && getFloatingActionMenu() != null && getFloatingActionMenu().getActionButtonView() != null) {
                getRevolverToggleImageView().setRotation(0);
                getRevolverToggleImageView().setImageResource(R.drawable.fly_icon_player_edit_plus);
                getFloatingActionMenu().getActionButtonView().setVisibility(View.VISIBLE);
                getFloatingActionMenu().getActionButtonView().setClickable(true);
            } else if (isEditMode() && getFloatingActionMenu() != null && getFloatingActionMenu().getActionButtonView() != null) {
                getRevolverToggleImageView().setRotation(0);
                getFloatingActionMenu().getActionButtonView().setVisibility(View.VISIBLE);
                getFloatingActionMenu().getActionButtonView().setClickable(false);
            }
        }
        updatePlayPauseIcon();

        // update the progress bar even if paused
        progressHandler.sendEmptyMessage(2);
        //

        playerNavView.getEditHeading().setVisibility(INVISIBLE);
        playerNavView.getEditHeading().setText(R.string.thumb_select);
        playerNavView.getEditHeading().setVisibility(VISIBLE);
        playerNavView.getForwardButton().setVisibility(VISIBLE);
        playerNavView.getBackButton().setVisibility(VISIBLE);
        playerNavView.getSaveButton().setVisibility(GONE);
        playerNavView.getCancelButton().setVisibility(INVISIBLE);


        getThumbnailSelectImageViewRelativeLayout().setVisibility(VISIBLE);
        getEndTime().setVisibility(GONE);
        getCurrentTime().setVisibility(GONE);
        if (getPlayerControllerEffectsView() != null) {
            getPlayerControllerEffectsView().hideController();
        }
    }

    public boolean isControllerShowing() {
        return controllerShowing;
    }

    /**
     * Detaches this view and hides the menu button and nav bar. It does nothing while the tutorial
     * overlay is showing, and a queued message 1 stays queued but finds the controller already
     * hidden.
     */
    public void hide() {
        if (getAnchor() != null && !getPlayerControllerOverlayTutorialView().isShowing()) {
            if (getFloatingActionMenu() != null && getFloatingActionMenu().getActionButtonView() != null) {
                getFloatingActionMenu().setLocked(false);
                getFloatingActionMenu().getActionButtonView().setClickable(false);
                getFloatingActionMenu().getActionButtonView().setVisibility(View.GONE);
            }
            getPlayerNavView().hideController();
            // Images also hide the effects view, as does preview and any open effects panel below.
            if (isImage()) {
                getPlayerControllerEffectsView().hideController();
            }
            if (getPlayerControllerEffectsView() != null && getPlayerNavView().getEditHeading().getText().equals(getResources().getString(R.string.player_preview))) {
                getPlayerControllerEffectsView().hideController();
            }

            if (getPlayerControllerEffectsView() != null &&
                    (getPlayerControllerEffectsView().isFiltersShowing() || getPlayerControllerEffectsView().isSoundtracksShowing() || getPlayerControllerEffectsView().isMotionShowing())) {
                getPlayerControllerEffectsView().hideController();
            }
            // If removal throws IllegalArgumentException it is logged, and the showing flag is
            // still cleared. Progress messages stop only when removal succeeds.
            try {
                getAnchor().removeView(this);
                progressHandler.removeMessages(2);
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
            setControllerShowing(false);
        }
    }

    /**
     * Same detach as hide, but it ignores the tutorial overlay and leaves the nav and effects
     * views as they are.
     */
    public void forceHide() {
        if (getAnchor() != null) {
            if (getFloatingActionMenu() != null && getFloatingActionMenu().getActionButtonView() != null) {
                getFloatingActionMenu().setLocked(false);
                getFloatingActionMenu().getActionButtonView().setClickable(false);
                getFloatingActionMenu().getActionButtonView().setVisibility(View.GONE);
            }
            try {
                getAnchor().removeView(this);
                progressHandler.removeMessages(2);
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
            setControllerShowing(false);
        }
    }

    /**
     * Formats milliseconds as h:mm:ss from one hour up, else as mm:ss: 3725000 ms gives 1:02:05
     * and 65000 ms gives 01:05. Minutes wrap at 60 because hours take the rest.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Clearing the shared builder first stops the Formatter from appending to the previous
        // result.
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Tweens the seek bar to the playback position over 300 ms and the secondary progress to the
     * buffer level. Returns the position in milliseconds, or -1 when there is no seek bar.
     */
    public int animateProgress() {
        int position = -1;
        if (seekBar != null) {
            if (getPausedState()) {
                // While paused, the position saved on the full-screen seek bar is used instead of
                // asking the player.
                position = getPlayerFullScreenView().getMediaPlayerCurrentPosition();
            } else {
                position = getPlayer().getCurrentPosition();
            }
            int duration = getPlayer().getDuration();
            if (duration > 0) {
                // A position past the end is clamped, so progress never goes above 1000.
                if (position > duration) {
                    position = duration;
                }
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                // Position 45000 ms of 180000 gives 250 per-mille.
                savedProgress = (int) pos;
                // Any running tween is cancelled so the new one starts from the bar's current
                // progress.
                if (progressAnimator != null) {
                    if (progressAnimator.isRunning()) {
                        progressAnimator.cancel();
                    }
                    progressAnimator = null;
                }
                progressAnimator = ObjectAnimator.ofInt(seekBar, "progress", seekBar.getProgress(), (int) pos);
                progressAnimator.setInterpolator(new DecelerateInterpolator());
                progressAnimator.setDuration(300);
                progressAnimator.start();
            }
            // The buffer percentage (0..100) is scaled by 10 to the 0..1000 range, so 37 percent
            // gives 370.
            int percent = getPlayer().getBufferPercentage();
            if (secondaryProgressAnimator != null) {
                if (secondaryProgressAnimator.isRunning()) {
                    secondaryProgressAnimator.cancel();
                }
                secondaryProgressAnimator = null;
            }
            secondaryProgressAnimator = ObjectAnimator.ofInt(seekBar, "secondaryProgress", seekBar.getSecondaryProgress(), percent * 10);
            secondaryProgressAnimator.setInterpolator(new DecelerateInterpolator());
            secondaryProgressAnimator.setDuration(300);
            secondaryProgressAnimator.start();
        }
        return position;
    }

    /**
     * Updates the seek bar and time labels only while playing, not seeking and with no tutorial
     * showing. When paused it pushes savedProgress to the full-screen bar and returns 0 before
     * blind-spot listeners are notified.
     */
    private int refreshTimeDisplay() {
        int position = 0;
        int duration;
        if (!seeking && (getPlayerControllerOverlayTutorialView() == null || !getPlayerControllerOverlayTutorialView().isShowing())) {
            if (getPlayer() != null) {
                if (getPlayer().isPlaying()) {
                    // update the progress bar and video duration
                    position = animateProgress();
                    duration = getPlayer().getDuration();
                    if (getEndTime() != null) {
                        getEndTime().setText(formatTime(duration));
                    }
                    if (getCurrentTime() != null) {
                        getCurrentTime().setText(formatTime(position));
                    }
                } else {
                    if (getPlayerFullScreenView() != null) {
                        getPlayerFullScreenView().setProgressValue(savedProgress);
                    }
                    return position;
                }
            }

            // Blind-spot listeners are told on each refresh only when the app flag enables the
            // feature.
            if (AppFlags.blindSpotEnabled) {
                for (PlayerControllerListener listener : getListeners()) {
                    listener.onBlindSpotUpdate();
                }
            }
        }
        return position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (getPlayerControllerOverlayTutorialView() == null || !getPlayerControllerOverlayTutorialView().isShowing()) {
            showController(3000);
        }

        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {

        showController(3000);
        return false;
    }

    /**
     * Handles media and navigation keys itself and consumes them. Volume keys go to the default
     * dispatch, and other keys also restart the hide timer. With no player, every key is consumed
     * and ignored.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (getPlayer() != null) {
            int keyCode = event.getKeyCode();
            // Only the first ACTION_DOWN counts, so a held key or its ACTION_UP does not toggle
            // twice.
            final boolean uniqueDown = event.getRepeatCount() == 0
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyCode == KeyEvent.KEYCODE_SPACE) {
                if (uniqueDown) {
                    togglePlayPause();
                    showController(3000);

                    if (pauseButton != null) {
                        pauseButton.requestFocus();
                    }
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                // Play starts only if the player is not already playing, so a repeated play key
                // changes nothing.
                if (uniqueDown && !getPlayer().isPlaying()) {

                    getPlayer().start();
                    setPausedState(false);
                    playerFullScreenView.setPausedState(false);

                    updatePlayPauseIcon();
                    showController(3000);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (uniqueDown && getPlayer().isPlaying()) {

                    // The position is saved to the full-screen bar before pausing, so
                    // animateProgress can read it while paused.
                    playerFullScreenView.setMediaPlayerCurrentPosition(getPlayer().getCurrentPosition());
                    getPlayer().pause();
                    setPausedState(true);
                    playerFullScreenView.setPausedState(true);

                    updatePlayPauseIcon();
                    showController(3000);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                return super.dispatchKeyEvent(event);
            } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                // Back and menu hide the controller and are consumed.
                if (uniqueDown) {
                    hide();
                }
                return true;
            }

            showController(3000);
            return super.dispatchKeyEvent(event);
        }

        return true;
    }

    private void notifyListenersSelectThumb() {
        for (PlayerControllerListener listener : getListeners()) {
            listener.onSelectThumbnail();
        }
    }

    /**
     * runOnUiThread runs the change at once on the UI thread and posts it otherwise, so any thread
     * can call this. The context must be an Activity.
     */
    public void updatePlayPauseIcon() {
        if (inflatedView != null && pauseButton != null && getPlayer() != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getPlayer().isPlaying()) {
                        pauseButton.setImageResource(R.drawable.fly_icon_pause_button);
                    } else {
                        pauseButton.setImageResource(R.drawable.fly_icon_play_button);
                    }
                }
            });
        }
    }

    /**
     * Nothing happens while the tutorial overlay is showing.
     */
    public void togglePlayPause() {
        if (getPlayer() != null && !getPlayerControllerOverlayTutorialView().isShowing()) {
            if (getPlayer().isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    }

    /**
     * Saves the current position to the full-screen bar before pausing, marks both views paused
     * and tells listeners the soundtrack paused. In preview without still capture the effects view
     * is shown again.
     */
    public void pause() {
        if ((getPlayer() != null) && (playerFullScreenView != null)) {
            playerFullScreenView.setMediaPlayerCurrentPosition(getPlayer().getCurrentPosition());
            getPlayer().pause();
            setPausedState(true);
            playerFullScreenView.setPausedState(true);
            for (PlayerControllerListener listener : getListeners()) {
                listener.onSoundtrackPaused();
            }
            updatePlayPauseIcon();

        }
        if (getPlayerControllerEffectsView() != null && getPlayerNavView().getEditHeading().getText().equals(getResources().getString(R.string.player_preview))
                && (getPlayerStillCaptureOverlayView() == null || getPlayerStillCaptureOverlayView().getStillCaptureMode() == null)) {
            getPlayerControllerEffectsView().showWithDefaultTimeout();
        }
    }

    /**
     * Starts playback and clears the paused state on both views, then tells listeners and updates
     * the icon.
     */
    public void play() {
        if (getPlayer() != null) {
            getPlayer().start();
            setPausedState(false);
        }
        if (playerFullScreenView != null) {
            playerFullScreenView.setPausedState(false);
        }
        for (PlayerControllerListener listener : getListeners()) {
            listener.onPlay();
        }
        updatePlayPauseIcon();
    }

    /**
     * Returns from any editor to normal playback: clears the edit flags and renderer modes, resets
     * segments, installs a new ProgressDrawable, restores the menu toggle click and detaches the
     * still-capture overlay.
     */
    public void exitEditMode() {
        setEditMode(false);
        setIsHeartEditingState(false);
        if (getGLSurface().getSourceRenderer() != null) {
            if (getGLSurface().getSourceRenderer().getActiveRenderer() != null) {
                getGLSurface().getSourceRenderer().getActiveRenderer().setWatchMeMode(false);
                getGLSurface().getSourceRenderer().getActiveRenderer().setClearColorWhite(false);
            }
        }

        if (clipCaptureLimitText != null) {
            clipCaptureLimitText.setVisibility(View.INVISIBLE);
        }

        resetState();

        if (seekBar != null) {
            // A new drawable is built so it holds references to the current effects view.
            ProgressDrawable progressDrawable = new ProgressDrawable(this, getPlayerControllerEffectsView());
            seekBar.setProgressDrawable(progressDrawable);
        }

        if (getFloatingActionMenu() != null) {
            // The toggle gets the menu's own click listener back, replacing the capture listeners
            // set by the start methods.
            getRevolverToggleImageView().setOnClickListener(getFloatingActionMenu().getToggleClickListener());
            getFloatingActionMenu().getActionButtonView().setVisibility(View.VISIBLE);
            getFloatingActionMenu().getActionButtonView().setClickable(true);
            getFloatingActionMenu().resumeAnimation(true);
        }

        stillCaptureOverlayView.detach();
        stillCaptureOverlayView.setStillCaptureMode(null);
        stillCaptureOverlayView.applyDefaultPanoParams();
        stillCaptureOverlayView.restoreCylinderLayout();
        if (revolverProgressBar != null) {
            revolverProgressBar.setProgressBackgroundColor(getResources().getColor(R.color.fly_color_grey));
        }
        if (getFloatingActionButton() != null) {
            getFloatingActionButton().setBackground(getResources().getDrawable(R.drawable.fly_floating_action_button_selector));
        }
        if (getRevolverToggleImageView() != null) {
            getRevolverToggleImageView().setBackground(null);
        }
        playerNavView.getEditHeading().setVisibility(INVISIBLE);
        // Images keep their current heading text.
        if (!isImage()) {
            playerNavView.getEditHeading().setText(R.string.player_edit);
        }
        playerNavView.getEditHeading().setVisibility(VISIBLE);
        playerNavView.getDoneButton().setVisibility(INVISIBLE);
        if (getGLSurface().getPanoInternals().getProjectionParams().get("type").equals("planar")) {
            playerNavView.getCardboardButton().setVisibility(INVISIBLE);
        }
    }

    /**
     * Turns the revolver into a clip-capture toggle: menu locked, heading set, clip timer reset to
     * 0:00, and the toggle wired to ClipCaptureClickListener. The clip-capture tutorial is then
     * shown.
     */
    private void startClipCaptureEditing() {
        if (getPlayerControllerOverlayTutorialView() == null || !getPlayerControllerOverlayTutorialView().isShowing()) {

            setEditMode(true);

            playerNavView.getBackButton().setVisibility(INVISIBLE);

            playerNavView.getEditHeading().setVisibility(INVISIBLE);
            playerNavView.getEditHeading().setText(R.string.clip_capture);
            playerNavView.getEditHeading().setVisibility(VISIBLE);

            // disable floating action button here

            getFloatingActionMenu().setLocked(true);
            getFloatingActionMenu().getActionButtonView().setClickable(false);

            getRevolverToggleImageView().setRotation(0);
            getRevolverToggleImageView().setBackground(getResources().getDrawable(R.drawable.fly_icon_clip_capture_grey));

            if (clipCaptureLimitText != null) {
                clipCaptureLimitText.setVisibility(View.INVISIBLE);
                clipCaptureLimitText.setVisibility(View.VISIBLE);
                setClipTime(0f);
            }

            getRevolverToggleImageView().setOnClickListener(new ClipCaptureClickListener(this));

            revolverProgressBar.setProgressBackgroundColor(getResources().getColor(R.color.fly_color_white));
            getFloatingActionButton().setBackgroundResource(R.drawable.fly_floating_action_button_background_white);

            getPlayerControllerOverlayTutorialView().showTutorial(PlayerControllerOverlayTutorialView.TutorialNavPointers.SELECT_CLIP_CAPTURE, "CLIP_CAPTURE");
        }
    }


    /**
     * Same setup as clip capture, but it also switches the renderer to watch-me mode and wires the
     * toggle to WatchMeClickListener.
     */
    private void startWatchMeEditing() {
        if (getPlayerControllerOverlayTutorialView() == null || !getPlayerControllerOverlayTutorialView().isShowing()) {
            Log.d(TAG, "doWatchMe()");

            setEditMode(true);
            playerNavView.getBackButton().setVisibility(INVISIBLE);

            playerNavView.getEditHeading().setVisibility(INVISIBLE);
            playerNavView.getEditHeading().setText(R.string.watch_me);
            playerNavView.getEditHeading().setVisibility(VISIBLE);

            getFloatingActionMenu().setLocked(true);
            getFloatingActionMenu().getActionButtonView().setClickable(false);

            getRevolverToggleImageView().setRotation(0);
            getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_watch_me_grey);

            if (getGLSurface().getSourceRenderer() != null) {
                if (getGLSurface().getSourceRenderer().getActiveRenderer() != null) {
                    getGLSurface().getSourceRenderer().getActiveRenderer().setWatchMeMode(true);
                }
            }

            getRevolverToggleImageView().setOnClickListener(new WatchMeClickListener(this));

            revolverProgressBar.setProgressBackgroundColor(getResources().getColor(R.color.fly_color_white));
            getFloatingActionButton().setBackgroundResource(R.drawable.fly_floating_action_button_background_white);
            if (clipCaptureLimitText != null) {
                clipCaptureLimitText.setVisibility(View.INVISIBLE);
                clipCaptureLimitText.setVisibility(View.VISIBLE);
                setClipTime(0f);
            }

            getPlayerControllerOverlayTutorialView().showTutorial(PlayerControllerOverlayTutorialView.TutorialNavPointers.SELECT_WATCH_ME, "WATCH_ME");
        }
    }

    /**
     * Locks the menu, wires the toggle to StillCaptureClickListener, then hides the controller and
     * shows the full-screen seek bar and still-capture overlay.
     */
    private void startStillCaptureEditing() {

        if (getPlayerControllerOverlayTutorialView() == null || !getPlayerControllerOverlayTutorialView().isShowing()) {
            setEditMode(true);

            playerNavView.getBackButton().setVisibility(View.INVISIBLE);

            if (clipCaptureLimitText != null) {
                clipCaptureLimitText.setVisibility(View.INVISIBLE);
            }

            getFloatingActionMenu().setLocked(true);
            getFloatingActionMenu().getActionButtonView().setClickable(false);

            getRevolverToggleImageView().setRotation(0);
            getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_still_capture_grey);

            getRevolverToggleImageView().setOnClickListener(new StillCaptureClickListener(this));

            revolverProgressBar.setProgressBackgroundColor(getResources().getColor(R.color.fly_color_white));
            getFloatingActionButton().setBackgroundResource(R.drawable.fly_floating_action_button_background_white);
            hide();//hide the nav bar

            getPlayerFullScreenView().show();
            stillCaptureOverlayView.attach();
            if (getPlayerStillCaptureOverlayView() != null
                    && getPlayerStillCaptureOverlayView().getCancelImageView() != null) {
                getPlayerStillCaptureOverlayView().getCancelImageView().setVisibility(INVISIBLE);
            }
        }
    }

    public void notifyPlaybackPaused() {
        for (PlayerControllerListener listener : getListeners()) {
            listener.onPlaybackPaused();
        }
    }

    /**
     * Hides the controller and opens the settings overlay. Edit mode is set first, which also
     * keeps message 1 from hiding the controller later.
     */
    public void enterSettingsMode() {
        if (getPlayerControllerOverlayTutorialView() == null || !getPlayerControllerOverlayTutorialView().isShowing()) {
            setEditMode(true);
            if (clipCaptureLimitText != null) {
                clipCaptureLimitText.setVisibility(View.INVISIBLE);
            }
            if (getRevolverToggleImageView() != null) {
                getRevolverToggleImageView().setRotation(0);
            }
            hide();
            getPlayerSettingsOverlayView().showOverlay();
        }
    }

    /**
     * Deletes leftover temporary capture files except in preview, then builds the floating action
     * button and menu once, guarded by revolverInitialized.
     */
    private void initRevolver() {
        Log.d(TAG, "initRevolver()");
        if (!PlaybackActivity.getVideoSrc().equals("VIDEO_SRC_CLIP_CAPTURE_PREVIEW")) {
            File temp = new File(LibraryCommonUtils.getVideoDirectory(), LibraryCommonUtils.getTempVideoName());
            if (temp.exists()) {
                temp.delete();
            }
            // The .properties and .pkm names are derived from the temp video path through
            // removeExtension.
            File temp_properties = new File(LibraryCommonUtils.removeExtension(temp.getAbsolutePath()) + ".properties");
            if (temp_properties.exists()) {
                temp_properties.delete();
            }
            File temp_texture = new File(LibraryCommonUtils.removeExtension(temp_properties.getAbsolutePath()) + ".pkm");
            if (temp_texture.exists()) {
                temp_texture.delete();
            }
        }

        // The flag is set before building so later calls only delete the temp files.
        if (!isRevolverInitialized()) {
            setRevolverInitialized(true);
            FrameLayout.LayoutParams startButtonParams;
            int actionButtonSize = getResources().getDimensionPixelSize(R.dimen.fly_action_button_size);
            int actionButtonMargin = getResources().getDimensionPixelOffset(R.dimen.fly_action_button_margin_right);
            int actionButtonMarginBottom = getResources().getDimensionPixelOffset(R.dimen.fly_action_button_margin_bottom);
            int actionButtonContentSize = getResources().getDimensionPixelSize(R.dimen.fly_action_button_content_size);
            int actionButtonContentMargin = getResources().getDimensionPixelSize(R.dimen.fly_action_button_content_margin);
            int actionMenuRadius = getResources().getDimensionPixelSize(R.dimen.fly_action_menu_radius);
            int actionSubButtonSize = getResources().getDimensionPixelSize(R.dimen.fly_sub_action_button_size);
            int actionSubButtonContentMargin = getResources().getDimensionPixelSize(R.dimen.fly_sub_action_button_content_margin);

            // The toggle image becomes the content of the floating button and later shows the
            // edit, capture and state icons.
            setRevolverToggleImageView(new ImageView(context));
            getRevolverToggleImageView().setBackground(getResources().getDrawable(R.drawable.fly_icon_player_edit_plus));
            getRevolverToggleImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams toggleButtonParams = new FrameLayout.LayoutParams(actionButtonContentSize, actionButtonContentSize);
            toggleButtonParams.setMargins(actionButtonContentMargin, actionButtonContentMargin, actionButtonContentMargin, actionButtonContentMargin);
            getRevolverToggleImageView().setLayoutParams(toggleButtonParams);
            startButtonParams = new FrameLayout.LayoutParams(actionButtonSize, actionButtonSize);
            startButtonParams.setMargins(0, 0, actionButtonMargin, actionButtonMarginBottom);

            setFloatingActionButton(new FloatingActionButton.FloatingActionButtonBuilder(context)
                    .setContentView(getRevolverToggleImageView(), toggleButtonParams)
                    .setBackgroundResource(R.drawable.fly_floating_action_button_selector)
                    .setPosition(4)
                    .setLayoutParams(startButtonParams)
                    .build());

            SubActionButton.SubActionButtonBuilder subActionButtonBuilder = new SubActionButton.SubActionButtonBuilder(context);
            subActionButtonBuilder.setBackgroundDrawable(getResources().getDrawable(R.drawable.fly_sub_action_button_selector));
            FrameLayout.LayoutParams subBtnLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            subBtnLayoutParams.setMargins(actionSubButtonContentMargin, actionSubButtonContentMargin, actionSubButtonContentMargin, actionSubButtonContentMargin);
            subActionButtonBuilder.setLayoutParams(subBtnLayoutParams);
            subActionButtonBuilder.setLayoutParams(new FrameLayout.LayoutParams(actionSubButtonSize, actionSubButtonSize));

            ImageView clipCaptureBtnIcon = new ImageView(context);
            clipCaptureBtnIcon.setImageDrawable(getResources().getDrawable(R.drawable.fly_icon_clip_capture_button));
            clipCaptureButton = subActionButtonBuilder.setContentView(clipCaptureBtnIcon, subBtnLayoutParams).build();
            clipCaptureButton.setOnClickListener(clipCaptureClickListener);

            ImageView stillCaptureBtnIcon = new ImageView(context);
            stillCaptureBtnIcon.setImageDrawable(getResources().getDrawable(R.drawable.fly_icon_still_capture_button));
            stillCaptureButton = subActionButtonBuilder.setContentView(stillCaptureBtnIcon, subBtnLayoutParams).build();
            stillCaptureButton.setOnClickListener(stillCaptureClickListener);

            FloatingActionMenu.FloatingActionMenuBuilder menuBuilder;
            // Non-planar projections get three sub-buttons spread from -45 to -135 degrees. Planar
            // ones leave out watch-me and use the narrower -65 to -115 span.
            if (!getGLSurface().getPanoInternals().getProjectionParams().get("type").equals("planar")) {
                ImageView watchMeBtnIcon = new ImageView(context);
                watchMeBtnIcon.setImageDrawable(getResources().getDrawable(R.drawable.fly_icon_watch_me_button));
                watchMeButton = subActionButtonBuilder.setContentView(watchMeBtnIcon, subBtnLayoutParams).build();
                watchMeButton.setOnClickListener(watchMeClickListener);
                menuBuilder = new FloatingActionMenu.FloatingActionMenuBuilder(context)
                        .addSubActionView(stillCaptureButton)
                        .addSubActionView(watchMeButton)
                        .addSubActionView(clipCaptureButton)
                        .setRadius(actionMenuRadius)
                        .setStartAngle(-45)
                        .setEndAngle(-135)
                        .attachTo(getFloatingActionButton());
            } else {
                menuBuilder = new FloatingActionMenu.FloatingActionMenuBuilder(context)
                        .addSubActionView(stillCaptureButton)
                        .addSubActionView(clipCaptureButton)
                        .setRadius(actionMenuRadius)
                        .setStartAngle(-65)
                        .setEndAngle(-115)
                        .attachTo(getFloatingActionButton());
            }
            setFloatingActionMenu(menuBuilder.build());
            // Menu animations report back to this view through showCancelNav and
            // refreshNavButtons.
            getFloatingActionMenu().setAnimationListener(this);
        }
    }

    /**
     * Stops playback outright; there is no resume path in this class.
     */
    private void stopPlayer() {
        if (getPlayer() != null) {
            getPlayer().stopPlayback();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {

        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
        updatePauseButtonState();
        super.setEnabled(enabled);
    }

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

    /**
     * Cancels the pending auto-hide so the controller stays up and switches the heading to the
     * edit title. It also turns VR off, hides the cardboard and settings buttons, and shows the
     * scissors tutorial.
     */
    public void showEditorMode() {
        GoogleAnalyticsUtils.sendScreenView(context, "Media/Editor");

        progressHandler.removeMessages(1);

        if (getRevolverToggleImageView() != null) {
            getRevolverToggleImageView().setBackground(null); // hide plus icon
        }
        playerNavView.getEditHeading().setVisibility(INVISIBLE);
        playerNavView.getEditHeading().setText(R.string.player_edit);
        playerNavView.getEditHeading().setVisibility(VISIBLE);

        if (getGLSurface().getVRMode()) {
            getGLSurface().setVRModeEnabled(false);
            playerNavView.getCardboardButton().setSelected(false);
        }
        playerNavView.getCardboardButton().setVisibility(GONE);

        playerNavView.getSettingsButton().setVisibility(GONE);

        getPlayerControllerOverlayTutorialView().showTutorial(PlayerControllerOverlayTutorialView.TutorialNavPointers.FLY_EDITS, "SCISSORS");
    }

    /**
     * Schedules a three-second auto-hide again. Outside edit mode it also animates the toggle from
     * 45 to 0 degrees and brings back the settings button and, for non-planar projections only,
     * the cardboard button.
     */
    public void restoreFloatingActionMenu() {
        Message msg = progressHandler.obtainMessage(1);
        progressHandler.removeMessages(1);
        progressHandler.sendMessageDelayed(msg, 3000);

        if (!isEditMode()) {
            if (getRevolverToggleImageView() != null) {
                // rotate the toggle back from 45 to 0 degrees
                getRevolverToggleImageView().setRotation(45f);
                PropertyValuesHolder pvhRotation =
                        PropertyValuesHolder.ofFloat(View.ROTATION
                                , 0f);
                ObjectAnimator.ofPropertyValuesHolder(getRevolverToggleImageView(), pvhRotation).start();
            }
            playerNavView.getEditHeading().setVisibility(INVISIBLE);
            if (playerNavView.getCardboardButton() != null) {
                if (!getGLSurface().getPanoInternals().getProjectionParams().get("type").equals("planar")) {
                    playerNavView.getCardboardButton().setVisibility(VISIBLE);
                } else {
                    playerNavView.getCardboardButton().setVisibility(INVISIBLE);
                }

            }
            playerNavView.getSettingsButton().setVisibility(VISIBLE);
        }
    }


    private float getCurrentTimeInSeconds() {
        // Taken from seek bar progress rather than the player: progress 250 with a duration of
        // 180000 ms gives 0.25 * 180000 * 0.001 = 45.0 s.
        return (((float) getSeekBar().getProgress() / (float) 1000) * getDuration()) * 0.001f;
    }

    // segment boundaries as a primitive array
    public float[] getHeartSegmentArray() {
        // Null entries become NaN so the array length always matches the list.
        float[] valuesArray = new float[heartSegments.size()];
        int i = 0;
        for (Float value : heartSegments) {
            valuesArray[i++] = (value != null ? value : Float.NaN);
        }
        return valuesArray;
    }

    //get segment duration in seconds
    public float getHeartEditDuration() {
        // Sums end minus start for each pair and skips pairs that are not positive, so [10, 20,
        // 30, 35] gives 15. setIsHeartEditing calls it only when the size is even.
        float totalDuration = 0;
        // add segments to total duration
        for (int i = 0; i < heartSegments.size(); i = i + 2) {
            float duration = heartSegments.get(i + 1) - heartSegments.get(i);
            if (duration > 0) {
                totalDuration += duration;
            }

        }
        return totalDuration;
    }

    /**
     * Milliseconds, straight from the player; it needs a player to be set.
     */
    public int getDuration() {
        return getPlayer().getDuration();
    }

    /**
     * Adds to the listener list rather than replacing it, so several listeners can be registered.
     */
    public void setFlyComposerPlayerControllerListener(PlayerControllerListener listener) {
        getListeners().add(listener);
    }

    /**
     * Clears only the local list; the renderer's segments are not touched here.
     */
    public void clearHeartSegmentArray() {
        Log.d(TAG, "clearHeartSegmentArray()");
        heartSegments.clear();
    }

    /**
     * Static so ClipCaptureClickListener can call it. It opens a segment only if none is open,
     * turns the toggle green and hides the done button.
     */
    public static void startClipCapture(PlayerControllerView playerControllerView) {
        if (!playerControllerView.clipCapturing) {
            playerControllerView.clipCapturing = true;
            playerControllerView.getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_clip_capture_green);
            playerControllerView.getPlayerNavView().getDoneButton().setVisibility(INVISIBLE);
            playerControllerView.setIsHeartEditing(true);
        }
    }

    /**
     * Closes the open clip segment, which may prune or clamp it, and turns the toggle grey.
     */
    public static void stopClipCapture(PlayerControllerView playerControllerView) {
        if (playerControllerView.clipCapturing) {
            playerControllerView.clipCapturing = false;
            playerControllerView.getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_clip_capture_grey);
            playerControllerView.setIsHeartEditing(false);
        }
    }

    public Handler getProgressBarHandler() {
        return progressHandler;
    }

    /**
     * Sets the stored and displayed progress together, both on the 0..1000 scale.
     */
    public void setProgress(int progress) {
        savedProgress = progress;
        if (seekBar != null) {
            seekBar.setProgress(savedProgress);
        }
    }

    /**
     * Resumes playback and gyro input for another capture and clears the GPU filter. For videos it
     * also puts the seek bar, end time and revolver into the still-capture layout, matching the
     * scissors click.
     */
    public void startStillCaptureMode() {
        play();

        getGLSurface().setDisablePanoTouch(false);
        // The gyro listener is registered again at SENSOR_DELAY_GAME rate so the view follows the
        // device while framing.
        getGLSurface().getPanoInternals().getSensorManager().registerListener(
                getGLSurface().getPanoInternals(),
                getGLSurface().getPanoInternals().getGyroSensor(),
                SensorManager.SENSOR_DELAY_GAME
        );

        playerNavView.getSettingsButton().setVisibility(INVISIBLE);
        playerNavView.getCardboardButton().setVisibility(INVISIBLE);
        getGLSurface().getSourceRenderer().getActiveRenderer().setFilterType(GPUFilters.FilterType.NONE);


        //to restore seekbar and controllers
        playerNavView.getBackButton().setVisibility(INVISIBLE);

        playerNavView.getCancelButton().setVisibility(VISIBLE);

        if (!isImage()) {
            scissorsButton.setVisibility(GONE);

            seekBar.setVisibility(INVISIBLE);
            getEndTime().setVisibility(INVISIBLE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seekBar.getLayoutParams();
            layoutParams.setMarginEnd((int) getResources().getDimension(R.dimen.seekbar_margin_end));
            seekBar.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) getEndTime().getLayoutParams();
            layoutParams1.setMarginEnd((int) getResources().getDimension(R.dimen.video_end_time_margin));
            getEndTime().setLayoutParams(layoutParams1);

            seekBar.setVisibility(VISIBLE);
            getEndTime().setVisibility(VISIBLE);

            setEditMode(true);

            if (clipCaptureLimitText != null) {
                clipCaptureLimitText.setVisibility(View.INVISIBLE);
            }

            getFloatingActionMenu().setLocked(false);
            getFloatingActionMenu().getActionButtonView().setClickable(false);

            getRevolverToggleImageView().setRotation(0);
            getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_still_capture_grey);

            getRevolverToggleImageView().setOnClickListener(new StillCaptureClickListener(this));

            revolverProgressBar.setProgressBackgroundColor(getResources().getColor(R.color.fly_color_white));
            revolverProgressBar.setVisibility(VISIBLE);
            getFloatingActionButton().setBackgroundResource(R.drawable.fly_floating_action_button_background_white);
            getFloatingActionButton().setVisibility(VISIBLE);
            revolverToggleImageView.setVisibility(VISIBLE);
        }

    }

    /**
     * Returns to still-capture mode, then posts the saved toast to the UI thread.
     */
    public void onStillCaptureSaved() {
        startStillCaptureMode();
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), R.string.still_capture_saved, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Undoes the editor layout: nav buttons restored, sub-button listeners removed, menu closed
     * and hidden, seek bar and end time margins switched back. Then the controller is shown with
     * timeout 0, so no new hide is scheduled.
     */
    public void resetAfterCancel() {
        // Cancel button
        playerNavView.getCancelButton().setVisibility(INVISIBLE);
        // Back button
        playerNavView.getBackButton().setVisibility(VISIBLE);
        // Cardboard (Daydream) button
        if (!getGLSurface().getPanoInternals().getProjectionParams().get("type").equals("planar")) {
            playerNavView.getCardboardButton().setVisibility(VISIBLE);
        } else {
            playerNavView.getCardboardButton().setVisibility(INVISIBLE);
        }
        // Settings gear button
        playerNavView.getSettingsButton().setVisibility(VISIBLE);
        if (isImage()) {
            getPlayerControllerEffectsView().showWithDefaultTimeout();
        }
        // Reset onClickListeners
        if (clipCaptureButton != null)
            clipCaptureButton.setOnClickListener(null);
        if (stillCaptureButton != null)
            stillCaptureButton.setOnClickListener(null);
        if (watchMeButton != null)
            watchMeButton.setOnClickListener(null);
        if (getFloatingActionMenu() != null) {
            // The menu is closed only if open, because toggle flips whatever state it is in.
            if (getFloatingActionMenu().isOpen()) {
                getFloatingActionMenu().toggle(true);
            }
            restoreFloatingActionMenu();
            getFloatingActionButton().setBackground(null);
            getFloatingActionButton().setVisibility(View.GONE);
        }
        if (getRevolverToggleImageView() != null) {
            getRevolverToggleImageView().setVisibility(View.GONE);
        }
        if (revolverProgressBar != null) {
            revolverProgressBar.setVisibility(View.GONE);
        }
        if (seekBar != null) {
            seekBar.setVisibility(INVISIBLE);
            getEndTime().setVisibility(INVISIBLE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seekBar.getLayoutParams();
            layoutParams.setMarginEnd((int) getResources().getDimension(R.dimen.seekbar_margin_end_myvideo));
            seekBar.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) getEndTime().getLayoutParams();
            layoutParams1.setMarginEnd((int) getResources().getDimension(R.dimen.video_end_time_margin_myvideo));
            getEndTime().setLayoutParams(layoutParams1);

            seekBar.setVisibility(VISIBLE);
            getEndTime().setVisibility(VISIBLE);
        }


        showControllerWithTimeout(0);
    }

    @Override
    public void showCancelNav() {
        // Shows cancel in place of back when both exist.
        if (getPlayerNavView() != null && getPlayerNavView().getCancelButton() != null) {
            getPlayerNavView().getCancelButton().setVisibility(View.VISIBLE);
            getPlayerNavView().getBackButton().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void refreshNavButtons() {
        if (getPlayerNavView() != null && getPlayerNavView().getEditHeading() != null &&
                getPlayerNavView().getEditHeading().getText().equals("")) {
            if (PlaybackActivity.isPlaybackEnabled() && !"base".equalsIgnoreCase("whitelabeled")) {
                scissorsButton.setVisibility(VISIBLE);
            } else {
                scissorsButton.setVisibility(INVISIBLE);
            }
            if (getPlayerNavView() != null && getPlayerNavView().getBackButton() != null) {
                getPlayerNavView().getBackButton().setVisibility(VISIBLE);
                getPlayerNavView().getCancelButton().setVisibility(INVISIBLE);
            }

        } else if (getPlayerNavView() != null && getPlayerNavView().getCancelButton() != null) {
            getPlayerNavView().getCancelButton().setVisibility(View.VISIBLE);
            getPlayerNavView().getBackButton().setVisibility(View.INVISIBLE);
        }

        // The still-capture overlay's own cancel image comes back while that overlay is visible.
        if (getPlayerStillCaptureOverlayView() != null && getPlayerStillCaptureOverlayView().getStillCaptureOverlayLayout() != null
                && getPlayerStillCaptureOverlayView().getStillCaptureOverlayLayout().getVisibility() == View.VISIBLE) {
            getPlayerStillCaptureOverlayView().getCancelImageView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each notify method passes one event to every listener in the order they were added.
     */
    public void notifyListenersProgress(int currentProgress) {
        for (PlayerControllerListener listener : getListeners()) {
            listener.onProgressUpdate(currentProgress);
        }
    }

    public void notifyListenersWithText(String initHDRtime) {
        for (PlayerControllerListener listener : getListeners()) {
            listener.onMessage(initHDRtime);
        }
    }

    public void notifyListenersMode(BlindSpotRenderer.Mode mode) {
        for (PlayerControllerListener listener : getListeners()) {
            listener.onBlindSpotModeChanged(mode);
        }
    }

    public void notifyListenersStateChanged(boolean state) {
        for (PlayerControllerListener listener : getListeners()) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Same blind-spot update as refreshTimeDisplay, gated by the same app flag.
     */
    public void notifyListenersDebug() {
        if (AppFlags.blindSpotEnabled) {
            for (PlayerControllerListener listener : getListeners()) {
                listener.onBlindSpotUpdate();
            }
        }
    }

    public void notifyListenersReset() {
        for (PlayerControllerListener listener : getListeners()) {
            listener.onReset();
        }
    }

    /**
     * The player operations this controller uses. Times are in milliseconds and the buffer is a
     * percentage, as the per-mille conversions throughout expect.
     */
    public interface PlayerControl {

        void seekTo(int currentPosition);

        void start();

        int getDuration();

        int getCurrentPosition();

        boolean isPlaying();

        int getBufferPercentage();

        void pause();

        boolean canPause();

        void stopPlayback();
    }

    /**
     * Handles the progress and auto-hide messages. The WeakReference lets the view be collected
     * while messages are still queued.
     */
    private static class ControllerHandler extends Handler {
        private final WeakReference<PlayerControllerView> controllerRef;

        ControllerHandler(PlayerControllerView controller) {
            controllerRef = new WeakReference<PlayerControllerView>(controller);
        }


        @Override
        public void handleMessage(Message msg) {
            PlayerControllerView totalController = controllerRef.get();
            if (totalController != null) {
                // With no player, only message 2 for an image refreshes; message 1 does nothing,
                // so this handler never auto-hides a player-less controller.
                if (totalController.getPlayer() == null) {
                    // images have no player but still refresh on the progress message
                    if (msg.what == 2 && totalController.isImage()) {
                        totalController.refreshTimeDisplay();
                    }
                } else {
                    switch (msg.what) {
                        case 1:
                            // Without a menu, auto-hide is skipped while an effects panel is open;
                            // with a menu, it is skipped while the menu is open. Edit mode blocks
                            // hiding in both cases.
                            if (totalController.getFloatingActionMenu() == null) {
                                if (totalController.isControllerShowing() && totalController.getPlayerControllerEffectsView() != null &&
                                        (totalController.getPlayerControllerEffectsView().isFiltersShowing() || totalController.getPlayerControllerEffectsView().isSoundtracksShowing() || totalController.getPlayerControllerEffectsView().isMotionShowing())) {
                                    // effects are showing, so the controller stays
                                } else if (totalController.isControllerShowing() && !totalController.isEditMode()) {
                                    totalController.hide();
                                    if (!totalController.getGLSurface().getVRMode()) {
                                        // Outside VR, the full-screen seek bar takes the place of
                                        // the hidden controller.
                                        totalController.getPlayerFullScreenView().show();
                                    }
                                }
                            } else//check the floating menu status to see if fade out needs to happen
                            {
                                if (totalController.isControllerShowing() && !totalController.getFloatingActionMenu().isOpen() &&
                                        !totalController.isEditMode()) {
                                    totalController.hide();
                                    if (!totalController.getGLSurface().getVRMode()) {
                                        totalController.getPlayerFullScreenView().show();
                                    }
                                }
                            }
                            break;
                        case 2:
                            // This handler does not queue message 2 again itself, so each refresh
                            // needs a new send from another method.
                            if (!totalController.seeking && totalController.getPlayer().isPlaying()) {
                                totalController.refreshTimeDisplay();
                            }

                            break;
                    }
                }
            }
        }
    }

    /**
     * Seek bar track drawn on the 0..1000 progress scale: grey background, buffered part, played
     * part, heart segments and, with the motion panel open, the green speed selection. Drawing
     * also advances the open edit segment's duration.
     */
    private static class ProgressDrawable extends Drawable {
        private final WeakReference<PlayerControllerView> controllerRef;
        private final WeakReference<PlayerControllerEffectsView> overlayRef;
        private Paint paint;

        public ProgressDrawable(PlayerControllerView controller, PlayerControllerEffectsView overlay) {
            paint = new Paint();
            controllerRef = new WeakReference<PlayerControllerView>(controller);
            overlayRef = new WeakReference<PlayerControllerEffectsView>(overlay);
            // The revolver ring starts empty each time a new drawable is made.
            if (controllerRef.get().getRevolverProgressBar() != null) {
                controllerRef.get().getRevolverProgressBar().setProgress(0f);
            }
        }

        /**
         * SeekBar changes the drawable level as progress moves; invalidating makes draw run again
         * on each change.
         */
        @Override
        protected boolean onLevelChange(int level) {
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            // Image sources draw nothing, since they have no player.
            if (!PlaybackActivity.getVideoSrc().equals("IMAGE_SRC_LOCAL")) {
                PlayerControllerView totalController = controllerRef.get();
                PlayerControllerEffectsView effectsOverlay = overlayRef.get();
                int duration = totalController.getPlayer().getDuration();
                float progress = totalController.getSeekBar().getProgress();
                // Draw the grey bar
                paint.setColor(Color.GRAY);
                // 1000 is the right end of the scale, so the grey bar spans the full width.
                drawSegmentTo(canvas, 1000);
                // Draw the translucent light grey loading bar
                int buffer = totalController.getPlayer().getBufferPercentage();
                // A buffer of 60 percent becomes 600 on the scale.
                float bufferValue = (float) buffer / 100f;
                bufferValue = bufferValue * 1000;
                paint.setColor(Color.LTGRAY);
                // The low alpha applies only to the buffered bar; the next setColor sets the alpha
                // again along with the color.
                paint.setAlpha(64);
                drawSegmentTo(canvas, bufferValue);
                // Draw the white progress bar
                paint.setColor(Color.WHITE);
                drawSegmentTo(canvas, progress);

                float[] segments = totalController.getHeartSegmentArray();
                // The same conversion as getCurrentTimeInSeconds, computed from the progress read
                // for this frame.
                float animationPositionSeconds = (((float) progress / (float) 1000) *
                        totalController.getPlayer().getDuration()) * 0.001f;
                // Dividing (length + 1) by 2 also counts an open segment, so 5 entries give 3.
                int segmentCount = (segments.length + 1) / 2;
                int alphaIncrement = 155;

                if (segmentCount > 0) {
                    // Older segments are drawn fainter: with 3 segments the increment is 51,
                    // giving alphas 153, 204 and 255 from oldest to newest.
                    alphaIncrement = 155 / segmentCount;
                }
                if (totalController.clipCapturing) {
                }

                for (int i = 0; i < segments.length; i = i + 2) {
                    int alpha = 255 - (segmentCount - ((i + 1) / 2 + 1)) * alphaIncrement;
                    paint.setColor(alpha * 0x100 - 0x10000000);
                    // update segment end if its active and is last segment
                    if (i == segments.length - 1) {
                        // Reached only for an odd-length list, on its open last segment. Its
                        // running total is the session base plus the time since it began: base 100
                        // s, start 50 s and now 80 s give 130 s, shown as ring progress 130 / 240
                        // and the label 2:10.
                        if (totalController.clipCapturing || totalController.watchMeActive) {
                            if (segments.length % 2 != 0) {
                                totalController.heartEditDurationSeconds = totalController.heartEditBaseSeconds + (animationPositionSeconds - segments[i]);

                                if (totalController.getRevolverProgressBar() != null) {
                                    totalController.getRevolverProgressBar().setProgress(totalController.heartEditDurationSeconds / 240);
                                    totalController.setClipTime(Math.min(totalController.heartEditDurationSeconds, 240));//show only a maximum value
                                }
                                // disable edit of segment
                                if (totalController.heartEditDurationSeconds > 240) {
                                    // Past 240 s the open segment is closed through the toggle for
                                    // the active mode, which clamps its end. The limit flag is set
                                    // only afterwards, because the toggle does nothing once it is
                                    // set.
                                    if (totalController.clipCapturing) {
                                        totalController.setIsHeartEditing(false);
                                    } else {
                                        totalController.setIsFollowMeHeartEditing(false);
                                    }
                                    totalController.heartEditLimitReached = true;
                                    // The edit heading decides which mode's flag and grey icon are
                                    // reset.
                                    if (totalController.getPlayerNavView().getEditHeading().getText().toString()
                                            .equalsIgnoreCase(totalController.getResources().getString(R.string.clip_capture))) {
                                        totalController.clipCapturing = false;
                                        totalController.getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_clip_capture_grey);
                                    } else {
                                        totalController.watchMeActive = false;
                                        totalController.getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_watch_me_grey);
                                    }
                                }
                            }
                        }
                    }

                    // Segment times in seconds go back onto the scale: 45 s in a 180000 ms video
                    // gives 45 * 1000 / 180000 * 1000 = 250. An open segment ends at the current
                    // progress.
                    float scrubberLeft = ((segments[i] * 1000f / duration) * 1000f);
                    float scrubberRight = (i + 1 < segments.length) ? ((segments[i + 1] * 1000f / duration) * 1000f) : progress;
                    drawSegment(canvas, scrubberLeft, scrubberRight);
                }

                // The way point buttons are hidden on every draw.
                totalController.getPlayerNavView().getAddWayPointButton().setVisibility(INVISIBLE);
                totalController.getPlayerNavView().getDirectionWayPointButton().setVisibility(INVISIBLE);
                totalController.getPlayerNavView().getMethodWayPointButton().setVisibility(INVISIBLE);
                totalController.getPlayerNavView().getDelWayPointButton().setVisibility(INVISIBLE);


                if (effectsOverlay.isMotionShowing()) {
                    paint.setColor(Color.GREEN);

                    float[] segmentArray = effectsOverlay.getSpeedSegmentArray();

                    for (int i = 0; i < segmentArray.length; i = i + 2) {
                        float scrubberLeft = (segmentArray[i] * 1000f / duration) * 1000f;
                        float scrubberRight = (i + 1 < segmentArray.length) ? ((segmentArray[i + 1] * 1000f / duration) * 1000f) : progress;

                        drawSegment(canvas, scrubberLeft, scrubberRight);

                        int scrubberThickness = motionSeekBarSectionThickness;
                        int scrubberHeight = seekBarScrubberSize;
                        int scrubberRadius = seekBarCornerRadius;

                        // Handles are drawn at the first entry's left edge and at the last pair's
                        // right edge, as rounded bars of the motion section thickness and full
                        // scrubber height.
                        if (i == 0) {
                            Rect rect = getBounds();
                            float left = ((float) rect.left + (scrubberLeft / 1000f) * (float) rect.right);
                            float top = 0f;
                            float right = ((float) rect.left + (scrubberLeft / 1000f) * (float) rect.right) + scrubberThickness;
                            float bottom = scrubberHeight;

                            canvas.drawRoundRect(new RectF(left, top, right, bottom), scrubberRadius, scrubberRadius, paint);
                        }
                        if (i == segmentArray.length - 2) {
                            Rect rect = getBounds();
                            // The end handle is drawn 2 px further left than the start handle's
                            // offset.
                            float left = ((float) rect.left + (scrubberRight / 1000f) * (float) rect.right) - 2f;
                            float top = 0f;
                            float right = ((float) rect.left + (scrubberRight / 1000f) * (float) rect.right) + scrubberThickness - 2f;
                            float bottom = scrubberHeight;

                            canvas.drawRoundRect(new RectF(left, top, right, bottom), scrubberRadius, scrubberRadius, paint);
                        }
                    }
                }
                paint.setMaskFilter(null);
                paint.setStrokeWidth(2);
            }
        }

        public void drawSegmentTo(Canvas canvas, float value) {
            // Draws from the left end of the scale up to value.
            drawSegment(canvas, 0, value);
        }

        /**
         * Maps scale values to pixels across the bounds: with bounds 0..800, value 250 maps to x =
         * 200. Each bar sits at seekBarTopMargin with a height of seekBarThickness.
         */
        public void drawSegment(Canvas canvas, float left, float right) {
            Rect rect = getBounds();
            int height = seekBarThickness;
            int radius = seekBarCornerRadius;
            int pad = seekBarTopMargin;
            float modLeft = ((float) rect.left + (left / 1000f) * (float) rect.right);
            float modTop = pad;
            float modRight = ((float) rect.left + (right / 1000f) * (float) rect.right);
            float modBottom = pad + height;
            canvas.drawRoundRect(new RectF(modLeft, modTop, modRight, modBottom), radius, radius, paint);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            // not indicating transparency will cause a fully opaque background
            // to be drawn
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Toggles clip capture on each tap of the revolver toggle until the 240 s limit locks it.
     */
    public static class ClipCaptureClickListener implements View.OnClickListener {
        private final WeakReference<PlayerControllerView> controllerRef;

        public ClipCaptureClickListener(PlayerControllerView controller) {
            controllerRef = new WeakReference<PlayerControllerView>(controller);
        }

        public void onClick(View v) {
            PlayerControllerView totalController = controllerRef.get();
            if (!totalController.heartEditLimitReached) {

                if (!totalController.clipCapturing) {
                    startClipCapture(totalController);
                } else {
                    stopClipCapture(totalController);
                }
            }
        }
    }

    /**
     * Unlike clip capture, the toggle runs before watchMeActive flips, and turning capture on also
     * hides the done button.
     */
    private static class WatchMeClickListener implements View.OnClickListener {
        private final WeakReference<PlayerControllerView> controllerRef;

        public WatchMeClickListener(PlayerControllerView controller) {
            controllerRef = new WeakReference<PlayerControllerView>(controller);
        }

        public void onClick(View v) {
            PlayerControllerView totalController = controllerRef.get();
            if (!totalController.heartEditLimitReached) {

                if (!totalController.watchMeActive) {
                    totalController.setIsFollowMeHeartEditing(true);
                    totalController.watchMeActive = true;
                    totalController.getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_watch_me_green);
                    totalController.getPlayerNavView().getDoneButton().setVisibility(INVISIBLE);
                } else {
                    totalController.setIsFollowMeHeartEditing(false);
                    totalController.watchMeActive = false;
                    totalController.getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_watch_me_grey);
                }

            }
        }
    }

    /**
     * After the first tap stillCaptureEnabled stays true, so later taps do nothing until it is set
     * false again. The ring animates to full over 300 ms and the listeners are asked to capture.
     */
    private static class StillCaptureClickListener implements View.OnClickListener {
        private final WeakReference<PlayerControllerView> controllerRef;

        public StillCaptureClickListener(PlayerControllerView controller) {
            controllerRef = new WeakReference<PlayerControllerView>(controller);
        }

        public void onClick(View v) {
            PlayerControllerView totalController = controllerRef.get();
            if (!totalController.isStillCaptureEnabled()) {
                totalController.setStillCaptureEnabled(true);
                totalController.getRevolverToggleImageView().setBackgroundResource(R.drawable.fly_icon_still_capture_green);
                if (totalController.getRevolverProgressBar() != null) {
                    ObjectAnimator progressAnimator = ObjectAnimator.
                            ofFloat(totalController.getRevolverProgressBar(), "progress", 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f);
                    progressAnimator.setDuration(300);
                    progressAnimator.setInterpolator(new DecelerateInterpolator());
                    progressAnimator.start();
                }

                for (PlayerControllerListener listener : totalController.getListeners()) {
                    listener.onStillCapture();
                }
            }
        }
    }
}
