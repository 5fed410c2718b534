/*
 * Shows a full-screen clip capture overlay with three visual states: preparing filters, edit in
 * progress and edit preview. attachOverlay must run first: it stores the container and the
 * PlayerControllerView, inflates the layout and binds the child views through bindViews. showState
 * then chooses which children are visible and attaches the view to the container. hideOverlay
 * hides all the children and detaches the view, and both methods keep controllerShowing in step.
 * Clicks on cancel and preview are passed to every listener the controller returns.
 */
package com.syvolin.library360.playerOverlayViews;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.library360.R;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.listeners.PlayerControllerListener;
import com.syvolin.library360.playerControllerUtils.PlayerCircularProgressBar;
import com.syvolin.library360.utils.AppFlags;

public class ClipCaptureOverlayView extends FrameLayout {
    private static final String TAG=ClipCaptureOverlayView.class.getSimpleName();
    private ImageView editCancelImageView;
    private ImageView editProgress;
    private ImageView editPreview;
    private TextView clipCompleteText;
    private TextView clipPreviewText;
    private TextView clipProcessingText;
    private PlayerCircularProgressBar playerCircularProgressBar;
    private ViewGroup overlayContainer;
    private View overlayView;
    /**
     * True between a showState call and the next hideOverlay, and only while overlayContainer is
     * set, since both methods do nothing without it.
     */
    private boolean controllerShowing;
    private PlayerControllerView controller;
    private Context context;

    public ImageView getEditCancelImageView() {
        return editCancelImageView;
    }

    public void setEditCancelImageView(ImageView editCancelImageView) {
        this.editCancelImageView = editCancelImageView;
    }

    public PlayerCircularProgressBar getPlayerCircularProgressBar() {
        return playerCircularProgressBar;
    }

    public void setPlayerCircularProgressBar(PlayerCircularProgressBar playerCircularProgressBar) {
        this.playerCircularProgressBar = playerCircularProgressBar;
    }

    public TextView getClipProcessingText() {
        return clipProcessingText;
    }

    public void setClipProcessingText(TextView clipProcessingText) {
        this.clipProcessingText = clipProcessingText;
    }

    public TextView getClipPreviewText() {
        return clipPreviewText;
    }

    public void setClipPreviewText(TextView clipPreviewText) {
        this.clipPreviewText = clipPreviewText;
    }

    public TextView getClipComplete() {
        return clipCompleteText;
    }

    public void setClipCompleteText(TextView clipCompleteText) {
        this.clipCompleteText = clipCompleteText;
    }

    public ImageView getEditProgress() {
        return editProgress;
    }

    public void setEditProgress(ImageView editProgress) {
        this.editProgress = editProgress;
    }

    public ImageView getEditPreview() {
        return editPreview;
    }

    public void setEditPreview(ImageView editPreview) {
        this.editPreview = editPreview;
    }

    public void setControllerShowing(boolean controllerShowing) {
        this.controllerShowing = controllerShowing;
    }

    public ClipCaptureOverlayView(Context context) {
        super(context);
        this.context = context;
        Log.i(TAG,TAG);
    }

    /**
     * Binds the child views again only after inflateOverlay has stored overlayView; before that,
     * overlayView is null and the call just passes on to FrameLayout.
     */
    @Override
    public void onFinishInflate() {
        if (overlayView!=null){
            bindViews(overlayView);
        }
        super.onFinishInflate();
    }

