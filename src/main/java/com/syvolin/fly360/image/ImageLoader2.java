/*
 * Loads a general image into an ImageView in the background through the base loader's task and
 * placeholder drawable. startLoad passes the task as many arguments as are present, and
 * fetchBitmap reads the bitmap through ImageLoader, optionally without resizing.
 */
package com.syvolin.fly360.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

public final class ImageLoader2 extends ThumbnailLoader {

    public static final String TAG = ImageLoader2.class.getSimpleName();

    @Override
    protected void startLoad(Context context, String filename, String url, String fileType,
                             ImageView imageView, ProgressBar progressBar) {
        if (cancelPotentialLoad(filename, imageView)) {
            final LoadTask task = new LoadTask(context, imageView, progressBar);
            final ThumbnailDrawable downloadedDrawable = new ThumbnailDrawable(task);
            imageView.setImageDrawable(downloadedDrawable);
            // Passes three, two or one argument. If url is null, fileType is dropped even when it
            // is set.
            if (url != null && fileType != null) {
                task.execute(new String[]{filename, url, fileType});
            } else if (url != null) {
                task.execute(new String[]{filename, url});
            } else {
                task.execute(new String[]{filename});
            }
        }
    }

    @Override
    protected Bitmap fetchBitmap(Context context, String filename, boolean showProgress) {
        Log.d(TAG, "getBitmapInBackground: " + filename);
        ImageLoader imageLoader = new ImageLoader(context);

        // Resizing is turned off only when no progress is shown, and this must happen before
        // getBitmap.
        if (!showProgress) {
            imageLoader.doNotResize();
        }

        Bitmap bitmap = imageLoader.getBitmap(filename);
        // May be null; there is no fallback image here.
        return bitmap;
    }


}
