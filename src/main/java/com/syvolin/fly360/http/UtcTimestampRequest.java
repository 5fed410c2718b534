/*
 * Builds the current time as an ISO-style UTC string to send to the device.
 */
package com.syvolin.fly360.http;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UtcTimestampRequest extends DeviceRequest {
    private static final TimeZone       UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public UtcTimestampRequest(Context context) {
        super(context);
    }

    public static String buildPutRequest() {
        // The zone is set before formatting because the pattern writes a literal Z. In any other
        // zone, the string would label local time as UTC.
        ISO_DATE_FORMAT.setTimeZone(UTC_TIME_ZONE);
        return ISO_DATE_FORMAT.format(new Date());
    }
}
