/*
 * Specialises the angle range for tilt. It defaults to size 180 centred on zero, recomputes
 * tangents of the DEG_TO_RAD-scaled start and end on every change, and clamps values toward the
 * ±90 limits.
 */
package com.syvolin.library360.projection;

public class TiltRange extends AngleRange {
    private float tanStart;
    private float tanEnd;
    private float tanSize;

    public TiltRange() {
        this.reset();
    }

    @Override
    public void reset() {
        this.setSizeFromOrigin(180.0F);
    }

    @Override
    public void onRangeChanged() {
        this.tanStart = (float)Math.tan((double)this.getStartDegrees());
        this.tanEnd = (float)Math.tan((double)this.getEndDegrees());
        this.tanSize = this.tanEnd - this.tanStart;
    }

    @Override
    public void setSizeFromOrigin(float size) {
        this.setStartSize(-size / 2.0F, size);
    }

    public boolean isAtUpperLimit() {
        return (double)this.getEnd() >= 90.0D;
    }

    public boolean isAtLowerLimit() {
        return (double)this.getStart() <= -90.0D;
    }

    /**
     * Values beyond ±90 are pinned there while the range stays within those limits. The value is
     * then kept margin away from any end short of the limit, so range -45..45 with margin 5 maps
     * 60 to 40.
     */
    public float clampWithMargin(float v, float margin) {
        if ((double)v > 90.0D && (double)this.getEnd() <= 90.0D) {
            v = 90.0F;
        } else if ((double)v < -90.0D && (double)this.getStart() >= -90.0D) {
            v = -90.0F;
        }

        if (!this.isAtUpperLimit() && v > this.getEnd() - margin) {
            v = this.getEnd() - margin;
        }

        if (!this.isAtLowerLimit() && v < this.getStart() + margin) {
            v = this.getStart() + margin;
        }

        return v;
    }
}
