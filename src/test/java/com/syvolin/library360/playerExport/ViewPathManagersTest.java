/*
 * Tests two managers. WayPointManager keeps camera waypoints (time, pan, tilt, fov, easing type,
 * pan direction) in time order and interpolates the view between them. PlaybackPositionManager
 * records views per segment id at millisecond positions, blends between them, trims segments to
 * their time windows and merges them back to back. Each test fills a manager and checks lookups,
 * with worked angles in the comments.
 */
package com.syvolin.library360.playerExport;

import static org.junit.Assert.*;


import com.syvolin.library360.playerExport.PlaybackPositionManager.Entry;
import com.syvolin.library360.playerExport.WayPointManager.PanDirections;
import com.syvolin.library360.playerExport.WayPointManager.WayPoint;
import com.syvolin.library360.utils.BezierUtils.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The export's camera path (WayPointManager) and the views recorded while watching (PlaybackPositionManager). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewPathManagersTest {

    @Test
    public void wayPointsStayInTimeOrderAndTheSameTimeReplaces() {
        WayPointManager manager = new WayPointManager();
        // An empty manager has no index for any time.
        assertEquals(-1, manager.indexAtTime(3f));
        // addWayPoint returns the index the new point lands at.
        assertEquals(0, manager.addWayPoint(4f, 100, 0, 90, Type.Linear, PanDirections.SHORTEST));
        // A point at 2 s goes before the one at 4 s, so it takes index 0.
        assertEquals(0, manager.addWayPoint(2f, 10, 0, 90, Type.Linear, PanDirections.SHORTEST));
        assertEquals(2, manager.addWayPoint(6f, 200, 0, 90, Type.Linear, PanDirections.SHORTEST));
        // Adding at 4 s again replaces that point in place with pan 120 instead of adding a
        // fourth.
        assertEquals(1, manager.addWayPoint(4f, 120, 0, 90, Type.Linear, PanDirections.SHORTEST));
        assertEquals(3, manager.getWayPoints().size());
        assertEquals(120f, manager.getWayPoints().get(1).getPan(), 0f);
        assertEquals(0, manager.indexAtTime(1f));   // before the first
        assertEquals(1, manager.indexAtTime(5f));   // the one at or before
        assertEquals(2, manager.indexAtTime(9f));   // after the last
        // 5 s lies between points, and the point removed is the one at 4 s, the same one
        // indexAtTime(5) gives; shiftTimes then moves the 6 s point to 7.5 s.
        manager.removeWayPointAt(5f);
        manager.shiftTimes(1.5f);
        assertEquals(200f, manager.getWayPoints().get(1).getPan(), 0f);
        assertEquals(7.5f, manager.getWayPoints().get(1).getTime(), 0f);
    }

    @Test
    public void viewBetweenWayPointsFollowsTheFirstOnesDirectionAndEasing() {
        WayPointManager manager = new WayPointManager();
        manager.addWayPoint(2f, 350, 0, 60, Type.Linear, PanDirections.SHORTEST);
        manager.addWayPoint(6f, 10, 40, 100, Type.Linear, PanDirections.SHORTEST);
        // 3 s is a quarter of the way from 2 s to 6 s; with Linear easing, pan 350 to 10 the short
        // 20-degree way gives 355, tilt 0 to 40 gives 10 and fov 60 to 100 gives 70.
        WayPoint quarter = manager.getWayPointAt(3f, false);
        assertEquals(3f, quarter.getTime(), 0f);
        assertEquals(355f, quarter.getPan(), 1e-3f);   // the short way, across 0
        assertEquals(10f, quarter.getTilt(), 1e-3f);
        assertEquals(70f, quarter.getFov(), 1e-3f);
        // Halfway, at 4 s, the pan has crossed to 0.
        assertEquals(0f, manager.getWayPointAt(4f, false).getPan(), 1e-3f);
        // outside the waypoints the end view holds, or there is none on exact waypoints only
        assertEquals(350f, manager.getWayPointAt(1f, false).getPan(), 0f);
        assertEquals(40f, manager.getWayPointAt(8f, false).getTilt(), 0f);
        assertNull(manager.getWayPointAt(8f, true));
        assertNull(manager.getWayPointAt(1f, true));

        WayPoint first = manager.getWayPoints().get(0);
        // The first point of a pair sets the direction; LEFT goes from 350 down to 10 the long
        // way, 340 degrees, so halfway is 350 - 170 = 180.
        first.setDirection(PanDirections.LEFT);
        assertEquals(180f, manager.getWayPointAt(4f, false).getPan(), 1e-3f);
        first.setDirection(PanDirections.RIGHT);
        assertEquals(0f, manager.getWayPointAt(4f, false).getPan(), 1e-3f);
        WayPointManager left = new WayPointManager();
        // Leftwards from 10 to 30 is 340 degrees down, so halfway is 10 - 170 = -160, shown as
        // 200.
        left.addWayPoint(0f, 10, 0, 60, Type.Linear, PanDirections.LEFT);
        left.addWayPoint(2f, 30, 0, 60, Type.Linear, PanDirections.LEFT);
        assertEquals(200f, left.getWayPointAt(1f, false).getPan(), 1e-3f);   // the long way, leftwards
        first.setType(Type.EaseIn);
        // With EaseIn on the first point, the halfway tilt stays below 15 instead of the linear
        // 20.
        assertTrue(manager.getWayPointAt(4f, false).getTilt() < 15f);
    }

    @Test
    public void recordedViewsKeepTheFirstPerPositionAndBlendBetween() {
        PlaybackPositionManager manager = new PlaybackPositionManager();
        // addEntry takes segment id, position in ms, fov, pan and tilt and returns the entry's
        // index; positions are rounded, so 1000.4 counts as 1000.
        assertEquals(0, manager.addEntry(0, 1000.4f, 60, 350, 0));
        assertEquals(0, manager.addEntry(0, 999.6f, 80, 0, 0));   // same rounded position: ignored
        assertEquals(1, manager.addEntry(0, 2000f, 100, 10, 20));
        assertEquals(-1, manager.addEntry(0, -1f, 50, 0, 0));      // only sets the defaults
        // 1000.5 ms gives exactly the first entry's fov 60, not a blend.
        assertEquals(60f, manager.getEntry(0, 1000.5f, 50).getFov(), 0f);
        // 1250 ms is a quarter of the way from 1000 to 2000: pan 350 to 10 across 0 gives 355,
        // tilt 0 to 20 gives 5 and fov 60 to 100 gives 70.
        Entry quarter = manager.getEntry(0, 1250f, 50);
        assertEquals(355f, quarter.getPan(), 0.1f);   // bearing blend across 0
        assertEquals(5f, quarter.getTilt(), 0.1f);
        assertEquals(70f, quarter.getFov(), 1e-3f);
        assertEquals(60f, manager.getEntry(0, 960f, 50).getFov(), 0f);   // within tolerance of the ends
        assertEquals(100f, manager.getEntry(0, 2040f, 50).getFov(), 0f);
        // 900 and 2100 ms lie more than the 50 ms tolerance outside the recorded range, and
        // segment 7 has no entries, so all three lookups give null.
        assertNull(manager.getEntry(0, 900f, 50));
        assertNull(manager.getEntry(0, 2100f, 50));
        assertNull(manager.getEntry(7, 1000f, 50));
    }

    @Test
    public void recordedSegmentsAreTrimmedToTheirTimesAndMergedBackToBack() {
        PlaybackPositionManager manager = new PlaybackPositionManager();
        manager.addEntry(0, 2000f, 60, 10, 0);
        manager.addEntry(0, 4000f, 60, 20, 0);
        manager.addEntry(0, 6000f, 60, 90, 0);   // past the segment's end
        manager.addEntry(1, -1f, 50, 30, 5);     // defaults only
        manager.addEntry(2, 100f, 50, 30, 5);
        // segment 0 runs 2 s..5 s, segment 1 10 s..12 s, segment 2 has no times
        for (int id = 0; id < 3; id++) {
            // Each segment id takes its start and end in seconds from the pair at its own position
            // in the list; segment 2 finds no pair.
            manager.closeSegment(id, Arrays.asList(2f, 5f, 10f, 12f));
        }
        // The entry at 6000 ms lay past segment 0's 5 s end and was trimmed.
        assertNull(manager.getEntry(0, 6000f, 10));
        // Segment 1 had only defaults, and once closed its default view, pan 30, is found at its
        // 12 s end.
        assertEquals(30f, manager.getEntry(1, 12000f, 10).getPan(), 0f);
        // Segment 2, without a time pair, keeps no entries.
        assertNull(manager.getEntry(2, 100f, 10));

        // Segment 0's 2..5 s becomes 0..3000 ms and segment 1's 10..12 s follows at 3000..5000 ms,
        // all under id 0, so id 1 no longer answers.
        manager.mergeSegments(new float[]{2f, 5f, 10f, 12f});
        assertNull(manager.getEntry(1, 10000f, 10));
        // segment 0 now starts at 0 and segment 1 follows at 3000 ms
        assertEquals(10f, manager.getEntry(0, 0f, 10).getPan(), 0f);
        // Segment 0's entries at 2000 and 4000 ms now sit at 0 and 2000 ms, so 1000 ms blends pan
        // 10 and 20 to 15.
        assertEquals(15f, manager.getEntry(0, 1000f, 10).getPan(), 1e-3f);
        assertEquals(30f, manager.getEntry(0, 3000f, 10).getPan(), 0f);
        assertEquals(30f, manager.getEntry(0, 2999f, 10).getPan(), 0f);   // snaps to the segment start
        // 1e6 ms is far past the end, and the last view, segment 1's default tilt 5, is returned.
        assertEquals(5f, manager.getEntry(0, 1e6f, 10).getTilt(), 1e-3f);  // past the end holds the last view
    }

    @Test
    public void aSegmentWithOnlyDefaultsHasNoViewYet() {
        PlaybackPositionManager manager = new PlaybackPositionManager();
        manager.addEntry(0, -1f, 50, 30, 5);   // defaults only, not closed
        // Defaults alone give no view until the segment is closed.
        assertNull(manager.getEntry(0, 1000f, 10));
    }

    @Test
    public void aSegmentWithoutViewsStillTakesItsTimeInTheMerge() {
        PlaybackPositionManager manager = new PlaybackPositionManager();
        // Segment 0's window 2..5 s holds one view at 3000 ms, and segment 2's window 20..24 s one
        // at 21000 ms.
        manager.addEntry(0, 3000f, 60, 10, 0);
        manager.addEntry(2, 21000f, 60, 40, 0);
        // segment 1 (10 s..12 s) recorded nothing
        manager.mergeSegments(new float[]{2f, 5f, 10f, 12f, 20f, 24f});
        // segment 2 follows 3000 + 2000 ms later, so its start lands at 5000 ms
        assertEquals(40f, manager.getEntry(0, 5000f, 10).getPan(), 0f);
        // After merging, segment 0's view sits at 1000 ms, and 3000 ms falls in segment 1's empty
        // stretch, which still shows segment 0's pan 10.
        assertEquals(10f, manager.getEntry(0, 3000f, 10).getPan(), 0.1f);   // still segment 0's view
    }
}
