/*
 * Shows a media seek bar docked at the bottom of an anchor view and keeps it in step with a
 * PlayerControls implementation. setAnchorView inflates the layout and binds the SeekBar on a
 * 0–1000 scale. show attaches this view to the anchor and posts SHOW_PROGRESS, which
 * ProgressHandler turns into syncPosition and then updateProgress; that animates the bar toward
 * the player's position and buffer level. While the user drags, userSeeking blocks those syncs,
 * and onProgressChanged converts the thumb back to milliseconds for seekTo. When pausedState is
 * set, the stored mediaPlayerCurrentPosition replaces the player's own position, both for drawing
 * and for seeking.
 */
package com.syvolin.library360.controls;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import android.widget.SeekBar;

import com.syvolin.library360.listeners.PlayerControllerListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlayerSeekBar extends FrameLayout {
	
	// Handler message that refreshes the progress bar
	private static final int SHOW_PROGRESS = 2;
	
	private Context           					context;
    private PlayerControls             			player;
    private boolean                             userSeeking;
    private ViewGroup                           anchorView;
    private View                                inflatedView;
    private SeekBar                             progressBar;
    private PlayerControllerView                	playerControlMainView;
    /**
     * Position in milliseconds used instead of the player's current position whenever pausedState
     * is true, both in updateProgress and when the user seeks.
     */
    private int									mediaPlayerCurrentPosition;
    private boolean								pausedState = false;
    private ArrayList<PlayerControllerListener>	listeners;
    
	/**
	 * Last target on the 0–1000 bar scale; syncPosition pushes it to the main controller view
	 * while the player is not playing.
	 */
	private int 						lastProgress = 0;
    /**
     * Holds this view only through a WeakReference inside ProgressHandler, so a queued message
     * does not keep a detached seek bar alive.
     */
    private final Handler           	progressBarHandler = new ProgressHandler(this);
    /**
     * Kept so that a new update can cancel the previous animation, rather than two animators
     * writing the same progress property.
     */
    private ObjectAnimator 				progressAnimator = null;
	private ObjectAnimator 				secondaryProgressAnimator = null;

	public int getMediaPlayerCurrentPosition() {
		return mediaPlayerCurrentPosition;
	}

	public void setMediaPlayerCurrentPosition(int mediaPlayerCurrentPosition) {
		this.mediaPlayerCurrentPosition = mediaPlayerCurrentPosition;
	}

	public boolean getPausedState() {
		return pausedState;
	}

	public void setPausedState(boolean pausedState) {
		this.pausedState = pausedState;
	}
	
	public ArrayList<PlayerControllerListener> getListeners() {
		return listeners;
	}

	public void setListeners(ArrayList<PlayerControllerListener> listeners) {
		this.listeners = listeners;
	}

	public PlayerControls getPlayer() {
		return player;
	}

	public void setPlayer(PlayerControls player) {
		this.player = player;
	}
	
	/**
	 * Starts with an empty listener list; the player, the main view and the anchor must be set
	 * afterwards before show or a seek can run.
	 */
	public PlayerSeekBar(Context context) {
		super(context);
		this.context = context;
		setListeners(new ArrayList<PlayerControllerListener>());
	}
	
	public void setMediaPlayer(PlayerControls player) {
		setPlayer(player);
	}

	public void setPlayerControlMainView(PlayerControllerView playerControlMainView) {
		this.playerControlMainView = playerControlMainView;
	}

	public Handler getProgressBarHandler() {
		return progressBarHandler;
	}

	/**
	 * Rebinds the SeekBar if createView already inflated the layout, so that the drawable, the
	 * listener and the max of 1000 are in place.
	 */
	@Override public void onFinishInflate() {
    	if (inflatedView != null) {
            bindSeekBar(inflatedView);
        }
        super.onFinishInflate();
    }
	
	/**
	 * Each call discards any earlier child and inflates a fresh layout, so the progress bar
	 * reference is replaced as well.
	 */
	public void setAnchorView(final ViewGroup v) {
		
        anchorView = v;

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        removeAllViews();
        
        View v2 = createView();
        addView(v2, frameParams);
    }

    protected View createView() {
    	
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; setAnchorView supplies the fill-parent layout params when it
        // adds the view.
        inflatedView = inflater.inflate(com.syvolin.library360.R.layout.fly_player_full_screen_seekbar, null);
        
        bindSeekBar(inflatedView);
        
        return inflatedView;
    }
    
    private void bindSeekBar(View v) {
    	
        progressBar = (SeekBar)  v.findViewById(com.syvolin.library360.R.id.mediacontroller_progress);

        if (progressBar != null) {
        	
        	progressBar.setProgressDrawable(getContext().getResources().getDrawable(com.syvolin.library360.R.drawable.fly_scrubber_progress_horizontal_holo_green));
        	
            progressBar.setOnSeekBarChangeListener(seekBarChangeListener);
            // All progress math uses this 0–1000 scale; for example, 50 000 ms of a 200 000 ms
            // track maps to 250.
            progressBar.setMax(1000);
        }
    }

    /**
     * When an anchor is set, playerControlMainView must be set too, because its tutorial overlay
     * is checked first. While that overlay shows, the method returns before it posts
     * SHOW_PROGRESS.
     */
    public void show() {
        
        if (anchorView != null) {
        	
        	if ( playerControlMainView.getPlayerControllerOverlayTutorialView().isShowing() ) return; 
        	
        	syncPosition();
        	
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
																		Gravity.BOTTOM);
            // A view can have only one parent, so it is detached from any current parent before
            // being added to the anchor again.
            if (getParent() != null) {
            	 ((ViewGroup) getParent()).removeView(this);
            }
            
            anchorView.addView(this, tlp);
        }
        
        /**
         * Every time when MediaController will show,
         * ProgressBar is also set to handling message,
         * becuase we need to show progressBar how media
         * playing currently
         */
        progressBarHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Removing the view also drops pending SHOW_PROGRESS messages. If removeView throws
     * IllegalArgumentException, the message removal is skipped and only a warning is logged.
     */
    public void hide() {
        if (anchorView != null) {
            try {
            	anchorView.removeView(this);
            	progressBarHandler.removeMessages(SHOW_PROGRESS);
            } catch (IllegalArgumentException ex) {
            	Log.w("SeekBar", "already removed");
            }
        }
    }

    /**
     * Returns -1 without touching the player when no SeekBar is bound; otherwise getPlayer() must
     * be non-null. The returned position is in milliseconds and is clamped to the duration only
     * when the duration is positive.
     */
    public int updateProgress() {
    	
    	int position = -1;
        
    	if ((progressBar == null)) {
            return position;
        }

        int duration;
        
        if ( getPausedState() ) {
            position = getMediaPlayerCurrentPosition();
        } else {
        	position = getPlayer().getCurrentPosition();
        }
        
        duration = getPlayer().getDuration();
        
        // A zero or negative duration skips the primary bar entirely, which avoids a division by
        // zero; the buffer bar below is still updated.
        if (duration > 0) {

            if (position > duration) position = duration;

            // The long multiply keeps 1000 × position from overflowing int once the position
            // passes about 2 147 483 ms; for example, 50 000 of 200 000 gives 250.
            long pos = 1000L * position / duration;
        
            lastProgress = (int) pos;
        	
	        if (progressAnimator != null) {
				if (progressAnimator.isRunning()) {
					progressAnimator.cancel();
				}
				progressAnimator = null;
			}
	        
	        // Animates from the bar's current value to the target over 300 ms with deceleration,
	        // so the bar glides instead of jumping.
	        progressAnimator = ObjectAnimator.ofInt(progressBar,
					   							"progress",
					   							progressBar.getProgress(),
					   							(int) pos);
	        
	        progressAnimator.setInterpolator(new DecelerateInterpolator());
	        progressAnimator.setDuration(300);
			progressAnimator.start();
        }

        int percent = getPlayer().getBufferPercentage();
        
		if (secondaryProgressAnimator != null) {
			if (secondaryProgressAnimator.isRunning()) {
				secondaryProgressAnimator.cancel();
			}
			secondaryProgressAnimator = null;
		}

        // The buffer percentage (0–100) is multiplied by 10 to fit the bar's 0–1000 range; for
        // example, 40 % becomes 400.
        secondaryProgressAnimator = ObjectAnimator.ofInt(progressBar,
				   										"secondaryProgress",
				   										progressBar.getSecondaryProgress(),
				   										percent * 10);
        
        secondaryProgressAnimator.setInterpolator(new DecelerateInterpolator());
        secondaryProgressAnimator.setDuration(300);
        secondaryProgressAnimator.start();
        
        return position;
    }
    
    /**
     * Handles SHOW_PROGRESS with one syncPosition call and does not repost itself, so each refresh
     * needs a new message. Messages that arrive after the view is collected, or before a player is
     * set, are dropped.
     */
    private static class ProgressHandler extends Handler {
        private final WeakReference<PlayerSeekBar> viewRef;

        ProgressHandler(PlayerSeekBar view) {
            viewRef = new WeakReference<PlayerSeekBar>(view);
        }

        @Override
        public void handleMessage(Message msg) {
        	
        	PlayerSeekBar SeekBarView = viewRef.get();
        	
            if ((SeekBarView == null) || (SeekBarView.getPlayer() == null)) {
                return;
            }

            switch (msg.what) {
            	case SHOW_PROGRESS:
	            	SeekBarView.syncPosition();
	                break;
            }
        }
    }
    
    /**
     * Returns 0 and changes nothing while no player is set or the user is dragging, so a drag is
     * not overwritten. A stopped player shows lastProgress on the main controller view; a playing
     * one goes through updateProgress.
     */
    private int syncPosition() {
    	
    	int position = 0;

        if ( (getPlayer() == null) || userSeeking ) {
            return position;
        }

        if (!getPlayer().isPlaying()) {

			if (playerControlMainView != null) {
                playerControlMainView.setProgress(lastProgress);
    		}

        } else {

            if ( getPausedState() ) {
                position = getMediaPlayerCurrentPosition();
            } else {
                position = getPlayer().getCurrentPosition();
            }

    		updateProgress();
        }
        
        return position;
    }

    /**
     * Any touch re-shows the bar and is consumed.
     */
    @SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouchEvent(MotionEvent event) {
        show();
        return true;
    }

    /**
     * Trackball motion re-shows the bar but is reported as unhandled.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show();
        return false;
    }

    /**
     * Consumes every key when no player is set. Only the first ACTION_DOWN (repeat count 0) acts,
     * so holding a key toggles once, and the matching ACTION_UP is consumed without effect.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean handled = true;
        
    	if (getPlayer() == null) { 
            return handled;
        }

        int keyCode = event.getKeyCode();
        boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode ==  KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode ==  KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode ==  KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                togglePlayPause();
                show();
            }
            return handled;
        } else if (keyCode ==  KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !getPlayer().isPlaying()) {
                getPlayer().start();
                show();
            }
            return handled;
        } else if (keyCode ==  KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode ==  KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && getPlayer().isPlaying()) {
                getPlayer().pause();
                show();
            }
            return handled;
        } else if (keyCode ==  KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode ==  KeyEvent.KEYCODE_VOLUME_UP
                || keyCode ==  KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume keys pass through without showing the bar.
            return super.dispatchKeyEvent(event);
        } else if (keyCode ==  KeyEvent.KEYCODE_BACK || keyCode ==  KeyEvent.KEYCODE_MENU) {
            // Back and Menu hide the bar on their first press and are consumed either way.
            if (uniqueDown) { 
            	hide();
            }
            return handled;
        }

        // Any other key re-shows the bar and continues normal dispatch.
        show();
        
        return super.dispatchKeyEvent(event);
    }

    /**
     * An interface which defines player controls for SeekBar widget
     */
    public interface PlayerControls {
    	void start();
        void pause();
        int  getCurrentPosition();
        int  getDuration();
        boolean isPlaying();
        int  getBufferPercentage();
        void seekTo(int pos);
    }

    /**
     * Keeps the inner SeekBar's enabled state the same as this container's.
     */
    @Override
    public void setEnabled(boolean enabled) {
    	
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }

        super.setEnabled(enabled);
    }
    
    /**
     * Reports PlayerControllerView as the class name to accessibility services; the node info
     * override below does the same.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(PlayerControllerView.class.getName());
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);

        info.setClassName(PlayerControllerView.class.getName());
    }
    
    /**
     * Does nothing without a player; otherwise it switches between pause and start based on
     * isPlaying.
     */
    private void togglePlayPause() {
    	
        if ((getPlayer() != null)) { 
	    	if (getPlayer().isPlaying()) {
	            getPlayer().pause();
	        } else {
	            getPlayer().start();
	        }
        }
    }
    
    /**
     * Drag lifecycle: start sets userSeeking and informs the active renderer, changes seek the
     * player, and stop clears the flag and restarts progress updates. The start and stop handlers
     * need playerControlMainView and its GL surface to be set.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        
    	public void onStartTrackingTouch(SeekBar bar) {
            
			show();
			 
			// show has already posted SHOW_PROGRESS by this point, which is one reason that
			// message is removed below.
			userSeeking = true;
			
			if ((playerControlMainView.getGLSurface().getSourceRenderer() != null)
				&& (playerControlMainView.getGLSurface().getSourceRenderer().getActiveRenderer() != null)) {
				
    			playerControlMainView.getGLSurface().getSourceRenderer().getActiveRenderer().setSeeking(userSeeking);
    		}
			
            progressBarHandler.removeMessages(SHOW_PROGRESS); 		// Remove messages in case the user touched the bar again.
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
           
        	if ((getPlayer() == null)) return;
        	
        	if (!fromuser) {
                // We're not interested in programmatically generated changes to the progress bar's position.
                return;
            }

            // Maps the bar back to milliseconds; for example, progress 250 with a duration of 200
            // 000 gives 50 000. The long cast keeps the product from overflowing int.
            long newposition = (long) getPlayer().getDuration() * progress / 1000L;

            // While paused, every drag step seeks to the stored paused position, so the dragged
            // value does not move the player.
            if (getPausedState()) {
            	getPlayer().seekTo(getMediaPlayerCurrentPosition());
            } else {
            	getPlayer().seekTo((int) newposition);
            }

        }

        public void onStopTrackingTouch(SeekBar bar) {
        
        	// Cleared before syncPosition, because syncPosition returns early while the flag is
        	// set.
        	userSeeking = false;
        	
        	syncPosition();

            show();

			if ((playerControlMainView.getGLSurface().getSourceRenderer() != null)
					&& (playerControlMainView.getGLSurface().getSourceRenderer().getActiveRenderer() != null)) {

				playerControlMainView.getGLSurface().getSourceRenderer().getActiveRenderer().setSeeking(userSeeking);
			}
            
            // Ensure that progress is properly updated in the future.
            progressBarHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

	/**
	 * Expects a value on the 0–1000 scale; it is also remembered for syncPosition to use while the
	 * player is stopped.
	 */
	public void setProgressValue(int progress) {

		lastProgress = progress;

		if (progressBar != null) progressBar.setProgress(lastProgress);

	}
}
