/*
 * Looks up Android resource ids for settings by integer key: an icon, a title string and per-index
 * option label strings, all filled once in a static initializer. Lookups return -1 when no string
 * is mapped, and SettingsParser then keeps the raw name or option text from JSON. The class also
 * holds mode name strings, substring tests on a setting's value, and the default option index used
 * when no selection is saved.
 */
package com.syvolin.fly360.protocol;

import com.syvolin.fly360.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingResources {

    public static String modePhoto = "photo";
    public static String modeVideo = "video";
    public static String modeBurst = "burst";
    public static String modeEqr = "eqr";
    public static String modeTimelapse = "timelapse";
    public static String modeFof = "fof";
    public static String modeTriggered = "triggered";
    public static String modeSlowmotion = "slowmotion";

    /**
     * Setting keys as they appear in the key field of settings.json entries; the maps below are
     * keyed by these numbers.
     */
    private static int SETTING_FORMAT_PROFILE = 1;
    private static int SETTING_BURST_COUNT = 2;
    private static int SETTING_TIMELAPSE_FREQ = 3;
    private static int SETTING_HDR_COUNT = 4;
    private static int SETTING_TIME_CONDITIONS = 5;
    private static int SETTING_TIME_SENSITIVITY = 6;
    private static int SETTING_TIME_PRE_SECS = 7;
    private static int SETTING_TIME_POST_SECS = 8;

    private static Map<Integer, Integer> iconByKey = new HashMap<Integer, Integer>();;
    private static Map<Integer, Integer> labelByKey = new HashMap<Integer, Integer>();
    private static Map<Integer, List<Integer>> optionLabelsByKey = new HashMap<Integer, List<Integer>>();

    static {
        // Keys 1 through 9 all map to the same drawable, which getIcon also returns for unmapped
        // keys.
        iconByKey.put(SETTING_FORMAT_PROFILE, R.drawable.fly_icon_tuning_brightness_active);
        iconByKey.put(SETTING_BURST_COUNT, R.drawable.fly_icon_tuning_brightness_active);
        iconByKey.put(SETTING_TIMELAPSE_FREQ, R.drawable.fly_icon_tuning_brightness_active);
        iconByKey.put(SETTING_HDR_COUNT, R.drawable.fly_icon_tuning_brightness_active);
        iconByKey.put(SETTING_TIME_CONDITIONS, R.drawable.fly_icon_tuning_brightness_active);
        iconByKey.put(SETTING_TIME_SENSITIVITY, R.drawable.fly_icon_tuning_brightness_active);
        iconByKey.put(SETTING_TIME_PRE_SECS, R.drawable.fly_icon_tuning_brightness_active);
        iconByKey.put(SETTING_TIME_POST_SECS, R.drawable.fly_icon_tuning_brightness_active);
        iconByKey.put(9, R.drawable.fly_icon_tuning_brightness_active);


        // Keys 3 and 4 reuse the profile title. Key 9 has an icon but no title, so getLabel
        // returns -1 for it.
        labelByKey.put(SETTING_FORMAT_PROFILE, R.string.setting_profile);
        labelByKey.put(SETTING_BURST_COUNT, R.string.setting_burst_count);
        labelByKey.put(SETTING_TIMELAPSE_FREQ, R.string.setting_profile);
        labelByKey.put(SETTING_HDR_COUNT, R.string.setting_profile);
        labelByKey.put(SETTING_TIME_CONDITIONS, R.string.setting_triggered_type);
        labelByKey.put(SETTING_TIME_SENSITIVITY, R.string.setting_triggered_sensitivity);
        labelByKey.put(SETTING_TIME_PRE_SECS, R.string.setting_triggered_delay);
        labelByKey.put(SETTING_TIME_POST_SECS, R.string.setting_triggered_duration);

        // Lists are indexed by option position: the option at index 0 of a setting's JSON options
        // array gets the first string here.
        List<Integer> videoOptions = new ArrayList<Integer>();
        videoOptions.add(R.string.setting_option_video_standard);
        videoOptions.add(R.string.setting_option_video_promod);
        videoOptions.add(R.string.setting_option_video_equirect);
        videoOptions.add(R.string.setting_option_video_slowmotion);
        optionLabelsByKey.put(SETTING_FORMAT_PROFILE, videoOptions);

        List<Integer> timelapseOptions = new ArrayList<Integer>();
        timelapseOptions.add(R.string.setting_option_timelapse_2fps);
        timelapseOptions.add(R.string.setting_option_timelapse_1fps);
        timelapseOptions.add(R.string.setting_option_timelapse_2sec);
        timelapseOptions.add(R.string.setting_option_timelapse_5sec);
        timelapseOptions.add(R.string.setting_option_timelapse_10sec);
        timelapseOptions.add(R.string.setting_option_timelapse_30sec);
        timelapseOptions.add(R.string.setting_option_timelapse_60sec);
        optionLabelsByKey.put(SETTING_TIMELAPSE_FREQ, timelapseOptions);

        List<Integer> triggeredOptions = new ArrayList<Integer>();
        triggeredOptions.add(R.string.setting_option_triggered_accel);
        triggeredOptions.add(R.string.setting_option_triggered_motion);
        triggeredOptions.add(R.string.setting_option_triggered_audio);
        optionLabelsByKey.put(SETTING_TIME_CONDITIONS, triggeredOptions);
    }

    /**
     * Returns -1 for an unmapped key or an index past the list; for example, key 5 with index 3
     * returns -1, since that list has three entries. The index must not be negative, because get
     * would then throw.
     */
    public static int getOptionLabel(int key, int index) {
        int result = -1;
        if (optionLabelsByKey.containsKey(key)) {
            List<Integer> listLabels = optionLabelsByKey.get(key);
            if (listLabels.size() > index) {
                result = listLabels.get(index);
            }
        }
        return result;
    }

    /**
     * The fallback equals every mapped entry, so any key yields the same drawable.
     */
    public static int getIcon(int key) {
        return iconByKey.containsKey(key) ? iconByKey.get(key) : R.drawable.fly_icon_tuning_brightness_active;
    }

    public static int getLabel(int key) {
        return labelByKey.containsKey(key) ? labelByKey.get(key) : -1;
    }

    /**
     * Substring tests on the setting's value string, which must be non-null.
     */
    public static boolean isProfile(FlyModeSetting setting) {
        return setting.getValue().contains("profile");
    }

    public static boolean isCount(FlyModeSetting setting) {
        return setting.getValue().contains("count");
    }

    /**
     * Gives 1 for the format profile key and 0 for every other key; loadSelection uses this as the
     * option key when nothing was saved.
     */
    public static int getDefaultIndex(int settingKey) {
        int result = 0;
        if (settingKey == SETTING_FORMAT_PROFILE) {
            result = 1;
        }
        return result;
    }
}
