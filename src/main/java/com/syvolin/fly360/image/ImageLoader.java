/*
 * Turns an image URL into a Bitmap using blocking network and file calls, so it belongs off the
 * main thread. FileCache maps each URL to one file, which serves as both the cache lookup and the
 * download target. The resize flag is read at every decode, so doNotResize affects all later
 * calls, whether the file was cached or just fetched.
 */
package com.syvolin.fly360.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.syvolin.fly360.R;
import com.syvolin.fly360.cache.BitmapCache;
import com.syvolin.fly360.cache.FileCache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes the disk cache file if present, or else downloads into that file and decodes it. Images
 * are downsampled unless doNotResize was called.
 */
public class ImageLoader {
	 
    FileCache           diskCache;
    BitmapCache         memoryCache = new BitmapCache();

    private Map<ImageView, String> urlByView = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    ExecutorService     executor;
    final int           placeholderResId = R.drawable.fly_icon_sample_video_thumbnail;
 
    private boolean     resize = true;
 
    public void doNotResize() {
        Log.e("FlyImageLoader", "doNotResize()");
        resize = false;
    }
 
    public ImageLoader(Context context) {
        diskCache = new FileCache(context);
 
        executor = Executors.newFixedThreadPool(5);
    }
 
    /**
     * Closes neither stream; the caller owns both and closes them.
     */
    private void copyStream(InputStream is, OutputStream os) {
        try {
            final int BUFFER_SIZE = 1024;
 
            byte[] bytes = new byte[BUFFER_SIZE];
 
            for (;;) {
                // Copies in 1 KB chunks until read returns -1. Any exception ends the copy and is
                // rethrown unchecked.
                int count = is.read(bytes, 0, BUFFER_SIZE);
                if (count == -1) {
                    break;
                }
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Swallows close failures, so cleanup in a finally block cannot hide an earlier exception.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ex) {
        }
    }

    public Bitmap getBitmap(String imageUrl) {
        Log.i("FlyImageLoader", "getBitmap in FlyImageLoader");

        Bitmap bitmap = null;

        File file = diskCache.getCacheFile(imageUrl);
 
        // A missing file makes decodeFile return null, which leads to the download below.
        bitmap = decodeFile(file);
 
        if (bitmap != null) {
            return bitmap;
        }
 
        String url = imageUrl;
 
        try {
            URL imageUrl2 = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl2.openConnection();
 
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = null;
            OutputStream os = null;
            try {
                is = conn.getInputStream();
 
                os = new FileOutputStream(file);
 
                copyStream(is, os);
 
                // The output is closed explicitly so that a failure on close reaches the catch
                // below and deletes the file. Setting it to null stops the finally block from
                // closing it a second time.
                os.close();
                os = null;
            } finally {
                closeQuietly(os);
                closeQuietly(is);
                conn.disconnect();
            }
 
            bitmap = decodeFile(file);
        } catch (Exception ex) {
            // Deleting on any failure, such as a malformed URL or a timeout, keeps a truncated
            // download from being decoded as a cached image on a later call.
            file.delete();
            ex.printStackTrace();
        }
 
        return bitmap;
    }
 
    private Bitmap decodeFile(File f) {
        Bitmap b = null;
        try {
 
            if (resize == false) {
                FileInputStream fis = new FileInputStream(f);
                b = BitmapFactory.decodeStream(fis, null, null);
                closeQuietly(fis);
            }

            else {
                final int IMAGE_MAX_SIZE = 150; 
 
                BitmapFactory.Options o = new BitmapFactory.Options();
                // This first pass only reads the dimensions into o and allocates no pixels.
                o.inJustDecodeBounds = true;
 
                FileInputStream fis = new FileInputStream(f);
                BitmapFactory.decodeStream(fis, null, o);
                closeQuietly(fis);
 
                int scale = 1;
 
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                // Halves both sides while each half stays at least 150, which gives a power-of-two
                // sample size. For example, 1000x800 goes to 500x400 (scale 2), then 250x200
                // (scale 4), then stops because 125 is under 150. Unreadable bounds are -1, which
                // leaves scale at 1.
                while (true) {
                    if (width_tmp / 2 < IMAGE_MAX_SIZE
                            || height_tmp / 2 < IMAGE_MAX_SIZE) {
                        break;
                    }
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
 
                fis = new FileInputStream(f);
                // The second pass decodes the pixels subsampled by scale; a file that cannot be
                // decoded gives null.
                b = BitmapFactory.decodeStream(fis, null, o2);
                closeQuietly(fis);
            }
 
 
        } catch (FileNotFoundException e) {
        }
 
        return b;
    }
}
