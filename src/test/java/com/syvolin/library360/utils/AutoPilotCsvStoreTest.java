/*
 * Round-trips the per-video tracking table through AutoPilotCsvStore. Frame → points maps and
 * flags are set on one store and saved into the app's autopilot directory, under a name taken from
 * the video path. A fresh store then reads them back. The second test covers partial saves for a
 * web video and the deletion of a file whose rows are cut short.
 */
package com.syvolin.library360.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/** The per-video tracking CSV: written sorted with its gaps filled, read back, and rejected when cut short. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AutoPilotCsvStoreTest {
    /**
     * The application context the store resolves its autopilot directory from; saved files stay
     * there for the rest of the test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each row is {frame, x, y} and becomes one PointF for that frame. LinkedHashMap keeps the
     * rows in the given order, so the store receives them unsorted.
     */
    private static LinkedHashMap<Integer, ArrayList<PointF>> points(float[][] rows) {
        LinkedHashMap<Integer, ArrayList<PointF>> map = new LinkedHashMap<>();
        for (float[] row : rows) {
            map.put((int) row[0], new ArrayList<>(Arrays.asList(new PointF(row[1], row[2]))));
        }
        return map;
    }

    @Test
    public void savedTrackFillsItsGapsAndLoadsBack() {
        AutoPilotCsvStore store = new AutoPilotCsvStore();
        // Saving before any coordinates are set returns false.
        assertFalse(store.saveCoordinates(context, "/videos/clip.mp4"));   // nothing to save
        // negative x marks frames without a fix; rows are given out of order
        store.setCoordinates(points(new float[][]{{5, .5f, .5f}, {1, -1, -1}, {2, .1f, .2f}, {3, -1, -1}, {4, -1, -1}, {6, -1, -1}}));
        store.setFrameIndexed(false);
        store.setProjection(AutoPilotCsvStore.equirectangularProjection);
        store.setMode(AutoPilotCsvStore.objectTrackingMode);
        assertTrue(store.saveCoordinates(context, "/videos/clip.mp4"));

        AutoPilotCsvStore loaded = new AutoPilotCsvStore();
        // Only the file name matches, not the folder, and the load still succeeds, so the CSV is
        // found by the video's name alone.
        assertTrue(loaded.loadCoordinates(context, "/other/place/clip.mp4"));
        assertFalse(loaded.isFrameIndexed());
        assertEquals(AutoPilotCsvStore.equirectangularProjection, loaded.getProjection());
        assertEquals(AutoPilotCsvStore.objectTrackingMode, loaded.getMode());
        assertFalse(loaded.isPartial());
        // The frames come back sorted as 1..6, although they were given as 5, 1, 2, 3, 4, 6.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), new ArrayList<>(loaded.getCoordinates().keySet()));
        // leading gap takes the first fix, inner gap is split between its neighbours, trailing gap holds the last
        float[] expectedX = {.1f, .1f, .1f, .5f, .5f, .5f};
        // Frame 1 takes frame 2's 0.1. In the gap from 2 to 5, frame 3 takes 0.1 and frame 4 takes
        // 0.5. Frame 6 holds frame 5's 0.5.
        for (int frame = 1; frame <= 6; frame++) {
            assertEquals("frame " + frame, expectedX[frame - 1], loaded.getCoordinates().get(frame).get(0).x, 1e-6f);
        }
    }

    @Test
    public void partialFilesReportTheirPartAndCutFilesAreDropped() throws Exception {
        AutoPilotCsvStore store = new AutoPilotCsvStore();
        // Frame 40 is given before frame 0, and the two frames are far apart.
        store.setCoordinates(points(new float[][]{{40, .3f, .4f}, {0, .1f, .2f}}));
        store.setFrameIndexed(true);
        assertTrue(store.savePartial(context, "http://example.com/web.mp4", 3));
        // For a web video the expected CSV name is web_web.csv, unlike the plain base name used
        // for local files.
        assertTrue(new File(LibraryCommonUtils.getAutopilotDir(context), "web_web.csv").exists());
        AutoPilotCsvStore loaded = new AutoPilotCsvStore();
        // A local path with the same base name looks for web.csv, so it does not find the web
        // file.
        assertFalse(loaded.loadCoordinates(context, "/local/web.mp4"));   // the web file has its own name
        assertTrue(loaded.loadCoordinates(context, "http://example.com/web.mp4"));
        assertTrue(loaded.isPartial());
        assertEquals(3, loaded.getPartIndex());
        assertTrue(loaded.isFrameIndexed());
        assertEquals(.3f, loaded.getCoordinates().get(40).get(0).x, 1e-6f);

        File cut = new File(LibraryCommonUtils.getAutopilotDir(context), "cut.csv");
        try (FileWriter writer = new FileWriter(cut)) {
            // The header names five columns, but the data row has only three values.
            writer.write("fidx,cx,cy,planar,autopilot\n1,0.5,0.5\n");
        }
        AutoPilotCsvStore broken = new AutoPilotCsvStore();
        // The cut file fails to load, is deleted, and leaves the store with no coordinates.
        assertFalse(broken.loadCoordinates(context, "/videos/cut.mp4"));
        assertFalse(cut.exists());
        assertNull(broken.getCoordinates());
        // A null path gives false rather than an exception.
        assertFalse(broken.loadCoordinates(context, null));
    }
}
