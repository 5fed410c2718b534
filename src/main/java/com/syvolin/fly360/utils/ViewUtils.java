package com.syvolin.fly360.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Small view, bitmap and file helpers shared by the app's screens: typeface application, the
 * characters names may not hold, rounding, circular avatars and a few clean-up steps.
 */
public class ViewUtils {
    /**
     * Characters a video title may not hold (they are not allowed in file names).
     */
    public static final char[] blockedChars = {'/', '\\', ':', '*', '?', '"', '<', '>', '|'};

    /**
     * Characters a camera name may not hold: the name is also the camera's Wi-Fi network name and
     * its host name on the network.
     */
    public static final char[] INVALID_NAME_CHARS = {' ', '/', '\\', ':', '*', '?', '"', '\'', '<', '>', '|',
            '#', '%', '&', '+', ',', ';', '=', '@', '[', ']', '{', '}', '$', '!', '^', '~', '`', '.'};

    /**
     * Sets typeface on view when it is a TextView (buttons and edit texts included) and on every
     * TextView below it when it is a ViewGroup.
     */
    public static void applyTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), typeface);
            }
        }
    }

    /**
     * True when device is the camera set up as this phone's home camera; camera commands are sent
     * only to it, other cameras need the setup first.
     */
    public static boolean isDeviceReady(FlyDevice device) {
        return device != null && device.isStationMode();
    }

    /**
     * Same test as isDeviceReady.
     */
    public static boolean isSetupComplete(FlyDevice device) {
        return isDeviceReady(device);
    }

    /**
     * True when a location provider (GPS or network) is on; Wi-Fi and BLE scans need it from
     * Android M.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Rounds value half up to the given number of decimal places: round(0.12345, 3) is 0.123.
     */
    public static double round(double value, int places) {
        double factor = Math.pow(10, places);
        return Math.round(value * factor) / factor;
    }

    /**
     * Returns the centre square of bitmap cut to a circle, inside a white ring borderWidth pixels
     * wide.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int borderWidth) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - size) / 2;
        int y = (bitmap.getHeight() - size) / 2;
        Bitmap square = Bitmap.createBitmap(bitmap, x, y, size, size);

        int outSize = size + 2 * borderWidth;
        Bitmap output = Bitmap.createBitmap(outSize, outSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float centre = outSize / 2f;

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        canvas.drawCircle(centre, centre, centre, borderPaint);

        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(borderWidth, borderWidth);
        shader.setLocalMatrix(matrix);
        imagePaint.setShader(shader);
        canvas.drawCircle(centre, centre, size / 2f, imagePaint);
        return output;
    }

    /**
     * Deletes the files directly inside directory; its subdirectories (such as the firmware cache)
     * stay.
     */
    public static void clearDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Scans the app's video folder into the media store so galleries list new compositions.
     */
    public static void refreshGallery(Context context) {
        File videoDir = LibraryCommonUtils.getVideoStorageDir();
        File[] files = videoDir != null ? videoDir.listFiles() : null;
        if (files == null) {
            return;
        }
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && !file.isHidden()) {
                paths.add(file.getAbsolutePath());
            }
        }
        MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
    }

    /**
     * Deletes the temporary clip (and its side files) a failed cut or combine left behind.
     */
    public static void resetComposer(Context context) {
        File temp = new File(LibraryCommonUtils.getVideoDirectory(), LibraryCommonUtils.getTempVideoName());
        if (temp.exists()) {
            LibraryCommonUtils.deleteContentItem(context, temp.getAbsolutePath());
        }
    }

    /**
     * Hides the window's progress indicator when context is an activity.
     */
    public static void hideLoadingPanel(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Fades out the activity that is being left (context must be that activity).
     */
    public static void applyExitTransition(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.fly_fade_in, R.anim.fly_fade_out);
        }
    }
}
