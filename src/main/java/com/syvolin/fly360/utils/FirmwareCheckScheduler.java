/*
 * Decides when the next firmware update prompt may be shown by storing an absolute due time, in
 * epoch milliseconds, in a private SharedPreferences file. isPromptDue compares that time with the
 * clock, and postponePrompt moves it one interval past now. Both methods are synchronized on the
 * class, so a read and a write never interleave.
 */
package com.syvolin.fly360.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class FirmwareCheckScheduler {
    private static long checkIntervalMs;
    private static long promptIntervalMs;
    private static String prefsName;
    private static String nextCheckKey;
    private static String nextPromptKey;

    static {
        // 24 × 60 × 60 × 1000 = 86,400,000, which fits in int before widening to long.
        checkIntervalMs = 24 * 60 * 60 * 1000; // 24 h
        promptIntervalMs = 24 * 60 * 60 * 1000;

        prefsName = "firmware_check_prefs";
        nextCheckKey = "next_firmware_check";
        nextPromptKey = "next_firmware_prompt";
    }

    public static synchronized boolean isPromptDue(Context context) {
        Context appCtx = context.getApplicationContext();
        SharedPreferences prefs = appCtx.getSharedPreferences(prefsName, 0);
        long current = System.currentTimeMillis();
        // The default of 0 makes the prompt due until postponePrompt has been called once.
        long promptDue = prefs.getLong(nextPromptKey, 0);
        return promptDue < current;
    }

    public static synchronized void postponePrompt(Context context) {
        Context appCtx = context.getApplicationContext();
        SharedPreferences prefs = appCtx.getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        long current = System.currentTimeMillis();
        long promptDue = current+promptIntervalMs;
        editor.putLong(nextPromptKey, promptDue);
        editor.commit();
    }
}
