/*
 * Exercises the static GeometryUtils helpers, which work in degrees. It covers wrapping into
 * ranges and blending two bearings. It also covers turning orientation strings of 0, 1, 3, 4 or 16
 * numbers into 4x4 matrices and classifying them as an InitialOrientation. The last test converts
 * tracked image points to view angles through a radial projection built for a square 1000x1000
 * view.
 */
package com.syvolin.library360.utils;

import static org.junit.Assert.*;

import android.graphics.PointF;

import com.syvolin.library360.offScreenRenderers.OffscreenModelRenderer.RenderType;
import com.syvolin.library360.projection.Projection;
import com.syvolin.library360.projection.ProjectionFactory;
import com.syvolin.library360.projection.ProjectionList;
import com.syvolin.library360.utils.GeometryUtils.InitialOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Hashtable;

/** Angle wrapping, bearing blending, orientation strings and the autopilot point conversions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeometryUtilsTest {

    @Test
    public void wrapsAnglesIntoTheirRanges() {
        // -30 + 360 = 330.
        assertEquals(330f, GeometryUtils.wrapToRange(-30f, 360f), 1e-4f);
        // 725 - 2 * 360 = 5.
        assertEquals(5f, GeometryUtils.wrapToRange(725f, 360f), 1e-4f);
        // 270 - 360 = -90, inside -180..180.
        assertEquals(-90f, GeometryUtils.wrapSymmetric(270f, 360f), 1e-4f);
        // 180 itself is kept, while 190 becomes 190 - 360 = -170.
        assertEquals(180f, GeometryUtils.normalizeDegreesSigned(180f), 1e-4f);
        assertEquals(-170f, GeometryUtils.normalizeDegreesSigned(190f), 1e-4f);
        assertEquals(-10f, GeometryUtils.wrapOffset(350f, 10f, 360f), 1e-4f);
    }

    @Test
    public void blendsBearingsTheShortWayRound() {
        // 350 and 10 are 20 degrees apart across 0, so the halfway bearing is 0 or 360, not 180;
        // normalising makes the check independent of which one comes back.
        assertEquals(0.0, GeometryUtils.normalizeDegreesSigned((float) GeometryUtils.interpolateBearing(0.5, 350, 10)), 1e-4);
        assertEquals(50.0, GeometryUtils.interpolateBearing(0.5, 10, 90), 1e-6);
        // 100 + 0.25 * (200 - 100) = 125.
        assertEquals(125.0, GeometryUtils.lerp(0.25, 100, 200), 0);
    }

    @Test
    public void parsesOrientationStringsAndClassifiesThem() {
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        // An empty string gives the identity.
        assertArrayEquals(identity, GeometryUtils.parseOrientationMatrix(""), 0f);
        // Four numbers are read as a quaternion with w last, so (0, 0, 0, 1) is no turn.
        assertArrayEquals(identity, GeometryUtils.parseOrientationMatrix("0 0 0 1"), 1e-6f);
        // One number is a turn about x; 180 degrees keeps x and negates y and z on the diagonal.
        float[] upsideDown = GeometryUtils.parseOrientationMatrix("180.000000");   // about x
        assertEquals(1f, upsideDown[0], 1e-6f);
        assertEquals(-1f, upsideDown[5], 1e-6f);
        assertEquals(-1f, upsideDown[10], 1e-6f);
        // yaw 90 as roll/pitch/yaw and as the quaternion of the same turn about y
        float s = (float) Math.sqrt(0.5);
        // s is both sin 45° and cos 45°, so (0, s, 0, s) is a 90 degree turn about y.
        assertArrayEquals(GeometryUtils.parseOrientationMatrix("0 0 90"),
                GeometryUtils.parseOrientationMatrix("0 " + s + " 0 " + s), 1e-5f);
        // Sixteen numbers are taken as they are; element 6 is the seventh value, 7.
        assertEquals(7f, GeometryUtils.parseOrientationMatrix("1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16")[6], 0f);
        assertArrayEquals(identity, GeometryUtils.parseInverseOrientationMatrix("180"), 1e-6f);

        assertEquals(90.0, GeometryUtils.matrixToAngleDegrees(GeometryUtils.parseOrientationMatrix("90")), 1e-3);
        // The empty orientation counts as DOWN, a single 90 as FORWARD, and a single 45 as UP.
        assertEquals(InitialOrientation.DOWN, GeometryUtils.classifyOrientation(""));
        assertEquals(InitialOrientation.FORWARD, GeometryUtils.classifyOrientation("90"));
        assertEquals(InitialOrientation.UP, GeometryUtils.classifyOrientation("45"));
        // With the same flag, UP gives 270 for a sphere but 180 for a cylinder.
        assertEquals(270f, InitialOrientation.UP.getAngle(true, RenderType.SPHERE), 0f);
        assertEquals(180f, InitialOrientation.UP.getAngle(true, RenderType.CYLINDRICAL), 0f);
    }

    @Test
    public void convertsTrackedPointsToViewAngles() {
        PointF p = GeometryUtils.scalePoint(new PointF(1.25f, 0.5f), 10f, 2f);
        assertEquals(90f, p.x, 1e-4f);
        assertEquals(11f, p.y, 1e-4f);

        Hashtable<String, Object> params = new Hashtable<>();
        params.put("type", "radial");
        params.put("outerAngle", 90.0);
        // A square view keeps both radii equal, so x and y scale alike.
        Projection radial = ProjectionFactory.create(new ProjectionList(params).build(), 1000, 1000);
        // x and y swap (DOWN mirrors both): (0.5, 1) lies on the rim at pan 0, tilt 0
        PointF forward = GeometryUtils.computeRotationAngles(InitialOrientation.FORWARD, radial, new PointF(0.5f, 1f), true);
        assertEquals(90f, forward.x, 1e-3f);
        assertEquals(0f, forward.y, 1e-3f);
        PointF down = GeometryUtils.computeRotationAngles(InitialOrientation.DOWN, radial, new PointF(0.5f, 0f), false);
        assertEquals(0f, down.x, 1e-3f);
        assertEquals(0f, down.y, 1e-3f);
    }
}
