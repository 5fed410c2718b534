/*
 * Maps a pan/tilt angle to a point by turning tilt into a radius, linearly between an inner and an
 * outer value, and pan into a direction around a center, then passing the point through an ROI
 * matrix. The constructor reads radii, angles in degrees, a flip flag and a mirror count from the
 * params table and derives the scale and x sign once. angleToPoint then uses these values on every
 * call after the inherited orientation rotation.
 */
package com.syvolin.library360.projection;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.syvolin.library360.utils.GeometryUtils;

import java.util.Hashtable;

public class EquiangularProjection extends RadialProjection {

    private double innerRadius,
            outerRadius,
            innerAngle2,
            outerAngle2;
    private double radiusScale, mirrorSign;
    private Boolean flipped = false;
    private int mirrorCount;
    private Matrix roiMatrix2;

    public EquiangularProjection(Hashtable<String, Object> params, int contentW, int contentH) {
        super(params, contentW, contentH);

        if (params.containsKey("innerRadius")) {
            innerRadius = ((Number) params.get("innerRadius")).doubleValue();
        }

        if (params.containsKey("outerRadius")) {
            outerRadius = ((Number) params.get("outerRadius")).doubleValue();
        }

        if (params.containsKey("innerAngle")) {
            innerAngle2 = ((Number) params.get("innerAngle")).doubleValue() * GeometryUtils.DEG_TO_RAD;
        }

        if (params.containsKey("outerAngle")) {
            outerAngle2 = ((Number) params.get("outerAngle")).doubleValue() * GeometryUtils.DEG_TO_RAD;
        }

        if (params.containsKey("isFlipped")) {
            flipped = Boolean.parseBoolean((String) params.get("isFlipped"));
        }

        if (params.containsKey("mirrorCount")) {
            mirrorCount = ((Integer) params.get("mirrorCount")).intValue();
        }

        if (flipped) {
            innerAngle2 *= -1;
            outerAngle2 *= -1;
        }

        // Radius per radian of tilt. For example, radii 0 and 1 with angles -90° and 0 give
        // 1/(π/2) ≈ 0.637; equal inner and outer angles make the divisor zero.
        radiusScale = (outerRadius - innerRadius) / (outerAngle2 - innerAngle2);
        // An odd mirrorCount negates x, and flipped negates it again, so mirrorCount 1 with
        // flipped gives +1.
        mirrorSign = (mirrorCount % 2 == 0) ? 1 : -1;
        if (flipped) {
            mirrorSign *= -1;
        }

        setAspect((float) (radius.y / radius.x));

        roiMatrix2 = new Matrix();
        roiMatrix2.reset();

        // The roi key must be present, since equals is called on its value. It holds four
        // whitespace-separated plain numbers x y w h; no % form is accepted here. The point is
        // shifted by (x, 1 - y) and then scaled by 1/w and 1/h.
        if (!params.get("roi").equals("")) {
            String roi = (String) params.get("roi");
            String[] roiInfo = roi.split("\\s+");
            float roiX = Float.valueOf(roiInfo[0].trim());
            float roiY = Float.valueOf(roiInfo[1].trim());
            float roiW = Float.valueOf(roiInfo[2].trim());
            float roiH = Float.valueOf(roiInfo[3].trim());
            roiMatrix2.setTranslate(roiX, 1.0f - roiY);
            roiMatrix2.postScale(1.f / roiW, 1.f / roiH);
        }
    }

    @Override
    public PointF angleToPoint(PointF angle) {

        angle = this.rotatePoint(angle);

        // Tilt becomes a radius. With the 0/1 radii and -90°/0 angles above, a tilt of -45° gives
        // 0 + (π/4)·0.637 = 0.5.
        float angle2 = (float) (innerRadius + (angle.y - innerAngle2) * radiusScale);

        PointF p = new PointF();

        // Pan is measured from straight up: at pan 0, cos(-π/2) = 0 and sin(-π/2) = -1, so the
        // point lies radius.y·angle2 above the center on the smaller-y side. mirrorSign only
        // affects x.
        float anglePointF[] = new float[]{
                (float) (center.x + mirrorSign * Math.cos(angle.x - Math.PI / 2) * radius.x * angle2),
                (float) ((center.y + Math.sin(angle.x - Math.PI / 2) * radius.y * angle2))
        };

        roiMatrix2.mapPoints(anglePointF);

        p.x = anglePointF[0];
        p.y = anglePointF[1];

        return p;
    }

}
