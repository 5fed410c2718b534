/*
 * Gathers static helpers for the live-streaming settings. Fixed bitrate and resolution arrays and
 * the Privacy and Orientation enums back choice lists, each with a label builder and an index
 * lookup whose positions match the labels, with index 0 as the fallback for an unknown value. It
 * also keeps the chosen account name in default shared preferences and starts the Google account
 * picker. It resolves the YouTube API root and the stream projection from the renderer type, and
 * unbinds a service without failing when it isn't bound.
 */
package com.syvolin.fly360.livestreaming;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syvolin.fly360.R;
import com.syvolin.library360.modelRenderers.ModelRenderer;

public class LiveStreamingUtils {

    private static final String TAG = LiveStreamingUtils.class.getSimpleName();

    /**
     * OAuth scopes for Google sign-in: the basic profile plus the YouTube scope.
     */
    public static final String[] SCOPES = new String[] {
        "profile",
        "https://www.googleapis.com/auth/youtube"
    };

    /**
     * Each value holds a label and an unlisted label, and only FRIENDS has two different labels.
     */
    public enum Privacy {
        PUBLIC(R.string.live_streaming_privacy_public, R.string.live_streaming_privacy_public),
        FRIENDS(R.string.live_streaming_privacy_friends, R.string.live_streaming_privacy_unlisted),
        PRIVATE(R.string.live_streaming_privacy_private, R.string.live_streaming_privacy_private);

        private int labelRes;
        private int unlistedLabelRes;

        Privacy(int labelRes, int unlistedLabelRes) {
            this.labelRes = labelRes;
            this.unlistedLabelRes = unlistedLabelRes;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Orientation choices; their labels in declaration order form the list that indexOfOrientation
     * indexes into.
     */
    public enum Orientation {
        UP(R.string.live_streaming_orientation_up),
        DOWN(R.string.live_streaming_orientation_down);

        private int labelRes;

        Orientation(int labelRes) {
            this.labelRes = labelRes;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * 0 stands for the automatic setting and sits first, so it is also the fallback index; the
     * other values run from 10 down to 1 in the order the labels show.
     */
    public static int[] BITRATES = new int[] {0, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};

    /**
     * Builds one label per entry, in the same order: 0 gives the auto string, and any other value
     * gives the number, a space and the bitrate string, such as "10 " followed by it.
     */
    public static String[] getBitrateLabels(Context context) {
        String[] labels = new String[BITRATES.length];
        for (int i = 0; i < BITRATES.length; i++) {
            if (BITRATES[i] == 0) {
                labels[i] = context.getResources().getString(R.string.live_streaming_bitrate_auto);
            } else {
                labels[i] = BITRATES[i] + " " + context.getResources().getString(R.string.live_streaming_bitrate);
            }
        }
        return labels;
    }

    /**
     * Linear search over BITRATES: indexOfBitrate(7) returns 3, and an unknown value such as 12
     * returns 0, the auto entry.
     */
    public static int indexOfBitrate(int bitrate) {
        for (int i = 0; i < BITRATES.length; i++) {
            if (BITRATES[i] == bitrate) {
                return i;
            }
        }
        return 0;
    }

    public static int[] RESOLUTIONS = new int[] {720, 1080};

    /**
     * Gives "720p" and "1080p", in the order of RESOLUTIONS.
     */
    public static String[] getResolutionLabels() {
        String[] labels = new String[RESOLUTIONS.length];
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            labels[i] = RESOLUTIONS[i] + "p";
        }
        return labels;
    }

    /**
     * An unknown resolution such as 480 falls back to index 0, which is 720.
     */
    public static int indexOfResolution(int resolution) {
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            if (RESOLUTIONS[i] == resolution) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Labels follow Privacy.values(), so indexOfPrivacy returns i for the value whose label is at
     * position i.
     */
    public static String[] getPrivacyLabels(Context context) {
        Privacy[] values = Privacy.values();
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = context.getResources().getString(values[i].getLabelRes());
        }
        return labels;
    }

    /**
     * A null privacy matches nothing and gives 0, which is PUBLIC.
     */
    public static int indexOfPrivacy(Privacy privacy) {
        Privacy[] values = Privacy.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i] == privacy) {
                return i;
            }
        }
        return 0;
    }

    public static String[] getOrientationLabels(Context context) {
        Orientation[] values = Orientation.values();
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = context.getResources().getString(values[i].getLabelRes());
        }
        return labels;
    }

    /**
     * A null orientation matches nothing and gives 0, which is UP.
     */
    public static int indexOfOrientation(Orientation orientation) {
        Orientation[] values = Orientation.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i] == orientation) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns null until saveAccountName has stored a name under "accountName".
     */
    public static String getAccountName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("accountName", null);
    }

    /**
     * apply() writes to disk in the background, but getAccountName sees the new value right away.
     */
    public static void saveAccountName(Context context, String accountName) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("accountName", accountName).apply();
    }

    /**
     * The root URL of the YouTube API: the fly360.youtube.url setting (a system property, e.g.
     * http://127.0.0.1:8080/api/) when set, else YouTube's own.
     */
    static String getYoutubeRootUrl() {
        return System.getProperty("fly360.youtube.url", com.google.api.services.youtube.YouTube.DEFAULT_ROOT_URL);
    }

    public static void startAccountPicker(Activity activity, com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential) {
        // The activity's onActivityResult receives the chosen account under request code 2.
        activity.startActivityForResult(credential.newChooseAccountIntent(), 2);
    }

    /**
     * Equirectangular or radial renderer types, in any letter case, give "360", and so does a
     * missing type. Any other type gives "planar", the one value FacebookLiveStreamingService
     * treats as flat.
     */
    static String getProjection(){
        String projection;
        if(ModelRenderer.getRendererType() != null)
            if(ModelRenderer.getRendererType().equalsIgnoreCase("equirectangular") ||
                    ModelRenderer.getRendererType().equalsIgnoreCase("radial")) {
                Log.d(TAG, "Projection if true, setting 360");
                projection = "360";
            } else {
                projection = "planar";
            }
        else {
            Log.d(TAG, "Current projection is null, setting 360");
            projection = "360";
        }
        return projection;
    }

    /**
     * Unbinds the service, ignoring a connection that is not bound.
     */
    static void unbindQuietly(Context context, ServiceConnection serviceConnection) {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
        }
    }

}
