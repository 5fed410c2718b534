/*
 * Models an angular interval as a start and a size, with the end always computed as start plus
 * size. Every mutation calls the onRangeChanged hook, so subclasses can keep derived values in
 * step. createRange picks a subclass from the parameter table and fills it through loadFromParams.
 */
package com.syvolin.library360.projection;

import com.syvolin.library360.utils.GeometryUtils;

import java.util.Hashtable;

public class AngleRange {
    private float start;
    protected float size;

    /**
     * Calls the overridable reset, so a subclass's reset and onRangeChanged already run here,
     * before the subclass constructor body.
     */
    public AngleRange() {
        this.reset();
    }

    /**
     * The concrete class depends on sizeKey alone: "panRange" gives PanAxis, "tiltRange" gives
     * TiltRange, and any other key a plain AngleRange. Returns null when the table holds no
     * accepted key combination.
     */
    public static AngleRange createRange(Hashtable<String, Object> params, String startKey, String endKey, String sizeKey, boolean angleInDegrees) {
        AngleRange range = null;
        switch(sizeKey) {
        case "panRange":
            range = new PanAxis();
            if (!range.loadFromParams(params, startKey, endKey, sizeKey, angleInDegrees)) {
                range = null;
            }
            break;
        case "tiltRange":
            range = new TiltRange();
            if (!range.loadFromParams(params, startKey, endKey, sizeKey, angleInDegrees)) {
                range = null;
            }
            break;
        default:
            range = new AngleRange();
            if (!range.loadFromParams(params, startKey, endKey, sizeKey, angleInDegrees)) {
                range = null;
            }
        }

        return range;
    }

    public void reset() {
        this.setStartSize(0.0F, 0.0F);
    }

    public float getStart() {
        return this.start;
    }

    public void setStart(float start) {
        this.start = start;
        this.onRangeChanged();
    }

    /**
     * Keeps start fixed and derives size, so start 10 with end 30 gives size 20.
     */
    public void setEnd(float end) {
        this.setSize(end - this.getStart());
        this.onRangeChanged();
    }

    public void setSizeFromOrigin(float size) {
        this.setStart(0.0F);
        this.setSize(size);
        this.onRangeChanged();
    }

    public void onRangeChanged() {
    }

    public float getCenter() {
        return this.getStart() + this.getSize() / 2.0F;
    }

    public float getStartDegrees() {
        return (float)((double)this.getStart() * GeometryUtils.DEG_TO_RAD);
    }

    public float getEndDegrees() {
        return (float)(GeometryUtils.DEG_TO_RAD * (double)(this.getStart() + this.getSize()));
    }

    public float getSizeDegrees() {
        return (float)((double)this.getSize() * GeometryUtils.DEG_TO_RAD);
    }

    /**
     * setStart fires the hook while the old size is still in place, so subclasses briefly see a
     * mixed state before the later calls.
     */
    public void setStartSize(float start, float size) {
        this.setStart(start);
        this.setSize(size);
        this.onRangeChanged();
    }

    public void setStartEnd(float start, float end) {
        this.setStart(start);
        this.setSize(end - start);
        this.onRangeChanged();
    }

    /**
     * Size is written first so start can be computed back from it; end 30 with size 20 gives start
     * 10.
     */
    public void setEndSize(float end, float size) {
        this.setSize(size);
        this.setStart(end - size);
        this.onRangeChanged();
    }

    /**
     * Key pairs are tried in a fixed order: start+end, then start+size, then end+size, then size
     * alone, which leaves start untouched. Values must be Numbers and are multiplied by RAD_TO_DEG
     * when angleInDegrees is true. Returns false and changes nothing when no pair matches.
     */
    public boolean loadFromParams(Hashtable<String, Object> params, String startKey, String endKey, String sizeKey, boolean angleInDegrees) {
        float scale = (float)(angleInDegrees ? GeometryUtils.RAD_TO_DEG : 1.0D);
        boolean result = false;
        if (params.containsKey(startKey) && params.containsKey(endKey)) {
            this.setStartEnd(((Number)params.get(startKey)).floatValue() * scale, ((Number)params.get(endKey)).floatValue() * scale);
            result = true;
        } else if (params.containsKey(startKey) && params.containsKey(sizeKey)) {
            this.setStartSize(((Number)params.get(startKey)).floatValue() * scale, ((Number)params.get(sizeKey)).floatValue() * scale);
            result = true;
        } else if (params.containsKey(endKey) && params.containsKey(sizeKey)) {
            this.setEndSize(((Number)params.get(endKey)).floatValue() * scale, ((Number)params.get(sizeKey)).floatValue() * scale);
            result = true;
        } else if (params.containsKey(sizeKey)) {
            this.setSize(((Number)params.get(sizeKey)).floatValue() * scale);
            result = true;
        }

        return result;
    }

    /**
     * With start 10 and size 20, an input of 35 becomes 30 and 5 becomes 10.
     */
    public float clamp(float v) {
        if (v < this.getStart()) {
            v = this.getStart();
        } else if (v > this.getEnd()) {
            v = this.getEnd();
        }

        return v;
    }

    public float getEnd() {
        return this.getStart() + this.getSize();
    }

    public float getSize() {
        return this.size;
    }

    public void setSize(float size) {
        this.size = size;
        this.onRangeChanged();
    }
}
