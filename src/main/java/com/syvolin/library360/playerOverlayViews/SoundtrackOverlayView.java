/*
 * Presents a soundtrack picker overlay whose list is driven by a SoundtrackCategoryAdapter over a
 * list of song categories. attachOverlay stores the container and controller, then inflates and
 * binds the layout; showOverlay and hideOverlay add and remove the view. currentSoundtrack holds
 * the song being chosen and previouslySelectedSoundtrack the one last applied. Apply, none and
 * cancel each notify every controller listener, update those two fields and end in
 * finishSelection. replaceSoundtracks refills the category list, and loadSoundtrack starts a song
 * download tied to the adapter.
 */
package com.syvolin.library360.playerOverlayViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvolin.library360.R;
import com.syvolin.library360.adapters.SoundtrackCategoryAdapter;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.listeners.PlayerControllerListener;
import com.syvolin.library360.songs.Song;
import com.syvolin.library360.songs.SongCategory;
import com.syvolin.library360.utils.LibraryCommonUtils.VolumeMix;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("LongLogTag")
public class SoundtrackOverlayView extends FrameLayout {
    private Button noneButton;
    private Button applyButton;
    private View overlayView;
    private ImageView cancelImageView;
    /**
     * The song currently chosen in the overlay: apply keeps it, cancel replaces it with
     * previouslySelectedSoundtrack and none sets it to null.
     */
    private Song currentSoundtrack;
    /**
     * The revert target for cancel: set by apply, cleared by none, and null when nothing has been
     * applied.
     */
    private Song previouslySelectedSoundtrack;
    private boolean controllerShowing;
    private PlayerControllerView controller;
    private ViewGroup overlayContainer;
    private SoundtrackCategoryAdapter categoryListAdapter;
    private boolean resetPlaybackState=false;
    private Context context;
    /**
     * One-shot flag read by finishSelection: when true, playback is not resumed on close, and it
     * is reset to false after every close.
     */
    private boolean alreadyPaused=false;
    private boolean backFromSoundtrackOverlay=false;

    public boolean isBackFromSoundtrackOverlay() {
        return backFromSoundtrackOverlay;
    }

    public void setBackFromSoundtrackOverlay(boolean backFromSoundtrackOverlay) {
        this.backFromSoundtrackOverlay = backFromSoundtrackOverlay;
    }

    /**
     * Replaced with a new empty list on each bindViews and emptied on each hideOverlay while a
     * container is set.
     */
    private ArrayList<String> songDownloadErrorUuidList=new ArrayList<>();
    /**
     * The same list object is handed to the adapter in bindViews; replaceSoundtracks only clears
     * and refills it and never reassigns it.
     */
    private List<SongCategory> soundtracks=new ArrayList<>();
    /**
     * Starts at HALF; the overlay only stores it through its getter and setter.
     */
    private VolumeMix currentVolumeMix=VolumeMix.HALF;

    public ArrayList<String> getSongDownloadErrorUuidList() {
        return songDownloadErrorUuidList;
    }

    public void setSongDownloadErrorUuidList(ArrayList<String> songDownloadErrorUuidList) {
        this.songDownloadErrorUuidList = songDownloadErrorUuidList;
    }

    public void setAlreadyPaused(boolean alreadyPaused) {
        this.alreadyPaused = alreadyPaused;
    }

    public void setResetPlaybackState(boolean resetPlaybackState){
        this.resetPlaybackState=resetPlaybackState;
    }

    public SoundtrackCategoryAdapter getCategoryListAdapter() {
        return categoryListAdapter;
    }

    public void setCategoryListAdapter(SoundtrackCategoryAdapter categoryListAdapter) {
        this.categoryListAdapter = categoryListAdapter;
    }

    public Song getPreviouslySelectedSoundtrack() {
        return previouslySelectedSoundtrack;
    }

    public void setPreviouslySelectedSoundtrack(Song previouslySelectedSoundtrack) {
        this.previouslySelectedSoundtrack = previouslySelectedSoundtrack;
    }

    public Button getNoneButton() {
        return noneButton;
    }

    public void setNoneButton(Button noneButton) {
        this.noneButton = noneButton;
    }

    public Button getApplyButton() {
        return applyButton;
    }

    private void setApplyButton(Button applyButton) {
        this.applyButton = applyButton;
    }

    public ImageView getCancelImageView() {
        return cancelImageView;
    }

    public void setCancelImageView(ImageView cancelImageView) {
        this.cancelImageView = cancelImageView;
    }

    public Song getCurrentSoundtrack() {
        return currentSoundtrack;
    }

    public void setCurrentSoundtrack(Song currentSoundtrack) {
        this.currentSoundtrack = currentSoundtrack;
    }
    public void setCurrentVolumeMix(VolumeMix currentVolumeMix){
        this.currentVolumeMix=currentVolumeMix;
    }
    public VolumeMix getCurrentVolumeMix(){
        return this.currentVolumeMix;
    }

    public void setControllerShowing(boolean controllerShowing) {
        this.controllerShowing = controllerShowing;
    }

