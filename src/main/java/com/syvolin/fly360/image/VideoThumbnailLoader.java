/*
 * Supplies video thumbnails to an ImageView. fetchBitmap first tries a cached thumbnail. On a
 * miss, it finds the video file, renders a 640 by 360 frame offscreen and saves that frame for
 * later loads. It returns null when the content type is unknown or rendering fails.
 */
package com.syvolin.fly360.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syvolin.fly360.media.ThumbnailManager;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;

public final class VideoThumbnailLoader extends ThumbnailLoader {
    public static final String TAG = VideoThumbnailLoader.class.getSimpleName();

    @Override
    protected void startLoad(Context context, String filename, String url, String fileType,
                             ImageView imageView, ProgressBar progressBar) {
        if (cancelPotentialLoad(filename, imageView)) {
            final LoadTask task = new LoadTask(context, imageView, progressBar);
            Log.i(TAG, "load: Load mobile thumbnail task");
            final ThumbnailDrawable downloadedDrawable = new ThumbnailDrawable(task);
            imageView.setImageDrawable(downloadedDrawable);
            task.execute(new String[]{filename});
        }
    }

    @Override
    protected Bitmap fetchBitmap(Context context, String filename, boolean showProgress) {
        Bitmap bitmap = null;
        // The cache lookup comes first, so the costly offscreen render runs only on a miss.
        bitmap = ThumbnailManager.loadThumbnail(context, filename);
        if (bitmap == null) {
            String url = LibraryCommonUtils.getMediaPath() + filename;
            // Only the media directory is checked for existence. If the file is not there, the
            // photo storage path is used without a check, for example photo dir plus "/clip.mp4".
            if (!new File(url).exists()) {
                url = LibraryCommonUtils.getPhotoStorageDir().getAbsolutePath() + "/" + filename;
            }
            String fileType = LibraryCommonUtils.getContentType(url);
            // An unknown type is logged and leaves bitmap null.
            if (fileType.equalsIgnoreCase("unknown")) {
                Log.e(TAG, "Unknown content type for:" + url);
            } else {
                final OffscreenRenderThread thread = new OffscreenRenderThread(context.getApplicationContext(), OffscreenRenderThread.Mode.SCREENSHOT);
                thread.setVideoUrl(url);
                // Renders a 640 by 360 frame, passing 0L as the time argument.
                bitmap = thread.generateScreenshot(null, 0L, 640, 360);
                if (bitmap != null) {
                    String tnFile = ThumbnailManager.getThumbnailPath(context, filename);
                    // Stores the frame at ThumbnailManager's path for this filename, the same
                    // manager that is checked first.
                    saveBitmap(bitmap, tnFile);
                } else {
                    Log.e(TAG, "Failed to create fly_gps_inactive for content:" + url);
                }
            }
        }
        return bitmap;
    }

}
