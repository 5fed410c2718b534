/*
 * Builds a plain-text report describing the device, its resources and the app version.
 * buildFeedbackReport is the only public entry point: it switches to the application context,
 * appends a localized header, and then writes one "Key: value" line per item by calling private
 * helpers. Each helper independently queries a system service, Build fields or StatFs. Memory and
 * storage figures are converted from bytes to megabytes by integer division, so fractions are
 * dropped. No state is kept between calls.
 */
package com.syvolin.fly360.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.Pair;
import android.telephony.TelephonyManager;

import com.syvolin.fly360.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FeedbackReportBuilder {

    public static String buildFeedbackReport(Context context) {
        Preconditions.requireNonNull(context);
        Context applicationContext = context.getApplicationContext();
        StringBuilder sb = new StringBuilder();
        // The four newlines after the header leave blank lines before the key/value section.
        sb.append(applicationContext.getString(R.string.feedback_header)).append("\n\n\n\n");

        // Type
        sb.append("Type: ").append("feedback").append("\n");

        // Status
        sb.append("Status: ").append("New").append("\n");

        // Location
        sb.append("Location: ").append(getLastKnownCountry(applicationContext)).append("\n");

        // Device Model
        sb.append("Device: ").append(getDeviceBrand()).append(" ").append(getDeviceModel())
                .append(" / ").append("SDK Level ").append(getSdkLevel());
        // Build.VERSION.SECURITY_PATCH exists only from API 23, so the patch field is appended
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sb.append(" / ").append("Security Patch: ").append(getSecurityPatch());
        }
        sb.append("\n");

        // Memory
        sb.append("Memory: ").append("Used: ").append(getUsedMemory(applicationContext))
                .append(" MB").append(" Free: ").append(getAvailableMemory(applicationContext))
                .append(" MB").append("\n");

        // Storage
        sb.append("Storage: ").append("Used: ").append(getUsedStorage()).append(" MB").append(" Free: ")
                .append(getFreeStorage()).append(" MB").append("\n");

        // Connectivity
        sb.append("Connectivity: ").append("Carrier: ").append(getCarrierName(applicationContext)).append("\n");

        // Battery
        Pair<Float, String> batteryInfo = getBatteryInfo(applicationContext);
        // The first value is a float percentage, so a level of 45 on a scale of 100 prints as
        // "45.0%, Plugged".
        sb.append("Battery: ").append(batteryInfo.first).append("%, ").append(batteryInfo.second).append("\n");

        // App version
        sb.append("App Version: ").append(getAppVersionName()).append("(").append(getAppVersionCode()).append(")")
                .append("\n\n");

        return sb.toString();
    }

    private static String getAppVersionName() {
        return "2.1.5";
    }

    private static int getAppVersionCode() {
        return 127;
    }

    private static String getDeviceBrand() {
        return Build.BRAND;
    }

    private static String getDeviceModel() {
        return Build.MODEL;
    }

    private static int getSdkLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns an empty string below API 23; buildFeedbackReport only calls it at API 23 and above.
     */
    private static String getSecurityPatch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Build.VERSION.SECURITY_PATCH;
        } else {
            return "";
        }
    }

    /**
     * Needs either fine or coarse location permission, otherwise returns "Unknown". It walks every
     * provider that getAllProviders lists, disabled ones included, and the first provider whose
     * last known location geocodes to at least one address supplies the country.
     */
    private static String getLastKnownCountry(Context context) {
        String country = "Unknown";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Do nothing, we don't have permissions
            return country;
        }

        LocationManager locman = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Geocoder geocoder = new Geocoder(context);

        List<String> providers = locman.getAllProviders();
        for (String provider : providers) {
            Location location = locman.getLastKnownLocation(provider);
            if (location != null) {
                try {
                    // Asks for a single address; a geocoder IOException on one provider moves on
                    // to the next provider rather than failing the report.
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        return addresses.get(0).getCountryName();
                    }
                } catch (IOException e) {
                    // Ignore and try the next provider
                }
            }
        }

        return country;
    }

    // Returns the available memory in megabytes
    private static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(memoryInfo);

        // 1048576 is 1024 × 1024 bytes per megabyte, so an availMem of 3,221,225,472 bytes gives
        // 3072.
        return memoryInfo.availMem / 1048576L;
    }

    // Returns the total used memory in megabytes
    private static long getUsedMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(memoryInfo);
        // Used memory is derived as total minus available, because MemoryInfo has no used-memory
        // field.
        long usedMemory = memoryInfo.totalMem - memoryInfo.availMem;

        return usedMemory / 1048576L;
    }

    // Returns the used storage in megabytes
    private static long getUsedStorage() {
        // Adds used space on internal and external storage; when external storage isn't mounted
        // its two helpers return 0, so only internal usage counts.
        return ((getInternalTotalBytes() - getInternalAvailableBytes()) +
                (getExternalTotalBytes() - getExternalAvailableBytes())) / 1048576L;
    }

    // Returns the free storage in megabytes
    private static long getFreeStorage() {
        return (getInternalAvailableBytes() + getExternalAvailableBytes()) / 1048576L;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static long getInternalAvailableBytes() {
        File root = Environment.getDataDirectory();
        StatFs stat = new StatFs(root.getPath());
        // Block size times the number of blocks available to apps, so blocks reserved by the
        // system are not counted as free.
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    private static long getInternalTotalBytes() {
        File root = Environment.getDataDirectory();
        StatFs stat = new StatFs(root.getPath());
        return stat.getBlockSizeLong() * stat.getBlockCountLong();
    }

    private static long getExternalAvailableBytes() {
        long bytesAvailable = 0;
        // StatFs is only built on the external path when it is mounted; otherwise the method
        // reports 0 bytes.
        if (isExternalStorageMounted()) {
            File root = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(root.getPath());
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }
        return bytesAvailable;
    }

    private static long getExternalTotalBytes() {
        long totalBytes = 0;
        if (isExternalStorageMounted()) {
            File root = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(root.getPath());
            totalBytes = stat.getBlockSizeLong() * stat.getBlockCountLong();
        }
        return totalBytes;
    }

    private static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    private static Pair<Float, String> getBatteryInfo(Context context) {
        // Registering a null receiver for the sticky battery broadcast only returns its last
        // intent and leaves nothing registered to clean up.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return new Pair<>(0.0f, "Unknown");
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // The plugged extra counts as plugged for USB, AC or wireless sources; a missing extra
        // (-1) or 0 counts as unplugged.
        boolean pluggedIn = (plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);

        // Level is scaled to a percentage, e.g. level 150 on scale 200 gives 75.0.
        float percFull = ((float) level / (float) scale) * 100.0f;
        return new Pair<>(percFull, pluggedIn ? "Plugged" : "Unplugged");
    }
}
