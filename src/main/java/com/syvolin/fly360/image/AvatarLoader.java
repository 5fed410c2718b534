/*
 * Loads a profile picture into an ImageView in the background, using the base loader's task and
 * placeholder drawable. When no bitmap is found, it falls back to a bundled sample profile image,
 * and it always returns a rounded bitmap. startLoad stores the context that fetchBitmap later
 * reads, so startLoad must run first on this instance.
 */
package com.syvolin.fly360.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syvolin.fly360.R;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

public class AvatarLoader extends ThumbnailLoader {

    /**
     * Set only in startLoad; fetchBitmap reads this field rather than its own context argument.
     */
    private Context context = null;

    @Override
    protected void startLoad(Context context, String filename, String url, String fileType,
                             ImageView imageView, ProgressBar progressBar) {
        // Work starts only when cancelPotentialLoad returns true for this filename and view.
        if (cancelPotentialLoad(filename, imageView)) {
            Log.i("FlyWebLazyAvatarLoader", "cancelPotentialLoad");
            this.context = context;
            final LoadTask task = new LoadTask(context, imageView, progressBar);
            final ThumbnailDrawable downloadedDrawable = new ThumbnailDrawable(task);
            imageView.setImageDrawable(downloadedDrawable);
            task.execute(new String[]{filename});
        }
    }

    @Override
    protected Bitmap fetchBitmap(Context context, String filename,
                                 boolean showProgress) {
        Log.d("FlyWebLazyAvatarLoader", "getBitmapInBackground: " + filename);
        ImageLoader imageLoader = new ImageLoader(context);
        Log.i("FlyWebLazyAvatarLoader", "FlyImageLoader getBitmap");
        Bitmap bitmap = imageLoader.getBitmap(filename);
        if (bitmap == null) {
            // A missing or unreadable avatar becomes the sample profile image, so the rounding
            // step never receives null from this path.
            bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.fly_icon_sample_profile);
        }
        // One density-independent pixel converted to screen pixels, passed to the rounding helper.
        int x = LibraryCommonUtils.dpToPx(this.context, 1);
        return ViewUtils.getRoundedBitmap(bitmap, x);
    }
}
