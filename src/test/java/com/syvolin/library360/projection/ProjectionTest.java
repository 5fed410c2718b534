/*
 * Checks the path from a caller's key/value table to image coordinates. ProjectionList.build fills
 * the table and turns degrees into radians. ProjectionFactory then picks the Projection class by
 * "type" and gives it the view size. The tests map pan/tilt in radians to points in the 0..1 image
 * square and back. The last test checks AngleRange, TiltRange and PanAxis, whose values stay in
 * degrees.
 */
package com.syvolin.library360.projection;

import static org.junit.Assert.*;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Hashtable;

/** Projection parameters, the angle/image mappings of each projection and the pan/tilt ranges. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectionTest {
    /**
     * Kept as a float so angles go straight into PointF without casts.
     */
    private static final float PI = (float) Math.PI;

    /**
     * Reads alternating key, value arguments. An odd count throws ArrayIndexOutOfBoundsException
     * at keyValues[i + 1], a non-String key throws ClassCastException, and a null value makes
     * Hashtable.put throw NullPointerException.
     */
    static Hashtable<String, Object> params(Object... keyValues) {
        Hashtable<String, Object> params = new Hashtable<>();
        for (int i = 0; i < keyValues.length; i += 2) params.put((String) keyValues[i], keyValues[i + 1]);
        return params;
    }

    private static Projection create(Object... keyValues) {
        // Runs the table through build first, so callers give angles in degrees. The fixed
        // 1920x1080 view matters where a radius is derived from the aspect.
        return ProjectionFactory.create(new ProjectionList(params(keyValues)).build(), 1920, 1080);
    }

    private static void assertPoint(float x, float y, PointF p) {
        // Both coordinates are compared as one array, so a failure shows x and y together, each
        // within 1e-4.
        assertArrayEquals(new float[]{x, y}, new float[]{p.x, p.y}, 1e-4f);
    }

    @Test
    public void listFillsParametersAndFactoryPicksTheClassByType() {
        assertTrue(create("type", "planar") instanceof PlanarProjection);
        // build rejects a type it has no entry for by returning null; the factory's fallback below
        // is reached only by handing it a filled table directly.
        assertNull(new ProjectionList(params("type", "cubemap")).build());
        // caller angles are degrees and are stored in radians; radial output tilt is fixed
        Hashtable<String, Object> eq = new ProjectionList(params("type", "equirectangular", "tiltMin", -45.0, "tiltMax", 45.0)).build();
        // -45 degrees becomes -π/4, about -0.7854 radians.
        assertEquals(-Math.PI / 4, ((Number) eq.get("tiltMin")).doubleValue(), 1e-6);
        Hashtable<String, Object> radial = new ProjectionList(params("type", "radial", "outerAngle", 120.0)).build();
        // With an outerAngle of 120 the expected lower output tilt is -π/6, which is -30 degrees.
        assertEquals(-Math.PI / 6, ((Number) radial.get("outTiltMin")).doubleValue(), 1e-6);

        // A 0x0 view is still accepted for an equirectangular table.
        assertTrue(ProjectionFactory.create(eq, 0, 0) instanceof EquirectangularProjection);
        assertTrue(create("type", "fisheye", "outerAngle", 90.0, "fisheyeFocalLength", 1.0, "FishEyeFov", 180.0, "radialMapping", "ftheta") instanceof FisheyeProjection);
        // an unknown type falls back to equirectangular
        assertTrue(ProjectionFactory.create(params("type", "cubemap", "panMin", -PI, "panRange", 2 * PI,
                "tiltMax", PI / 2, "tiltMin", -PI / 2, "tiltRange", PI), 0, 0) instanceof EquirectangularProjection);
    }

    @Test
    public void equirectangularMapsPanAndTiltLinearlyAfterTheOrientation() {
        // A full sphere maps linearly, as x = 0.5 + pan / 2π and y = 0.5 - tilt / π, so up is
        // towards y = 0.
        Projection eq = create("type", "equirectangular", "panRange", 360.0, "tiltMin", -90.0, "tiltMax", 90.0);
        assertPoint(0.5f, 0.5f, eq.angleToPoint(new PointF(0, 0)));
        // Pan π/2 gives 0.5 + 0.25 = 0.75, and tilt π/4 gives 0.5 - 0.25 = 0.25.
        assertPoint(0.75f, 0.25f, eq.angleToPoint(new PointF(PI / 2, PI / 4)));
        assertPoint(0.25f, 0.75f, eq.angleToPoint(new PointF(-PI / 2, -PI / 4)));
        // yaw 90 about the vertical axis turns pan 0 into pan 90
        Projection turned = create("type", "equirectangular", "panRange", 360.0, "orientation", "0 0 90");
        // The orientation is applied before the linear mapping, so (0, 0) lands where pan π/2
        // landed above.
        assertPoint(0.75f, 0.5f, turned.angleToPoint(new PointF(0, 0)));
    }

    @Test
    public void radialMappingsPutThePoleAtTheCentreAndInvert() {
        // the camera's profile: ftheta, 120 degrees from the pole reach the rim
        RadialProjection fly = (RadialProjection) create("type", "radial", "radialMapping", "ftheta",
                "centerRadius", "0.5 0.5 0.5 0.5", "orientation", "", "outerAngle", 120.0);
        // Tilt π/6 is 30 + 90 = 120 degrees from the lower pole, which is the outerAngle, so
        // ftheta gives the full radius 1.
        assertEquals(1.0, fly.angleToRadius(Math.PI / 6), 1e-6);
        assertPoint(0.5f, 0.5f, fly.angleToPoint(new PointF(0, -PI / 2)));
        // Pan 0 points right: x = 0.5 + 0.5 * 1 = 1 on the rim, while y stays at the centre.
        assertPoint(1f, 0.5f, fly.angleToPoint(new PointF(0, PI / 6)));
        PointF angle = fly.pointToAngle(new PointF(0.8f, 0.3f));
        // pointToAngle must invert angleToPoint for a point off both axes.
        assertPoint(0.8f, 0.3f, fly.angleToPoint(angle));

        for (String mapping : new String[]{"ftheta", "stereographic", "equisolid", "gnomical", "orthographic"}) {
            RadialProjection p = (RadialProjection) create("type", "radial", "radialMapping", mapping, "outerAngle", 90.0);
            // For every mapping the pole at tilt -π/2 sits at radius 0, the image centre.
            assertEquals(mapping, 0.0, p.angleToRadius(-Math.PI / 2), 1e-6);
            // radiusToAngle must undo angleToRadius, checked at a tilt of -1 radian.
            assertEquals(mapping, -1.0, p.radiusToAngle(p.angleToRadius(-1.0)), 1e-6);
        }
        // a zero radius is derived from the other one by the view's aspect (1920x1080)
        Projection wide = create("type", "radial", "centerRadius", "0.5 0.5 0 0.5", "outerAngle", 90.0);
        // The zero x radius becomes 0.5 * 1080 / 1920 = 0.28125. Tilt 0 is 90 degrees from the
        // pole and so lies on the rim, which puts x at 0.78125.
        assertPoint(0.5f + 0.5f * 1080 / 1920, 0.5f, wide.angleToPoint(new PointF(0, 0)));
    }

    @Test
    public void equiangularRingPutsPanZeroOnTopAndFlipsOrMirrors() {
        // The ring runs from tilt -90 degrees at the centre out to tilt 0 at the rim.
        Projection ring = create("type", "equiangular", "innerAngle", -90.0, "outerAngle", 0.0);
        assertPoint(0.5f, 0.5f, ring.angleToPoint(new PointF(0, -PI / 2)));
        // Pan 0 at tilt 0 sits at the top of the rim, at y = 0.
        assertPoint(0.5f, 0f, ring.angleToPoint(new PointF(0, 0)));
        // Pan π/2 sits at the right, so pan turns clockwise from the top.
        assertPoint(1f, 0.5f, ring.angleToPoint(new PointF(PI / 2, 0)));
        // flipped: the upper pole sits at the centre and x is mirrored (as with an odd mirrorCount)
        Projection flipped = create("type", "equiangular", "innerAngle", -90.0, "outerAngle", 0.0, "isFlipped", "true");
        assertPoint(0.5f, 0.5f, flipped.angleToPoint(new PointF(0, PI / 2 - 1e-4f)));
        // With the flag set, pan π/2 moves from the right (x = 1) to the left (x = 0).
        assertPoint(0f, 0.5f, flipped.angleToPoint(new PointF(PI / 2, 0)));
    }

    @Test
    public void rangesLoadFromParamsAndClampTheView() {
        // With none of the three keys present, no range is made.
        assertNull(AngleRange.createRange(params(), "tiltMin", "tiltMax", "tiltRange", false));
        // The missing start is derived as max - range = 30 - 60 = -30. These values skip
        // ProjectionList, so they stay in degrees.
        AngleRange tilt = AngleRange.createRange(params("tiltMax", 30.0, "tiltRange", 60.0), "tiltMin", "tiltMax", "tiltRange", false);
        assertTrue(tilt instanceof TiltRange);
        assertEquals(-30f, tilt.getStart(), 1e-4f);

        TiltRange band = (TiltRange) AngleRange.createRange(params("tiltMin", -45.0, "tiltMax", 45.0), "tiltMin", "tiltMax", "tiltRange", false);
        // The value is held the margin inside the end: 45 - 10 = 35, and -45 + 10 = -35 on the
        // other side.
        assertEquals(35f, band.clampWithMargin(50f, 10f), 1e-4f);
        assertEquals(-35f, band.clampWithMargin(-50f, 10f), 1e-4f);
        assertEquals(90f, new TiltRange().clampWithMargin(120f, 10f), 1e-4f);   // no margin at a pole

        PanAxis pan = new PanAxis();
        assertEquals(123f, pan.clampYaw(123f, 60f), 0f);   // a full turn is never clamped
        pan.setStart(170f);
        // Start 170 and end -170 wrap across 180, so the range covers 170..190.
        pan.setEnd(-170f);                                   // wraps across 180
        // The size is counted the short way across 180: 190 - 170 = 20.
        assertEquals(20f, pan.getSize(), 1e-4f);
        // 175 lies inside 170 + 5 .. 190 - 5, so it is kept.
        assertEquals(175f, pan.clampYaw(175f, 5f), 1e-4f);
        // 200 is held at 190 - 5 = 185, and the result stays in the 170..190 numbering rather than
        // being wrapped back to -175.
        assertEquals(185f, pan.clampYaw(200f, 5f), 1e-4f);
        assertEquals(180f, pan.clampYaw(0f, 15f), 1e-4f);   // wider than the range: its centre
    }
}
