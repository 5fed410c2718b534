/*
 * Shows a full-screen overlay inside a given container that lets the user pick one of four
 * still-capture styles, then sets up the player for the chosen style. show stores the container
 * and player, inflates the layout, and binds every view and listener. attach then adds this view
 * to the container, hides the compass and autopilot seekbar, and greys out options the media
 * cannot use; detach removes the view again. Touch and click listeners lead to the start methods,
 * and the square and rectangle options first pass through a dialog that sets the renderer's
 * tiny-planet flag. The chosen mode string, held in stillCaptureMode, is what
 * updateOverlayForMode, restartCapture and startCapture switch on.
 */
package com.syvolin.library360.playerOverlayViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvolin.library360.R;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.flyfonttextviews.FlySansRegularTextView;
import com.syvolin.library360.utils.LibraryCommonUtils;

/**
 * Overlay for choosing a still-capture style (circle, square, rectangle, panorama) over a
 * PlayerControllerView. show binds it to a container and player, attach attaches it to that
 * container, and detach detaches it.
 */
public class PlayerOverlayController extends FrameLayout {

    private static final String tag = PlayerOverlayController.class.getSimpleName();
    /**
     * Kept from the constructor and used both to get the layout inflater and to build the style
     * dialog.
     */
    private Context context;
    private View controllerView;
    private ViewGroup overlayContainer;
    private PlayerControllerView player;
    /**
     * videoWidth and videoHeight are stored by show; within this class only their getters read
     * them.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Null until a start method or the setter runs, and set back to null by cancelCapture. The
     * switches compare it against the four STILL_CAPTURE_MODE_ strings, so any other value matches
     * no case.
     */
    private String stillCaptureMode = null;
    private ImageView cancelImageView;
    /**
     * True after attach has added the view and false after detach. It is a flag set by those two
     * methods, not a check of the view's real parent.
     */
    private boolean controllerShowing;
    /**
     * Starts true, so restoreCylinderLayout does nothing until startPanoramicCapture has switched
     * the content type and cleared the flag.
     */
    private boolean cylinderLayout = true;
    /**
     * Only stored and returned here; nothing in this class reads it to change behaviour.
     */
    private boolean stillCaptureShare = false;
    private FrameLayout stillCaptureOverlay;
    /**
     * The left and right square bands are shown only in square mode; attach and every other mode
     * hide them.
     */
    private FrameLayout leftSquareOverlay;
    private FrameLayout rightSquareOverlay;
    private ImageView circleView;
    private ImageView squareView;
    private ImageView rectangleView;
    private ImageView panoramaView;
    private FlySansRegularTextView circleViewText;
    private FlySansRegularTextView panoramaViewText;
    /**
     * Stroke width in pixels, computed once from 3 through dpToPx and shared by every setStroke
     * call, so the highlighted and plain outlines always have the same thickness.
     */
    private int strokeWidth;

    public boolean isStillCaptureShare() {
        return stillCaptureShare;
    }

    public void setStillCaptureShare(boolean stillCaptureShare) {
        this.stillCaptureShare = stillCaptureShare;
    }