    public SoundtrackOverlayView(Context context) {
        super(context);
        this.context = context;
        Log.i("PlayerControllerSoundtracksOverlayView","PlayerControllerSoundtracksOverlayView");
    }
    /**
     * Rebinds the views only once inflateOverlay has set overlayView; here FrameLayout's own work
     * runs first.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (overlayView!=null){
            bindViews(overlayView);
        }
    }
    /**
     * The controller must be stored before inflateOverlay runs, because bindViews passes it into
     * the new adapter. removeAllViews keeps repeated calls from stacking overlays.
     */
    public void attachOverlay(ViewGroup overlayContainer, PlayerControllerView controller) {
        this.overlayContainer = overlayContainer;
        this.controller = controller;
        LayoutParams attachedLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        removeAllViews();
        addView(inflateOverlay(), attachedLayoutParams);
    }
    /**
     * Inflated with a null root, so the size comes from the MATCH_PARENT params that attachOverlay
     * passes to addView.
     */
    protected View inflateOverlay() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.fly_player_soundtrack_list_overlay, null);
        bindViews(overlayView);
        return overlayView;
    }


    /**
     * Each call builds a new adapter over the shared soundtracks list and attaches it to the list
     * view. The two buttons load the same font from the app assets.
     */
    private void bindViews(View overlayView) {
        setCancelImageView((ImageView) overlayView.findViewById(R.id.cancel));
        if (getCancelImageView() != null) {
            getCancelImageView().setOnClickListener(cancelClickListener);
        }
        setApplyButton((Button) overlayView.findViewById(R.id.apply_button));
        if (getApplyButton() != null) {
            getApplyButton().setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Medium.otf"));
            getApplyButton().setOnClickListener(applyClickListener);
        }
        setNoneButton((Button) overlayView.findViewById(R.id.none_button));
        if (getNoneButton() != null) {
            getNoneButton().setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Medium.otf"));
            getNoneButton().setOnClickListener(noneClickListener);
        }
        ListView list = (ListView) overlayView.findViewById(R.id.albums_list_view);
        setCategoryListAdapter(new SoundtrackCategoryAdapter(context,soundtracks,context,controller));
        list.setAdapter(getCategoryListAdapter());
        songDownloadErrorUuidList=new ArrayList<>();
    }
    /**
     * Detaches from any current parent first, since addView throws for a view that already has
     * one. Also sets backFromSoundtrackOverlay. Does nothing before attachOverlay.
     */
    public void showOverlay() {
        if (overlayContainer != null) {
            LayoutParams attachedLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            overlayContainer.addView(this, attachedLayoutParams);
            setControllerShowing(true);
            setBackFromSoundtrackOverlay(true);
        }
    }
    public boolean isControllerShowing() {
        return controllerShowing;
    }

    /**
     * Clears the download error list after removal, so error ids do not carry over to the next
     * showing.
     */
    public void hideOverlay() {
        if (overlayContainer != null) {
            try {
                overlayContainer.removeView(this);
            } catch (IllegalArgumentException e) {
                Log.w("PlayerOverlayController", "already removed");
            }
            setControllerShowing(false);
            if (getSongDownloadErrorUuidList()!=null){
                getSongDownloadErrorUuidList().clear();
            }
        }
    }

    // Reverts to the previously applied soundtrack, or to none if there was none
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Song revertSoundtrack = getPreviouslySelectedSoundtrack();


            // Each listener first hears the preview end, then the revert. Example: with A applied
            // and B previewing, each listener gets onSoundtrackPreviewEnded(B) and then
            // onSoundtrackApplied(A), and currentSoundtrack becomes A. With nothing applied, each
            // gets onSoundtrackRemoved and currentSoundtrack becomes null.
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onSoundtrackPreviewEnded(getCurrentSoundtrack());
                if (revertSoundtrack != null) {
                    listener.onSoundtrackApplied(revertSoundtrack);
                } else {
                    listener.onSoundtrackRemoved();
                }
            }

            setCurrentSoundtrack(revertSoundtrack);
            finishSelection();
        }
    };


    /**
     * Each listener gets onSoundtrackPreviewEnded and then onSoundtrackApplied for the same song;
     * that song then becomes the cancel revert target.
     */
    private View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onSoundtrackPreviewEnded(getCurrentSoundtrack());
                listener.onSoundtrackApplied(getCurrentSoundtrack());
            }
            setPreviouslySelectedSoundtrack(getCurrentSoundtrack());
            finishSelection();
        }
    };
    /**
     * Clears both fields after notifying, so a later cancel reverts to no soundtrack.
     */
    private View.OnClickListener noneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (PlayerControllerListener listener : controller.getListeners()) {
                listener.onSoundtrackPreviewEnded(getCurrentSoundtrack());
                listener.onSoundtrackRemoved();
            }

            setCurrentSoundtrack(null);
            setPreviouslySelectedSoundtrack(null);

            finishSelection();

        }
    };

    /**
     * The overlay is hidden before listeners hear it closed. Playback then resumes on every close
     * path (apply, none and cancel) unless it was already paused.
     */
    public void finishSelection(){
        hideOverlay();
        for (PlayerControllerListener listener : controller.getListeners()) {
            listener.onSoundtrackOverlayClosed();
        }
        if (!alreadyPaused) {
            controller.play();
        }
        // Reset after every close, so the next close resumes playback unless
        // setAlreadyPaused(true) is called again.
        alreadyPaused = false;
    }

    /**
     * Alpha 1.0 here and 0.3 in disableApplyButton pair the enabled state with a full or dimmed
     * look; both methods need the apply_button found by bindViews.
     */
    public void enableApplyButton(){
        getApplyButton().setEnabled(true);
        getApplyButton().setAlpha(1.0f);
    }

    public void disableApplyButton(){
        getApplyButton().setEnabled(false);
        getApplyButton().setAlpha(0.3f);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
    /**
     * Reports PlayerControllerView as the class name, for accessibility events and node info
     * alike.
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

    public void replaceSoundtracks(List<SongCategory> soundtracks) {
        this.soundtracks.clear();
        this.soundtracks.addAll(soundtracks);
    }
    /**
     * The parameter hides the field of the same name, so the field is not changed; download
     * receives the adapter and context.
     */
    public void loadSoundtrack(Song currentSoundtrack){
       currentSoundtrack.download(getCategoryListAdapter(),getContext());
    }
}
