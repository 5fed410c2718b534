/*
 * Describes a pan range in degrees that wraps around the full circle. reset and setSizeFromOrigin
 * center the range on zero, and setEnd measures the size forward from the start modulo 360.
 * clampYaw keeps a view with a given half field of view inside any range narrower than 360°.
 */
package com.syvolin.library360.projection;

import com.syvolin.library360.utils.GeometryUtils;

public class PanAxis extends AngleRange {
    public PanAxis() {
        this.reset();
    }

    @Override
    public void reset() {
        this.setSizeFromOrigin(360.0f);
    }

    @Override
    public void setEnd(float newEndDegrees) {
        float newSizeDegrees = newEndDegrees - this.getStart();
        // The size wraps past 360: a start of 170 and an end of -170 give -340 + 360 = 20.
        if (newSizeDegrees < 0.0f) {
            newSizeDegrees += 360.0f;
        }
        this.setSize(newSizeDegrees);
    }

    @Override
    public void setSizeFromOrigin(float sizeDegrees) {
        // A size of 90 gives a start of -45, so the range spans -45..45.
        float startDegrees = -sizeDegrees / 2.0f;
        this.setStartSize(startDegrees, sizeDegrees);
    }

    public float clampYaw(float yaw, float yawHalfFov) {
        float angleLimit = this.getSize();
        if (angleLimit < 360.0f) {
            float halfAngleLimit = this.getSize() / 2.0f;
            float fixedHalfAngleLimit = halfAngleLimit;
            float centerPan = this.getCenter();
            // When the view is wider than the range, it is pinned to the range center.
            if (yawHalfFov > fixedHalfAngleLimit) {
                yaw = centerPan;
            } else {
                // The offset from the center is signed. For a range of -45..45, a half fov of 20
                // and a yaw of 40: d + 20 = 60 > 45, so the yaw becomes getEnd() - 20, which is 25
                // when the end is 45.
                float d = GeometryUtils.normalizeDegreesSigned(yaw - centerPan);
                if (d - yawHalfFov < -fixedHalfAngleLimit) {
                    yaw = this.getStart() + yawHalfFov;
                } else if (d + yawHalfFov > fixedHalfAngleLimit) {
                    yaw = this.getEnd() - yawHalfFov;
                }
            }
        }
        return yaw;
    }
}
