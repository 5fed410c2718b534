package com.syvolin.fly360.image;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.fly360.utils.FormatUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.lang.ref.WeakReference;

/**
 * Loads a video's duration off the UI thread into a TextView. The view's tag holds the task, so a
 * recycled view only shows the result of its latest request.
 */
public class DurationLoader {

    public void loadDuration(String url, TextView textView, ImageView imageView) {
        if (shouldLoad(url, textView)) {
            DurationTask task = new DurationTask(textView, imageView);

            // Hide the duration text and dim the image while the actual
            // duration is loaded
            textView.setAlpha(0);
            if (imageView != null) {
                imageView.setImageAlpha(64);
            }

            // The tag marks this task as the view's current one. showDuration compares against it,
            // and shouldLoad reads it to skip or cancel.
            textView.setTag(task);
            task.url = url;

            task.execute(new String[]{url});
        }
    }

    /**
     * The view's tag must be null or a DurationTask. Returns false when the current task already
     * has this url; otherwise cancels any older task and returns true.
     */
    private static boolean shouldLoad(String newUrl, TextView textView) {
        DurationTask oldTask = null;
        // Get the task associated with the textView
        if (textView.getTag() != null) {
            oldTask = (DurationTask) textView.getTag();
        }

        // If there was already a task associated with this textView
        // Compare the old url with the new url
        if (oldTask != null) {
            String oldUrl = oldTask.getUrl();
            // If old url == new url, there is no point in continuing with
            // the new task, just return false. If old url != new url, cancel
            // old task and let the new task run
            if (oldUrl != null && oldUrl.equals(newUrl))
                return false;
            else
                oldTask.cancel(true);
        }
        return true;
    }

    private class DurationTask extends AsyncTask {

        /**
         * Weak references let the views be collected while the task is still pending.
         */
        private WeakReference<TextView> textRef;
        private WeakReference<ImageView> imageRef;
        private String url;

        public String getUrl() {
            return url;
        }

        public DurationTask(TextView textView, ImageView imageView) {
            textRef = new WeakReference<>(textView);
            imageRef = new WeakReference<>(imageView);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return extractDuration((String[]) params);
        }

        @Override
        protected void onPostExecute(Object returnValue) {
            showDuration((String) returnValue);
        }

        protected String extractDuration(String... args) {

            // If the retriever throws, this stays "0". If extractMetadata returns null, duration
            // stays 0.
            String defaultValue = "0";
            String path = LibraryCommonUtils.getMediaPath() + args[0];
            Log.i("FlyLazyDurationLoader", "load: mUrl is: " + path);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                defaultValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            long duration = 0;
            if (defaultValue != null) {
                duration = Long.parseLong(defaultValue);
                // The metadata duration is in milliseconds, and integer division truncates:
                // "125999" gives 125 seconds.
                duration = duration / 1000;
            }

            return FormatUtils.formatDuration(duration);
        }

        protected void showDuration(String duration) {
            // A cancelled task leaves the view untouched, since a newer task now owns it.
            if (isCancelled()) {
                return;
            }

            if (duration == null) {
                return;
            }

            if (textRef != null) {

                DurationTask oldTask = null;
                if (textRef.get() != null) {
                    if (textRef.get().getTag() != null) {
                        oldTask = (DurationTask) textRef.get().getTag();
                    }
                }

                // If this task is the same as the task associated with the
                // textView, go ahead and show the duration, otherwise don't.
                if (this == oldTask) {
                    if (textRef.get() != null) {
                        textRef.get().setText(duration);
                        textRef.get().setAlpha(1);
                        // Make imageView also visible except for when duration is zero
                        if (!duration.equalsIgnoreCase("0:00")) {
                            if (imageRef.get() != null) {
                                imageRef.get().setImageAlpha(255);
                            }
                        }
                    }
                }
            }
        }
    }
}