    public FrameLayout getStillCaptureOverlayLayout() {
        return stillCaptureOverlay;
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

    public String getStillCaptureMode() {
        return stillCaptureMode;
    }

    public void setStillCaptureMode(String stillCaptureMode) {
        this.stillCaptureMode = stillCaptureMode;
    }

    public ImageView getCancelImageView() {
        return cancelImageView;
    }

    public void setCancelImageView(ImageView imageView) {
        this.cancelImageView = imageView;
    }

    public void setControllerShowing(boolean controllerShowing) {
        this.controllerShowing = controllerShowing;
    }

    @Override
    public void onFinishInflate() {
        // controllerView is set only by createOverlayView, so this rebinds only when show ran
        // before inflation finished.
        if (controllerView != null)
            bindViews(controllerView);
        super.onFinishInflate();
    }

    public PlayerOverlayController(Context context) {
        super(context);
        this.context = context;
        // Computed before any binding because bindViews calls resetStrokeColors, which needs this
        // width.
        strokeWidth = LibraryCommonUtils.dpToPx(context, 3);
        Log.i(tag, tag);
    }

    /**
     * Must run before attach, detach, any start method or any capture call. Those methods use
     * player and the bound views without checking them. width and height are only stored.
     */
    public void show(ViewGroup container, PlayerControllerView paramVideoPlayer, int width, int height) {
        overlayContainer = container;
        player = paramVideoPlayer;
        setVideoWidth(width);
        setVideoHeight(height);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Clears earlier content so repeated show calls leave exactly one inflated overlay.
        removeAllViews();
        addView(createOverlayView(), frameParams);
    }

    protected View createOverlayView() {
        LayoutInflater localInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a root, so its layout params come from the addView call in show.
        controllerView = localInflater.inflate(R.layout.fly_player_controller_still_capture_overlays, null);
        bindViews(controllerView);
        return controllerView;
    }

    /**
     * Only the cancel view is null-checked. The option views and the two texts are used at once,
     * so the layout must contain them. Their backgrounds must be GradientDrawable, or the casts in
     * resetStrokeColors throw ClassCastException. Circle and panorama get a touch listener as well
     * as a click listener, so only those two get the green highlight when touched.
     */
    private void bindViews(View view) {
        stillCaptureOverlay = (FrameLayout) view.findViewById(R.id.still_capture_overlay);
        leftSquareOverlay = (FrameLayout) view.findViewById(R.id.left_square_overlay);
        rightSquareOverlay = (FrameLayout) view.findViewById(R.id.right_square_overlay);
        setCancelImageView((ImageView) view.findViewById(R.id.cancel));
        if (getCancelImageView() != null)
            getCancelImageView().setOnClickListener(cancelClickListener);
        circleView = (ImageView) view.findViewById(R.id.circle_view);
        circleView.setOnTouchListener(circleTouchListener);
        circleView.setOnClickListener(circleClickListener);
        squareView = (ImageView) view.findViewById(R.id.square_view);
        squareView.setOnClickListener(squareClickListener);
        rectangleView = (ImageView) view.findViewById(R.id.rectangle_view);
        rectangleView.setOnClickListener(rectangleClickListener);
        panoramaView = (ImageView) view.findViewById(R.id.panorama_view);
        panoramaView.setOnTouchListener(panoramaTouchListener);
        panoramaView.setOnClickListener(panoramaClickListener);

        circleViewText = (FlySansRegularTextView) view.findViewById(R.id.circle_view_text);
        panoramaViewText = (FlySansRegularTextView) view.findViewById(R.id.panorama_view_text);

        // Every fresh inflation starts with all four options outlined in white before any touch
        // highlights one.
        resetStrokeColors();
        afterBind();
    }

    /**
     * Sets the outline of all four option backgrounds to white at strokeWidth, changing the
     * drawables in place. Called from bindViews and from detach, so no option stays highlighted.
     */
    public void resetStrokeColors() {
        ((GradientDrawable) squareView.getBackground()).setStroke(strokeWidth, getResources().getColor(R.color.fly_color_white));
        ((GradientDrawable) rectangleView.getBackground()).setStroke(strokeWidth, getResources().getColor(R.color.fly_color_white));
        ((GradientDrawable) panoramaView.getBackground()).setStroke(strokeWidth, getResources().getColor(R.color.fly_color_white));
        ((GradientDrawable) circleView.getBackground()).setStroke(strokeWidth, getResources().getColor(R.color.fly_color_white));
    }

    /**
     * Called as the last step of bindViews, once every view field is set; it does nothing here.
     */
    private void afterBind() {
    }

    public void attach() {
        // Does nothing until show has stored a container. The overlay views used below are also
        // bound only by show.
        if (this.overlayContainer != null) {
            player.getPlayerNavView().getCompassButton().setVisibility(View.INVISIBLE);
            player.getPlayerNavView().getAutopilotSeekbar().setVisibility(View.INVISIBLE);
            // The picker is made visible and both square bands are hidden, so bands left by an
            // earlier square capture are cleared.
            stillCaptureOverlay.setVisibility(View.VISIBLE);
            leftSquareOverlay.setVisibility(View.INVISIBLE);
            rightSquareOverlay.setVisibility(View.INVISIBLE);
            // These are FrameLayout's params: the overlay fills the container and is centred.
            LayoutParams localParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            // A view can have only one parent, and addView throws if this is still attached.
            // Detaching first lets repeated attach calls re-add without error.
            if (getParent() != null)
                ((ViewGroup) getParent()).removeView(this);
            this.overlayContainer.addView(this, localParams);
            setControllerShowing(true);

            // For images only the circle option is disabled and faded to 0.2 alpha. The panorama
            // option keeps whatever enabled state and alpha an earlier attach gave it.
            if (player.isImage()) {
                circleView.setEnabled(false);
                circleView.setAlpha(0.2f);
                circleViewText.setAlpha(0.2f);
            } else {
                // For video, a projection type of "planar" disables and fades both circle and
                // panorama. Any other type enables both and restores full alpha.
                if (player.getGLSurface().getPanoInternals().getProjectionParams().get("type").equals("planar")) {
                    circleView.setEnabled(false);
                    circleView.setAlpha(0.2f);
                    panoramaView.setEnabled(false);
                    panoramaView.setAlpha(0.2f);
                    circleViewText.setAlpha(0.2f);
                    panoramaViewText.setAlpha(0.2f);
                } else {
                    circleView.setEnabled(true);
                    circleView.setAlpha(1f);
                    panoramaView.setEnabled(true);
                    panoramaView.setAlpha(1f);
                    circleViewText.setAlpha(1f);
                    panoramaViewText.setAlpha(1f);
                }
            }
        }
    }

    public boolean isControllerShowing() {
        return controllerShowing;
    }

    /**
     * Runs only after show. Strokes are reset so the next showing starts with no highlighted
     * option. The compass comes back only when every object in the chain is present and the
     * compass is enabled. The autopilot seekbar hidden by attach is not restored here.
     */
    public void detach() {
        if (this.overlayContainer != null) {
            resetStrokeColors();
            cancelImageView.setVisibility(View.INVISIBLE);
            if (player.getGLSurface() != null &&
                    player.getGLSurface().getSourceRenderer() != null &&
                    player.getGLSurface().getSourceRenderer().getActiveRenderer() != null &&
                    player.getGLSurface().getSourceRenderer().getActiveRenderer().isAutopilotAvailable() &&
                    player.getPlayerNavView() != null) {
                player.getPlayerNavView().getCompassButton().setVisibility(View.VISIBLE);
            }
            // A failed removal is logged and ignored, and the showing flag is still cleared
            // afterwards.
            try {
                this.overlayContainer.removeView(this);
            } catch (IllegalArgumentException e) {
                Log.w("PlayerOverlayController", "already removed");
            }
            setControllerShowing(false);
        }
    }

    /**
     * Lists the items of R.array.image_capture_style in a dark dialog. Item 0 turns tiny planet
     * off, item 1 turns it on, and any other index leaves the flag alone. The flag must be set
     * before the start method runs, because square and rectangular capture read isTinyPlanet to
     * choose their view parameters. For example, choosing item 1 from the square option sets tiny
     * planet, and startSquareCapture then applies applySquarePanoParams. Closing the dialog
     * without choosing starts nothing.
     */
    private void showCaptureStyleDialog(final String mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(context.getResources().getString(R.string.still_capture_tiny_planet_dialog_heading));
        builder.setItems(R.array.image_capture_style, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        player.getGLSurface().getSourceRenderer().getActiveRenderer().setTinyPlanet(false);
                        break;
                    }
                    case 1: {
                        player.getGLSurface().getSourceRenderer().getActiveRenderer().setTinyPlanet(true);
                        break;
                    }
                }
                if (mode.equals("STILL_CAPTURE_MODE_RECTANGLULAR")) {
                    startRectangularCapture();
                } else if (mode.equals("STILL_CAPTURE_MODE_SQUARE")) {
                    startSquareCapture();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Clears the mode first, so a later updateOverlayForMode skips its switch. Then it hides the
     * picker, leaves edit mode, and runs exitCapture (detach, full-screen view, controls). Tiny
     * planet is turned off last, and only if it was on. After this, restartCapture and
     * startCapture have no mode to switch on.
     */
    public void cancelCapture() {
        setStillCaptureMode(null);
        stillCaptureOverlay.setVisibility(View.INVISIBLE);
        player.exitEditMode();
        exitCapture();
        if (player.getGLSurface().getSourceRenderer().getActiveRenderer().isTinyPlanet())
            player.getGLSurface().getSourceRenderer().getActiveRenderer().setTinyPlanet(false);
    }

    /**
     * Sets fixed pan, tilt and field-of-view values on the pano internals. Used by circular and
     * panoramic capture, and by square and rectangular capture when tiny planet is off.
     */
    public void applyDefaultPanoParams() {
        player.getGLSurface().getPanoInternals().setPan(270);
        player.getGLSurface().getPanoInternals().setTilt(20);
        player.getGLSurface().getPanoInternals().setVfov(67);
        player.getGLSurface().getPanoInternals().setHfov(120);
    }

    /**
     * The tiny-planet variant: it uses the same four setters with other fixed values. Chosen by
     * square and rectangular capture only when isTinyPlanet is true.
     */
    public void applySquarePanoParams() {
        player.getGLSurface().getPanoInternals().setPan(90);
        player.getGLSurface().getPanoInternals().setTilt(90);
        player.getGLSurface().getPanoInternals().setVfov(250);
        player.getGLSurface().getPanoInternals().setHfov(250);

    }

    /**
     * detach runs first, then the full-screen view refresh, then the player controls are shown.
     */
    public void exitCapture() {
        detach();
        player.getPlayerFullScreenView().show();
        player.show();
    }

    private OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cancel icon ends the whole capture flow, not just the picker.
            cancelCapture();
        }
    };