    /**
     * Stores the container and controller that showState, hideOverlay and the notify methods read,
     * so it must run before them. removeAllViews drops any overlay inflated earlier, so a second
     * call leaves one child, not two. Each call inflates fresh views and points the getters at
     * them.
     */
    public void attachOverlay(ViewGroup overlayContainer, PlayerControllerView controller) {
        this.overlayContainer = overlayContainer;
        this.controller = controller;
        LayoutParams attachedLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        removeAllViews();
        addView(inflateOverlay(), attachedLayoutParams);
    }
    /**
     * Inflates with a null root, so root layout parameters from the XML are not applied;
     * attachOverlay supplies MATCH_PARENT instead. The result is also kept in overlayView for
     * onFinishInflate.
     */
    protected View inflateOverlay() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.fly_player_controller_clip_capture_overlays, null);
        bindViews(overlayView);
        return overlayView;
    }



    /**
     * Looks up each child by id and stores it through its setter. An id missing from the layout
     * leaves that field null, so each wiring step checks for null first. The progress bar's
     * transparent sweep angle starts at 0.
     */
    private void bindViews(View overlayView) {
        setEditCancelImageView((ImageView) overlayView.findViewById(R.id.cancel));
        if (getEditCancelImageView() != null) {
            getEditCancelImageView().requestFocus();
            getEditCancelImageView().setOnClickListener(editCancelClickListener);
        }
        setEditPreview((ImageView) overlayView.findViewById(R.id.edit_preview));
        if (getEditPreview() != null) {
            getEditPreview().requestFocus();
            getEditPreview().setOnClickListener(editPreviewClickListener);
        }
        setEditProgress((ImageView) overlayView.findViewById(R.id.edit_progress));
        if (getEditProgress() != null) {
            getEditProgress().requestFocus();
            getEditProgress().setOnClickListener(editProgressClickListener);
        }
        setPlayerCircularProgressBar((PlayerCircularProgressBar) overlayView.findViewById(R.id.holoCircularProgressBar));
        if (getPlayerCircularProgressBar() != null) {
            getPlayerCircularProgressBar().setDrawTransparentCircleSweepAngle(0);
        }
        setClipCompleteText((TextView) overlayView.findViewById(R.id.clip_complete_text));
        setClipPreviewText((TextView) overlayView.findViewById(R.id.clip_preview_text));
        setClipProcessingText((TextView) overlayView.findViewById(R.id.clip_processing_text));


        // Runs after the per-view wiring and sets the preview and progress listeners again, this
        // time also setting each view's enabled flag.
        applyClickListeners();
    }

    /**
     * A view is enabled only when its listener is non-null. Both listener fields are assigned when
     * the object is built, so both views end enabled here.
     */
    private void applyClickListeners() {
        if (getEditPreview() != null) {
            getEditPreview().setOnClickListener(editPreviewClickListener);
            getEditPreview().setEnabled(editPreviewClickListener != null);
        }
        if (getEditProgress() != null) {
            getEditProgress().setOnClickListener(editProgressClickListener);
            getEditProgress().setEnabled(editProgressClickListener != null);
        }
    }
    // Hides the other state's views, shows this state's views and attaches the overlay to its container
    public void showState(String clip_flags){
        // With no container set, the call does nothing and controllerShowing is unchanged. An
        // unknown flag matches no case: the visibilities stay as they were, but the view is still
        // attached and marked showing.
        if (overlayContainer != null) {
            switch (clip_flags){
                // Same as SHOW_EDIT_PROGRESS, plus setting the processing text to
                // filters_preparing. Each view shown here is first set INVISIBLE and then VISIBLE,
                // so it ends visible.
                case "SHOW_PREPARE_FILTERS":
                    getEditPreview().setVisibility(INVISIBLE);
                    getClipComplete().setVisibility(INVISIBLE);
                    getClipPreviewText().setVisibility(INVISIBLE);
                    getEditProgress().setVisibility(INVISIBLE);
                    // editProgress stays INVISIBLE when AppFlags.whiteLabeled is true; otherwise
                    // it ends VISIBLE.
                    if(!AppFlags.whiteLabeled){
                    getEditProgress().setVisibility(ImageView.VISIBLE);}
                    getClipProcessingText().setText(R.string.filters_preparing);
                    getClipProcessingText().setVisibility(INVISIBLE);
                    getClipProcessingText().setVisibility(TextView.VISIBLE);
                    getPlayerCircularProgressBar().setVisibility(INVISIBLE);
                    getPlayerCircularProgressBar().setVisibility(PlayerCircularProgressBar.VISIBLE);
                    break;
                // Leaves the processing text at whatever was last set, for example the
                // filters_preparing string after a SHOW_PREPARE_FILTERS call.
                case "SHOW_EDIT_PROGRESS":
                    getEditPreview().setVisibility(INVISIBLE);
                    getClipComplete().setVisibility(INVISIBLE);
                    getClipPreviewText().setVisibility(INVISIBLE);
                    getEditProgress().setVisibility(INVISIBLE);
                    if(!AppFlags.whiteLabeled){
                    getEditProgress().setVisibility(ImageView.VISIBLE);}
                    getClipProcessingText().setVisibility(INVISIBLE);
                    getClipProcessingText().setVisibility(TextView.VISIBLE);
                    getPlayerCircularProgressBar().setVisibility(INVISIBLE);
                    getPlayerCircularProgressBar().setVisibility(PlayerCircularProgressBar.VISIBLE);
                    break;
                // Reverses the progress states: the progress image, processing text and circular
                // bar are hidden, and the preview image, complete text and preview text are shown.
                case "SHOW_EDIT_PREVIEW":
                    getEditProgress().setVisibility(INVISIBLE);
                    getClipProcessingText().setVisibility(INVISIBLE);
                    getPlayerCircularProgressBar().setVisibility(INVISIBLE);
                    getEditPreview().setVisibility(INVISIBLE);
                    getEditPreview().setVisibility(ImageView.VISIBLE);
                    getClipComplete().setVisibility(INVISIBLE);
                    getClipComplete().setVisibility(TextView.VISIBLE);
                    getClipPreviewText().setVisibility(INVISIBLE);
                    getClipPreviewText().setVisibility(TextView.VISIBLE);
                    break;
            }
            LayoutParams attachedLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            // A View can have only one parent, and ViewGroup.addView throws if it already has one.
            // The overlay is therefore detached first, which lets showState be called again to
            // switch states while attached.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            overlayContainer.addView(this, attachedLayoutParams);
            setControllerShowing(true);
        }
    }
    public boolean isControllerShowing() {
        return controllerShowing;
    }
    /**
     * Uses GONE rather than INVISIBLE, so the hidden children take no layout space. If removal
     * throws IllegalArgumentException, the error is logged and controllerShowing is still cleared.
     * Nothing happens before attachOverlay.
     */
    public void hideOverlay() {
        if (overlayContainer != null) {
            getEditProgress().setVisibility(GONE);
            getClipProcessingText().setVisibility(GONE);
            getPlayerCircularProgressBar().setVisibility(GONE);
            getEditPreview().setVisibility(GONE);
            getClipComplete().setVisibility(GONE);
            getClipPreviewText().setVisibility(GONE);
            try {
                overlayContainer.removeView(this);
            } catch (IllegalArgumentException e) {
                Log.w("PlayerOverlayController", "already removed");
            }
            setControllerShowing(false);
        }
    }

    private View.OnClickListener editCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            notifyCancelClicked();
        }
    };

    private View.OnClickListener editPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            notifyEditPreviewClicked();
        }
    };
    /**
     * onClick takes no action, but because the field is non-null, applyClickListeners enables
     * editProgress.
     */
    private View.OnClickListener editProgressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };
    /**
     * Calls onClipCaptureCancelled once on each listener the controller returns, in that order;
     * the controller comes from attachOverlay.
     */
    public void notifyCancelClicked() {
        for (PlayerControllerListener listener : controller.getListeners()) {
            listener.onClipCaptureCancelled();
        }
    }
    /**
     * Calls onClipPreviewRequested on every listener of the controller set by attachOverlay.
     */
    public void notifyEditPreviewClicked() {
        for (PlayerControllerListener listener : controller.getListeners()) {
            listener.onClipPreviewRequested();
        }
    }
    /**
     * Passes the flag to the preview and progress images, replacing what applyClickListeners set.
     * The cancel image is not touched and keeps its own state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (getEditPreview() != null) {
            getEditPreview().setEnabled(enabled);
        }
        if (getEditProgress() != null) {
            getEditProgress().setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }
    /**
     * Reports PlayerControllerView as the class name, so accessibility services describe the
     * overlay as the player controller; the node info override below does the same.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(PlayerControllerView.class.getName());
    }
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo infoWrapper) {
        super.onInitializeAccessibilityNodeInfo(infoWrapper);
        infoWrapper.setClassName(PlayerControllerView.class.getName());
    }
}
