/*
 * Checks FormatUtils' duration text, which rounds to the nearest whole second and prints minutes
 * and two-digit seconds, its ISO date check, and the order ThumbnailFormatComparator gives a list
 * of thumbnail formats.
 */
package com.syvolin.fly360.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvolin.fly360.media.Thumbnail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Durations and dates as the lists show them, and the order of a video's thumbnail formats. */
public class FormatUtilsTest {

    @Test
    public void durationsRoundToWholeSecondsAndDatesMustBeIso() {
        assertEquals("0:00", FormatUtils.formatDuration(0.4));
        // 59.5 s rounds up to 60 s, which carries into the minutes as 1:00 rather than showing
        // 0:60.
        assertEquals("1:00", FormatUtils.formatDuration(59.5));
        assertEquals("2:05", FormatUtils.formatDuration(125.4));
        assertTrue(FormatUtils.isIsoDate("2017-03-04"));
        assertFalse(FormatUtils.isIsoDate("4.3.2017"));
        assertFalse(FormatUtils.isIsoDate(null));
    }

    @Test
    public void durationsOfAnHourOrMoreKeepTheirWholeMinutes() {
        // 3700 s is 61 min 40 s; no hour field is split off, so the minutes go past 59.
        assertEquals("61:40", FormatUtils.formatDuration(3700));
    }

    @Test
    public void thumbnailsSortByFormatCodeWithUnknownFormatsFirst() {
        List<Thumbnail> thumbnails = new ArrayList<>();
        for (String format : new String[]{"th300158", "th1200630", "poster", "th600315"}) {
            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setFormat(format);
            thumbnails.add(thumbnail);
        }
        // The comparator puts poster, which has no th code, ahead of all three th formats, and the
        // assertion below pins the full order the list must come out in.
        Collections.sort(thumbnails, new ThumbnailFormatComparator());
        List<String> formats = new ArrayList<>();
        for (Thumbnail thumbnail : thumbnails) {
            formats.add(thumbnail.getFormat());
        }
        assertEquals(Arrays.asList("poster", "th600315", "th1200630", "th300158"), formats);
    }
}