    private OnClickListener circleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Circle starts at once with no style dialog, so the tiny-planet flag keeps whatever
            // value it already had.
            startCircularCapture();
        }
    };

    private OnClickListener squareClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The string passed here must equal the one compared in showCaptureStyleDialog, or the
            // dialog sets the flag but starts no capture.
            showCaptureStyleDialog("STILL_CAPTURE_MODE_SQUARE");
        }
    };

    private OnClickListener rectangleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showCaptureStyleDialog("STILL_CAPTURE_MODE_RECTANGLULAR");
        }
    };

    private OnClickListener panoramaClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Panorama, like circle, skips the style dialog.
            startPanoramicCapture();
        }
    };

    private View.OnTouchListener circleTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ((GradientDrawable) squareView.getBackground()).setStroke(strokeWidth, getResources().getColor(R.color.fly_color_white));
            ((GradientDrawable) rectangleView.getBackground()).setStroke(strokeWidth, getResources().getColor(R.color.fly_color_white));
            ((GradientDrawable) panoramaView.getBackground()).setStroke(strokeWidth, getResources().getColor(R.color.fly_color_white));
            ((GradientDrawable) circleView.getBackground()).setStroke(strokeWidth, getResources().getColor(R.color.fly_color_green));
            // ACTION_UP fires the click listener, which starts circular capture, and is consumed
            // so the view does not click again. Other events are left unconsumed, so the view's
            // own touch handling still runs.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    v.performClick();
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * Same as the circle listener but highlights panorama. The strokes are changed on every event,
     * including move and cancel, so a touch that slides off and never clicks still leaves panorama
     * green.
     */
    private View.OnTouchListener panoramaTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ((GradientDrawable) squareView.getBackground()).setStroke(strokeWidth, getResources().getColor(R.color.fly_color_white));
            ((GradientDrawable) rectangleView.getBackground()).setStroke(strokeWidth, getResources().getColor(R.color.fly_color_white));
            ((GradientDrawable) circleView.getBackground()).setStroke(strokeWidth, getResources().getColor(R.color.fly_color_white));
            ((GradientDrawable) panoramaView.getBackground()).setStroke(strokeWidth, getResources().getColor(R.color.fly_color_green));

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    v.performClick();
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * Sets the mode, hides the picker, turns autopilot off, applies the default view, and undoes
     * any panoramic cylinder layout. The heading text is set and then hidden, and the back button
     * is hidden. For video the apply button is hidden and the full-screen view shown. For images
     * the cardboard and settings buttons are hidden, and cancel and apply are shown. The overlay
     * stays attached with only its picker hidden.
     */
    public void startCircularCapture() {
        this.setStillCaptureMode("STILL_CAPTURE_MODE_CIRCULAR");
        stillCaptureOverlay.setVisibility(View.INVISIBLE);
        player.getGLSurface().getSourceRenderer().getActiveRenderer().setAutopilotEnabled(false);
        applyDefaultPanoParams();
        restoreCylinderLayout();
        player.getPlayerNavView().getEditHeading().setText(R.string.still_capture);
        player.getPlayerNavView().getEditHeading().setVisibility(View.GONE);
        player.getPlayerNavView().getBackButton().setVisibility(View.GONE);
        if (!player.isImage()) {
            player.getPlayerNavView().getApplyButton().setVisibility(View.GONE);
            player.getPlayerFullScreenView().show();
        } else {
            player.getPlayerNavView().getCardboardButton().setVisibility(View.GONE);
            player.getPlayerNavView().getSettingsButton().setVisibility(View.GONE);
            player.getPlayerNavView().getCancelButton().setVisibility(View.VISIBLE);
            player.getPlayerNavView().getApplyButton().setVisibility(View.VISIBLE);
        }
        player.show();
        player.getPlayerControllerOverlayTutorialView().showTutorial(PlayerControllerOverlayTutorialView.TutorialNavPointers.SELECT_STILL_CAPTURE, "STILL_CAPTURE");
    }

    public void startSquareCapture() {
        this.setStillCaptureMode("STILL_CAPTURE_MODE_SQUARE");
        stillCaptureOverlay.setVisibility(View.INVISIBLE);
        // Square adds two dark translucent side bands. updateOverlayForMode later turns them
        // opaque black.
        leftSquareOverlay.setVisibility(View.VISIBLE);
        rightSquareOverlay.setVisibility(View.VISIBLE);
        leftSquareOverlay.setBackgroundResource(R.color.fly_color_black_dark_transparent);
        rightSquareOverlay.setBackgroundResource(R.color.fly_color_black_dark_transparent);
        player.getGLSurface().getSourceRenderer().getActiveRenderer().setAutopilotEnabled(false);
        // Reads the flag set by the style dialog. With tiny planet on, the wider parameters apply;
        // otherwise the default ones do.
        if (player.getGLSurface().getSourceRenderer().getActiveRenderer().isTinyPlanet()) {
            applySquarePanoParams();
        } else
            applyDefaultPanoParams();
        restoreCylinderLayout();
        player.getPlayerNavView().getEditHeading().setText(R.string.still_capture);
        player.getPlayerNavView().getEditHeading().setVisibility(View.GONE);
        player.getPlayerNavView().getBackButton().setVisibility(View.GONE);
        if (!player.isImage()) {
            player.getPlayerNavView().getApplyButton().setVisibility(View.GONE);
            player.getPlayerFullScreenView().show();
        } else {
            player.getPlayerNavView().getCardboardButton().setVisibility(View.GONE);
            player.getPlayerNavView().getSettingsButton().setVisibility(View.GONE);
            player.getPlayerNavView().getCancelButton().setVisibility(View.VISIBLE);
            player.getPlayerNavView().getApplyButton().setVisibility(View.VISIBLE);
        }
        player.show();
        player.getPlayerControllerOverlayTutorialView().showTutorial(PlayerControllerOverlayTutorialView.TutorialNavPointers.SELECT_STILL_CAPTURE, "STILL_CAPTURE");
    }

    /**
     * Same sequence as square capture without the side bands. They stay as attach or an earlier
     * mode left them.
     */
    public void startRectangularCapture() {
        this.setStillCaptureMode("STILL_CAPTURE_MODE_RECTANGLULAR");
        stillCaptureOverlay.setVisibility(View.INVISIBLE);
        player.getGLSurface().getSourceRenderer().getActiveRenderer().setAutopilotEnabled(false);
        if (player.getGLSurface().getSourceRenderer().getActiveRenderer().isTinyPlanet()) {
            applySquarePanoParams();
        } else
            applyDefaultPanoParams();
        restoreCylinderLayout();
        player.getPlayerNavView().getEditHeading().setText(R.string.still_capture);
        player.getPlayerNavView().getEditHeading().setVisibility(View.GONE);
        player.getPlayerNavView().getBackButton().setVisibility(View.GONE);
        if (!player.isImage()) {
            player.getPlayerNavView().getApplyButton().setVisibility(View.GONE);
            player.getPlayerFullScreenView().show();
        } else {
            player.getPlayerNavView().getCardboardButton().setVisibility(View.GONE);
            player.getPlayerNavView().getSettingsButton().setVisibility(View.GONE);
            player.getPlayerNavView().getCancelButton().setVisibility(View.VISIBLE);
            player.getPlayerNavView().getApplyButton().setVisibility(View.VISIBLE);
        }
        player.show();
        player.getPlayerControllerOverlayTutorialView().showTutorial(PlayerControllerOverlayTutorialView.TutorialNavPointers.SELECT_STILL_CAPTURE, "STILL_CAPTURE");
    }

    public void startPanoramicCapture() {
        this.setStillCaptureMode("STILL_CAPTURE_MODE_PANORAMIC");
        stillCaptureOverlay.setVisibility(View.INVISIBLE);
        player.getGLSurface().getSourceRenderer().getActiveRenderer().setAutopilotEnabled(false);
        applyDefaultPanoParams();
        // Switches to the cylinder content type only while the flag is true, then clears it, so
        // repeated panoramic starts do not set it again. Trace: circular, then panoramic, then
        // circular. Flag true, cylinder set and flag false, then restoreCylinderLayout sets
        // perspective and flag true.
        if (cylinderLayout) {
            player.getGLSurface().getPanoInternals().setContentType("layoutStyleCylinder");
            player.getGLSurface().getPanoInternals().setSensorActive(true);
            cylinderLayout = false;
        }
        player.getPlayerNavView().getEditHeading().setText(R.string.still_capture);
        player.getPlayerNavView().getEditHeading().setVisibility(View.GONE);
        player.getPlayerNavView().getBackButton().setVisibility(View.GONE);
        if (!player.isImage()) {
            player.getPlayerNavView().getApplyButton().setVisibility(View.GONE);
            player.getPlayerFullScreenView().show();
        } else {
            player.getPlayerNavView().getCardboardButton().setVisibility(View.GONE);
            player.getPlayerNavView().getSettingsButton().setVisibility(View.GONE);
            player.getPlayerNavView().getCancelButton().setVisibility(View.VISIBLE);
            player.getPlayerNavView().getApplyButton().setVisibility(View.VISIBLE);
        }
        player.show();
        player.getPlayerControllerOverlayTutorialView().showTutorial(PlayerControllerOverlayTutorialView.TutorialNavPointers.SELECT_STILL_CAPTURE, "STILL_CAPTURE");
    }

    /**
     * Does nothing unless startPanoramicCapture cleared the flag. Otherwise it returns the content
     * type to perspective, keeps the sensor active, and sets the flag again.
     */
    public void restoreCylinderLayout() {
        if (!cylinderLayout) {
            player.getGLSurface().getPanoInternals().setContentType("layoutStylePerspective");
            player.getGLSurface().getPanoInternals().setSensorActive(true);
            cylinderLayout = true;
        }
    }

    /**
     * Always hides the picker. With a null mode the square bands are left as they are. Square
     * shows both bands with an opaque black background. The other three modes hide them, and an
     * unknown string changes nothing more.
     */
    public void updateOverlayForMode() {
        stillCaptureOverlay.setVisibility(View.INVISIBLE);
        if (getStillCaptureMode() != null) {
            switch (getStillCaptureMode()) {
                case "STILL_CAPTURE_MODE_CIRCULAR": {
                    leftSquareOverlay.setVisibility(View.INVISIBLE);
                    rightSquareOverlay.setVisibility(View.INVISIBLE);
                    break;
                }
                case "STILL_CAPTURE_MODE_SQUARE": {
                    leftSquareOverlay.setVisibility(View.VISIBLE);
                    rightSquareOverlay.setVisibility(View.VISIBLE);
                    leftSquareOverlay.setBackgroundResource(R.color.fly_color_black);
                    rightSquareOverlay.setBackgroundResource(R.color.fly_color_black);
                    break;
                }
                case "STILL_CAPTURE_MODE_RECTANGLULAR": {
                    leftSquareOverlay.setVisibility(View.INVISIBLE);
                    rightSquareOverlay.setVisibility(View.INVISIBLE);
                    break;
                }
                case "STILL_CAPTURE_MODE_PANORAMIC": {
                    leftSquareOverlay.setVisibility(View.INVISIBLE);
                    rightSquareOverlay.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * The mode must not be null: a switch on a null String throws NullPointerException, which
     * cancelCapture makes possible. Each case reruns its start method before calling
     * player.onStillCaptureSaved, and an unknown mode does neither.
     */
    public void restartCapture() {
        switch (getStillCaptureMode()) {
            case "STILL_CAPTURE_MODE_CIRCULAR": {
                startCircularCapture();
                player.onStillCaptureSaved();
                break;
            }
            case "STILL_CAPTURE_MODE_SQUARE": {
                startSquareCapture();
                player.onStillCaptureSaved();

                break;
            }
            case "STILL_CAPTURE_MODE_RECTANGLULAR": {
                startRectangularCapture();
                player.onStillCaptureSaved();
                break;
            }
            case "STILL_CAPTURE_MODE_PANORAMIC": {
                startPanoramicCapture();
                player.onStillCaptureSaved();
                break;
            }
        }
    }

    public void startCapture() {
        player.getPlayerControllerEffectsView().resetEffects();
        player.getGLSurface().getPanoInternals().getSourceRenderer().setEffectsChanged(true);
        // Same null rule as restartCapture. Effects are reset and marked changed before the
        // switch, even when no case matches. player.startStillCaptureMode runs only after the
        // start method has set up the nav buttons and called player.show.
        switch (getStillCaptureMode()) {
            case "STILL_CAPTURE_MODE_CIRCULAR": {
                startCircularCapture();
                player.startStillCaptureMode();
                break;
            }
            case "STILL_CAPTURE_MODE_SQUARE": {
                startSquareCapture();
                player.startStillCaptureMode();
                break;
            }
            case "STILL_CAPTURE_MODE_RECTANGLULAR": {
                startRectangularCapture();
                player.startStillCaptureMode();
                break;
            }
            case "STILL_CAPTURE_MODE_PANORAMIC": {
                startPanoramicCapture();
                player.startStillCaptureMode();
                break;
            }
        }
    }

    /**
     * Only passes the call on; the option views inside keep their own enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Accessibility events report the player controller's class name, so the overlay is
        // presented as that kind of view.
        event.setClassName(PlayerControllerView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Node info reports the same class name as the event above, so both accessibility paths
        // agree.
        info.setClassName(PlayerControllerView.class.getName());
    }
}
