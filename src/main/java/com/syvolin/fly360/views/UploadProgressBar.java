/*
 * Shows upload progress for one video URI and updates two related views when upload events arrive
 * on the main thread from the default EventBus. The resource ids of those views come from XML
 * attributes. On attach they are looked up through the parent and held weakly, and then the bar
 * registers for events. Every handler ignores events whose URI does not match videoUri. Progress
 * events set the bar. Queued, started, completed, failed and reason-0 error events swap the share
 * icon or run and stop the animation on the progress view. On detach the bar unregisters, drops
 * the URI and releases both references.
 */
package com.syvolin.fly360.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syvolin.fly360.R;
import com.syvolin.fly360.services.upload.events.UploadCompletedEvent;
import com.syvolin.fly360.services.upload.events.UploadErrorEvent;
import com.syvolin.fly360.services.upload.events.UploadFailedEvent;
import com.syvolin.fly360.services.upload.events.UploadProgressEvent;
import com.syvolin.fly360.services.upload.events.UploadQueuedEvent;
import com.syvolin.fly360.services.upload.events.UploadStartedEvent;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UploadProgressBar extends ProgressBar {
    private String videoUri;

    /**
     * Held weakly and resolved in onAttachedToWindow. The handlers dereference them only when the
     * reference itself is non-null.
     */
    private WeakReference<ImageView> shareIconRef;
    private int shareIconId;

    private WeakReference<View> progressViewRef;
    private int progressViewId;

    public UploadProgressBar(Context context) {
        super(context);
    }

    public UploadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public UploadProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.UploadProgressBar);
        // Index 0 is the share icon and index 1 is the progress view. -1 means the attribute was
        // not set, and that view is then skipped.
        shareIconId = array.getResourceId(0, -1);
        progressViewId = array.getResourceId(1, -1);
        array.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Both views are looked up from the parent, so they must be the parent itself or inside
        // it.
        if (getParent() instanceof View) {
            if (shareIconId != -1) {
                View view = ((View) getParent()).findViewById(shareIconId);
                // A view that is not an ImageView is ignored, and shareIconRef stays null.
                if (view != null && view instanceof ImageView) {
                    shareIconRef = new WeakReference<ImageView>((ImageView) view);
                }
            }

            if (progressViewId != -1) {
                View view = ((View) getParent()).findViewById(progressViewId);
                progressViewRef = new WeakReference<View>(view);
            }
        }

        // Registering after the references are set means handlers called from now on can see them.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering comes first, so no event handler runs while the fields below are being
        // cleared.
        EventBus.getDefault().unregister(this);

        // Clears the URI, so a later attach shows no progress until setVideoUri is called again.
        setVideoUri(null);


        if (shareIconRef != null) {
            shareIconRef.clear();
            shareIconRef = null;
        }

        if (progressViewRef != null) {
            progressViewRef.clear();
            progressViewRef = null;
        }

        super.onDetachedFromWindow();
    }

    public void setVideoUri(String videoUri) {
        // Example: setting the same non-null URI again does nothing. A new URI, or any call while
        // the current one is null, stores the value and resets progress to 0.
        if (this.videoUri == null || !(this.videoUri.equals(videoUri))) {
            this.videoUri = videoUri;

            setProgress(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadTaskPendingEvent(UploadQueuedEvent event) {
        // A null videoUri ignores every event, and so do events for other URIs.
        if (videoUri != null && videoUri.equals(event.getVideoUri())) {
            if (shareIconRef != null) {
                ImageView shareIconView = shareIconRef.get();

                // A queued upload switches the share icon to the cancel icon and its matching
                // description.
                shareIconView.setImageResource(R.drawable.fly_icon_cancel_download);
                shareIconView.setContentDescription(getContext().getString(R.string.video_stop_share_desc));
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadTaskStartedEvent(UploadStartedEvent event) {


        if (videoUri != null && videoUri.equals(event.getVideoUri())) {
            if (progressViewRef != null) {
                final View progressView = progressViewRef.get();

                // The animation ends by hiding the progress view, which the next lines first make
                // visible.
                Animation animation = AnimationUtils.loadAnimation(progressView.getContext(), R.anim.fly_rotate);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                progressView.setVisibility(View.VISIBLE);
                progressView.startAnimation(animation);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadTaskCompleteEvent(UploadCompletedEvent event) {


        if (videoUri != null && videoUri.equals(event.getVideoUri())) {
            if (progressViewRef != null) {
                View progressView = progressViewRef.get();
                // The animation is cleared before the view is hidden, so its end listener does not
                // run later.
                progressView.clearAnimation();
                progressView.setVisibility(View.GONE);
            }


            if (shareIconRef != null) {
                ImageView shareIconView = shareIconRef.get();

                shareIconView.setImageResource(R.drawable.fly_icon_share_grey);
                shareIconView.setContentDescription(getContext().getString(R.string.video_share_desc));
            }


            // On completion the progress resets at once. The failure and error paths below wait
            // 300 ms before resetting.
            setProgress(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadTaskFailedEvent(UploadFailedEvent event) {


        if (videoUri != null && videoUri.equals(event.getVideoUri())) {
            if (progressViewRef != null) {
                View progressView = progressViewRef.get();
                progressView.clearAnimation();
                progressView.setVisibility(View.GONE);
            }


            if (shareIconRef != null) {
                ImageView shareIconView = shareIconRef.get();

                shareIconView.setImageResource(R.drawable.fly_icon_share_grey);
                shareIconView.setContentDescription(getContext().getString(R.string.video_share_desc));
            }



            // The reset runs 300 ms later on the main looper, so the bar keeps its last value
            // until then.
            new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setProgress(0);
                }
            }, 300);


        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadTaskCanceledEvent(UploadErrorEvent event) {
        // Only reason 0 is handled. Events with any other reason leave the views and progress
        // unchanged.
        if (event.getReason() == 0) {

            if (videoUri != null && videoUri.equals(event.getVideoUri())) {
                if (progressViewRef != null) {
                    View progressView = progressViewRef.get();
                    progressView.clearAnimation();
                    progressView.setVisibility(View.GONE);
                }


                if (shareIconRef != null) {
                    ImageView shareIconView = shareIconRef.get();

                    shareIconView.setImageResource(R.drawable.fly_icon_share_grey);
                    shareIconView.setContentDescription(getContext().getString(R.string.video_share_desc));
                }

                new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setProgress(0);
                    }
                }, 300);


            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadProgressEvent(UploadProgressEvent event) {
        if (videoUri != null && videoUri.equals(event.getVideoUri())) {
            // The event's value is passed straight to setProgress, which measures it against the
            // bar's max.
            setProgress(event.getProgress());
        }
    }
}
