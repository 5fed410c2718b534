/*
 * Shows thumbnails in ImageViews and leaves fetching the full image to a subclass. loadWithMeta
 * serves a hit from a six-entry in-memory LRU cache; on a miss, the subclass's startLoad begins
 * the work, and LoadTask is the AsyncTask provided for it. LoadTask tries a named PNG thumbnail
 * file, then falls back to fetchBitmap, renders large images smaller and saves the result. It
 * fills the view only if the view's ThumbnailDrawable still points at that task. With cleanup on,
 * the memory cache is cleared ten seconds after the last load.
 */
package com.syvolin.fly360.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syvolin.fly360.R;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.utils.BitmapUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public abstract class ThumbnailLoader {
    private static final String TAG = ThumbnailLoader.class.getSimpleName();

    /**
     * When set, this is counted down each time a task that was not cancelled finishes showBitmap.
     */
    private CountDownLatch latch = null;
    /**
     * Off by default, so no timed clearing happens until setCleanupEnabled(true) is called.
     */
    private boolean cleanupEnabled = false;
    private boolean reflectEnabled = false;

    /**
     * The capacity of 6 counts entries, not bytes, because sizeOf is not overridden.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(6) {
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }
    };

    /**
     * Bound to the Looper of the constructing thread, so the loader must be built on a thread that
     * has one; the clear also runs on that thread.
     */
    private final Handler  handler = new Handler();
    private final Runnable clearRunnable = new Runnable() {
        public void run() {
            clearCache();
        }
    };

    public ThumbnailLoader() {
        scheduleCleanup();
    }

    public void setCleanupEnabled(boolean isEnabled) {
        cleanupEnabled = isEnabled;
    }

    /**
     * Passes no thumbnail name or projection URL, and returns true only for a memory-cache hit
     * that was set at once.
     */
    public boolean load(Context context, String url, ImageView imageView, ProgressBar progressBar) {
        boolean isLoadedFromCache = loadWithMeta(context, url, null, null, imageView, progressBar);
        return isLoadedFromCache;
    }

    public boolean loadWithMeta(Context context, String url, String key, String projectionUrl, ImageView imageView, ProgressBar progressBar) {
        boolean res;

        // Each load restarts the timer, so with cleanup on the cache is cleared ten seconds after
        // the most recent load.
        scheduleCleanup();

        Bitmap bitmap = getCachedBitmap(url);
        if (bitmap == null) {
            doLoad(context, url, key, projectionUrl, imageView, progressBar);
            res = false;
        } else {
            // A task still bound to this view for another URL is cancelled, since its result is no
            // longer wanted.
            cancelPotentialLoad(url, imageView);
            imageView.setImageBitmap(bitmap);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            res = true;
        }

        return res;
    }

    private void doLoad(Context context, String url, String key, String projectionUrl, ImageView imageView, ProgressBar progressBar) {
        // A null or empty URL clears the view and hides the bar instead of starting a load.
        if (url != null && !url.isEmpty()) {
            Log.i(TAG, "doLoad");
            startLoad(context, url, key, projectionUrl, imageView, progressBar);
        } else {
            imageView.setImageDrawable(null);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Views are held weakly, so a pending task does not keep them from being garbage collected;
     * the context is held strongly. The params are the image URL, an optional thumbnail name and
     * an optional projection URL.
     */
    protected class LoadTask extends AsyncTask<String, Integer, Bitmap> {
        private WeakReference<ProgressBar> progressRef;
        private WeakReference<ImageView> imageViewRef;
        private Context context;
        private String key;
        private Animation animation;

        /**
         * Null until loadBitmap starts, so cancelPotentialLoad treats a task that has not run yet
         * as loading a different URL.
         */
        public String getKey() {
            return key;
        }

        public LoadTask(Context context, ImageView imageView, ProgressBar progressBar) {
            this.imageViewRef = new WeakReference<ImageView>(imageView);
            this.context = context;
            this.progressRef = new WeakReference<ProgressBar>(progressBar);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params);
        }

        protected Bitmap loadBitmap(String... params) {
            Bitmap bitmap = null;

            // Validate data
            if (params.length == 0) return null;

            // Check for cancellation
            if (isCancelled()) {
                // A cancelled AsyncTask gets onCancelled rather than onPostExecute, so the bar is
                // hidden here through onProgressUpdate.
                publishProgress(0);
                return bitmap;
            }

            // Collect image URL and cache file name
            key = params[0];
            String keyName = params.length >= 2 ? params[1] : null;

            // Try to load from the local thumbnail file
            if (keyName != null) {
                String cacheFile = LibraryCommonUtils.getThumbnailDir(context).getAbsolutePath() + File.separator + keyName + ".png";
                File file = new File(cacheFile);
                if (file.exists()) {
                    bitmap = BitmapUtils.loadBitmap(cacheFile, false);
                    if (bitmap != null) {
                        // A hit sets the file's last-modified time to now. A file that exists but
                        // fails to decode falls through to a fresh fetch, which may overwrite it.
                        file.setLastModified(new Date().getTime());
                        return bitmap;
                    }
                }
            }

            // Collect Projection URL
            String projectionUrl = params.length >= 3 ? params[2] : null;

            // Load full image from disk/server
            bitmap = fetchBitmap(context, key, keyName == null);
            // fetchBitmap's last argument is true only when no thumbnail name was given, and only
            // named results are stored on disk.
            if (bitmap != null && keyName != null) {
                String cacheFile = LibraryCommonUtils.getThumbnailDir(context).getAbsolutePath() + File.separator + keyName + ".png";

                // Either side at 400 or more counts as large: 2048x1024 and 400x100 are rendered,
                // while 399x399 is kept as it is.
                if (bitmap.getWidth() >= 400 || bitmap.getHeight() >= 400) {
                    // Render large images into a 640x360 screenshot
                    OffscreenRenderThread screenshotRenderer = new OffscreenRenderThread(context, OffscreenRenderThread.Mode.SCREENSHOT);
                    screenshotRenderer.setProjectionUrl(projectionUrl);
                    Bitmap screenshot = screenshotRenderer.generateScreenshot(bitmap, 0, 640, 360);
                    // The original is recycled only after the render succeeds; otherwise the full
                    // image itself is saved and returned.
                    if (screenshot != null) {
                        bitmap.recycle();
                        bitmap = screenshot;
                    }
                }

                // Save into local cache
                Log.d(TAG, "Storing thumbnail in cache: " + cacheFile + " res: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                saveBitmap(bitmap, cacheFile);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            hideProgress(values);
        }

        protected void hideProgress(Integer... values) {
            // Hide progress bar
            if (progressRef.get() != null) {
                progressRef.get().setVisibility(View.GONE);
            }
        }

        protected void showBitmap(Bitmap bitmap) {
            ImageView imageView = imageViewRef.get();
            // A cancelled task caches and shows nothing; it hides the bar and stops any fade,
            // leaving the view fully opaque.
            if (isCancelled()) {
                if (progressRef.get() != null) {
                    progressRef.get().setVisibility(View.GONE);
                }
                if (animation != null && imageView != null) {
                    imageViewRef.get().setAlpha(1.0f);
                    animation.cancel();
                }
                return;
            }

            // Re-cache the Bitmap
            cacheBitmap(key, bitmap);

            // Populate image
            if (bitmap != null && imageView != null && this == getTask(imageViewRef.get())) {
                // Check if this task is still associated with the ImageView
                Log.i(TAG, "Fill in the ImageView with loaded image");

                // The view's ThumbnailDrawable still points at this task here, so no later load
                // has taken over the view.
                animation = AnimationUtils.loadAnimation(context, R.anim.fly_fade_in);
                imageView.setAlpha(1.0f);
                imageView.startAnimation(animation);
                imageView.setImageBitmap(null);
                // Reflection builds a new, taller bitmap for display, while the memory cache keeps
                // the plain one.
                if (reflectEnabled) {
                    // To add Reflection into the image
                    imageView.setImageBitmap(reflectBitmap(bitmap));
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            }

            // Hide progress bar
            if (progressRef.get() != null) {
                progressRef.get().setVisibility(View.GONE);
            }

            // Reached even when the bitmap is null or the view has moved on to another task.
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    protected abstract Bitmap fetchBitmap(Context context, String imageUrl, boolean isNetworkImage);

    /**
     * Called by loadWithMeta only after a memory-cache miss with a non-empty url.
     */
    protected abstract void startLoad(Context context, String url, String key, String projectionUrl, ImageView imageView, ProgressBar progressBar);

    /**
     * A transparent placeholder that ties an ImageView to the LoadTask filling it. Because the
     * reference is weak, getTask returns null once that task has been collected.
     */
    protected static class ThumbnailDrawable extends ColorDrawable {
        private final WeakReference<LoadTask> taskRef;

        public ThumbnailDrawable(LoadTask downloadTask) {
            super(Color.TRANSPARENT);
            taskRef = new WeakReference<LoadTask>(downloadTask);
        }

        public LoadTask getTask() {
            return taskRef.get();
        }
    }

    private static LoadTask getTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof ThumbnailDrawable) {
                ThumbnailDrawable thumbnailDrawable = (ThumbnailDrawable) drawable;
                return thumbnailDrawable.getTask();
            }
        }

        return null;
    }

    /**
     * Returns false when the view's task already loads the same URL, so the caller need not start
     * another. Otherwise it interrupts any task for a different URL and returns true. For example,
     * with a task on a, requesting b cancels it and returns true, while requesting a returns
     * false.
     */
    protected static boolean cancelPotentialLoad(String url, ImageView imageView) {
        LoadTask loadTask = getTask(imageView);

        if (loadTask != null) {
            String loadUrl = loadTask.getKey();
            if (loadUrl == null || !loadUrl.equals(url)) {
                Log.i(TAG, "load: cancelling potential load");
                loadTask.cancel(true);
            } else {
                // The same URL is already being loaded
                return false;
            }
        }

        return true;
    }

    /**
     * Null results are not cached, and the lock matches the one in getCachedBitmap.
     */
    private void cacheBitmap(String key, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (memoryCache) {
                memoryCache.put(key, bitmap);
            }
        }
    }

    /**
     * Removing and putting back under the lock makes a hit the most recently used entry. With
     * reflection on, each hit returns a new reflected copy.
     */
    public Bitmap getCachedBitmap(String key) {
        Bitmap bitmap;
        synchronized (memoryCache) {
            bitmap = memoryCache.get(key);
            if (bitmap != null) {
                memoryCache.remove(key);
                memoryCache.put(key, bitmap);
                if (reflectEnabled)
                    bitmap = reflectBitmap(bitmap);
            }
        }

        return bitmap;
    }

    public void clearCache() {
        Log.i(TAG, "Clearing the lazy thumbnail cache");
        memoryCache.evictAll();
    }

    /**
     * Removing first keeps at most one clear pending, so the timer restarts instead of stacking.
     */
    private void scheduleCleanup() {
        if (cleanupEnabled) {
            handler.removeCallbacks(clearRunnable);
            handler.postDelayed(clearRunnable, 10000L);
        }
    }

    /**
     * Stacks the image over a mirrored strip 18% of its height. For example, with a 100x200 image
     * the bottom 100 rows are flipped, the result is 100x236, and rows 200 to 235 show the
     * mirrored bottom edge. The height must be at least 2, or the half-height crop is empty and
     * createBitmap throws.
     */
    public Bitmap reflectBitmap(Bitmap originalImage) {
        final int reflectionGap = 0;
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        Bitmap reflectionImage = Bitmap.createBitmap(originalImage,
                0, height / 2, width, height / 2, matrix, false);

        // Create Bitmap to hold the original image and the reflection (height + reflection)
        Bitmap finalBitmap = Bitmap.createBitmap(width, (int) (height * 0.18f) + height, Bitmap.Config.ARGB_8888);

        // Prepare Canvas for drawing original and reflection
        Canvas canvas = new Canvas(finalBitmap);

        // Draw the original image
        canvas.drawBitmap(originalImage, 0, 0, null);

        // Draw the reflection
        Paint defaultPaint = new Paint();
        defaultPaint.setAntiAlias(true);
        defaultPaint.setFilterBitmap(true);

        canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);
        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

        return finalBitmap;
    }

    /**
     * A null bitmap or name does nothing. Failures while opening or writing are swallowed, a false
     * result from compress is only logged, and PNG ignores the quality of 100.
     */
    public static void saveBitmap(Bitmap bitmap, String fileName) {
        if (bitmap == null || fileName == null) return;

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(new File(fileName));
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                Log.e(TAG, "Storing of thumbnail failed for path:" + fileName);
            }
        } catch (Exception e) {
        }

        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }
}
