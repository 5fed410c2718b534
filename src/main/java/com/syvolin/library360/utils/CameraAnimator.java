/*
 * Drives one camera property of a PanoramaController from its current value to a target over a
 * fixed duration, one step per update call. The property name picks the getter read at the start
 * and the setter applied on every update; any name other than pan, tilt, hfov, posx or posy reads
 * and sets nothing. The first update records the start time and start value. Later calls compute
 * eased progress, blend start and target, and optionally wrap the result; once the duration has
 * passed, the exact target is set and true is returned.
 */
package com.syvolin.library360.utils;

import com.syvolin.library360.navigation.PanoramaController;

public class CameraAnimator {

    private static final String TAG = CameraAnimator.class.getSimpleName();

    private PanoramaController camera;
    private String property;
    private float targetValue;
    private float startValue;
    /**
     * This holds the last eased progress; -1 means no frame has been applied yet, so the first
     * value is not clamped.
     */
    private float lastValue = -1;
    private long duration;
    private float wrapPeriod;
    private long startTime;
    private BezierUtils.Type easing;
    private boolean completed;

    private boolean shortestPath = false;


    /**
     * Duration defaults to 300, in the same unit as the times passed to update.
     */
    public CameraAnimator(PanoramaController c, String p, BezierUtils.Type e) {
        camera = c;
        property = p;
        duration = 300;
        wrapPeriod = 0;
        startTime = 0;
        easing = e;
        completed = false;
    }


    public static CameraAnimator create(PanoramaController c, String p, BezierUtils.Type e) {
        return new CameraAnimator(c, p, e);
    }


    /**
     * Wrapping is relative to startValue, which is only captured on the first update. On a new
     * animator, calling this before then offsets the target relative to 0.
     */
    public void setTarget(float target) {
        targetValue = target;
        if (wrapPeriod > 0) {
            targetValue = GeometryUtils.wrapOffset(target, startValue, wrapPeriod);
        }
    }


    public void captureStart(long time) {
        startTime = time;
        if (completed == false) {
            //
            // Capture starting value for property
            //
            switch (property) {
                case "pan":
                    startValue = camera.getPan();
                    break;

                case "tilt":
                    startValue = camera.getTilt();
                    break;

                case "hfov":
                    startValue = camera.getHfov();
                    break;

                case "posx":
                    startValue = camera.getScrollX();
                    break;

                case "posy":
                    startValue = camera.getScrollY();
                    break;
            }
        }
    }


    public Boolean update(long currentTime) {
        //
        // Capture initial start time
        //
        if (startTime == 0) {
            captureStart(currentTime);
        }
        // Finishing is decided before any value is set. Past the duration, the exact targetValue
        // is applied without wrapping, so a shifted shortest-path target such as 370 is set as it
        // is.
        boolean finished = isFinished(currentTime);
        if (!finished) {

            // This is linear progress: 150 into a duration of 300 gives 0.5 before easing.
            double completed = (currentTime - startTime) / (double) duration;

            //
            // Apply easing
            //
            float lerpValue = easing.interpolate((float) completed);
            if (lastValue >= 0)
            {
                // don't allow to go back
                if (lastValue > lerpValue) {
                    lerpValue = lastValue;
                }
            }
            lastValue = lerpValue;

            // When start and target differ by more than 180 after reducing the target modulo 360,
            // the target is moved by 360 toward the start. Start 350 and target 10 become target
            // 370, so the value runs 350, 360, 370 instead of back through 180. The adjusted
            // target comes out the same on later frames.
            if (isShortestPath()) {
                // use shortest path to target
                if (startValue > 0 && targetValue >= 0 && Math.abs(startValue-(targetValue % 360)) > 180
                        && startValue < (targetValue % 360)) {
                    targetValue = (targetValue % 360) - 360;
                }
                else if (startValue > 0 && targetValue >= 0 && Math.abs(startValue-(targetValue % 360)) > 180
                        && startValue > (targetValue % 360)) {
                    targetValue = (targetValue % 360) + 360;
                }
            }
            float value = startValue * (1 - lerpValue) + targetValue * lerpValue;

            //
            // Wrap values if necessary
            //
            if (wrapPeriod > 0) {
                value = GeometryUtils.wrapToRange(value, wrapPeriod);
            }

            //
            // Apply interpolated values
            //
            switch (property) {
                case "pan":
                    camera.setPan(value);
                    break;

                case "tilt":
                    camera.setTilt(value);
                    break;

                case "hfov":
                    camera.setHfov(value);
                    break;

                case "posx":
                    camera.setScrollX(value);
                    break;

                case "posy":
                    camera.setScrollY(value);
                    break;
            }
        }
        else {
            //
            // Animation has finished
            //
            switch (property) {
                case "pan":
                    camera.setPan(targetValue);
                    break;

                case "tilt":
                    camera.setTilt(targetValue);
                    break;

                case "hfov":
                    camera.setHfov(targetValue);
                    break;

                case "posx":
                    camera.setScrollX(targetValue);
                    break;

                case "posy":
                    camera.setScrollY(targetValue);
                    break;
            }
        }
        return finished;
    }


    /**
     * The test is strictly greater, so exactly at startTime + duration one more interpolated frame
     * is applied.
     */
    public Boolean isFinished(long currentTime) {
        return currentTime > startTime + duration;
    }


    public void setDuration(long duration) {
        this.duration = duration;
    }


    public void setWrapPeriod(float wrapPeriod) {
        this.wrapPeriod = wrapPeriod;
    }


    public boolean isShortestPath() {
        return shortestPath;
    }

    public void setShortestPath(boolean shortestPath) {
        this.shortestPath = shortestPath;
    }
}
