/*
 * Static formatting helpers for dates, durations and decimal numbers.
 */
package com.syvolin.fly360.utils;

import android.annotation.SuppressLint;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class FormatUtils {

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static boolean isIsoDate(String date) {
        // Checks only the four-two-two digit shape, so month and day values are not validated;
        // null returns false.
        return (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}"));
    }

    public static SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Rounds to whole seconds and never wraps minutes: 125.6 gives 2:06, and 3700 gives 61:40.
     */
    public static String formatDuration(double durationSeconds) {
        long duration = Math.round(durationSeconds);
        long seconds = duration % 60;
        long minutes = duration / 60;
        return String.format("%01d:%02d", minutes, seconds);
    }

    @SuppressWarnings("unused")
    public static NumberFormat getNumberFormat() {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        // At most one decimal is shown, and whole numbers print without a fraction.
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(0);
        return numberFormat;
    }
}
