/*
 * Holds the pan, tilt, horizontal-FOV and vertical-FOV ranges for one projection and clamps
 * requested views into them through computeView. The constructor reads the projection's
 * "constraints" map, copying it when it arrives as a HashMap instead of a Hashtable. When that map
 * is missing or empty, only "radial" projections get ranges, with tilt limits derived from the
 * orientation matrix. Other projections are then left with no ranges, so computeView only fills in
 * a missing field of view. Deriving that field of view uses the owning PanoramaController's
 * display scale, so the controller must have it set.
 */
package com.syvolin.library360.navigation;

import android.util.Log;

import com.syvolin.library360.projection.AngleRange;
import com.syvolin.library360.projection.PanAxis;
import com.syvolin.library360.projection.TiltRange;
import com.syvolin.library360.utils.GeometryUtils;

import java.util.HashMap;
import java.util.Hashtable;

public class ViewConstraints {
    private PanAxis panRange;
    private TiltRange tiltRange;

    public static final Double DEG_TO_RAD = 0.017453292519943; //PI / 180
    private AngleRange hfovRange, vfovRange;
    private PanoramaController controller;

    public ViewConstraints(Hashtable<String, Object> projectionParams, PanoramaController controller){

        this.controller = controller;
        Hashtable<String, Object> hashtable;
        try {
            // Hashtable and HashMap are separate classes, so a HashMap value makes this cast fail
            // and the catch copies it into a new Hashtable.
            hashtable = (Hashtable<String, Object>) projectionParams.get("constraints");
        } catch (ClassCastException cce) {
            hashtable = new Hashtable<>((HashMap<? extends String, ? extends Object>) projectionParams.get("constraints"));
        }
        if (hashtable == null || hashtable.isEmpty()) {
            setupRadial(projectionParams);
        } else {
            loadRanges(projectionParams, hashtable);
        }
    }

    /**
     * The rotation angle comes from the trace of the 4×4 orientation matrix (elements 0, 5 and
     * 10), as acos((trace - 1) / 2).
     */
    public void setupRadial(Hashtable<String, Object> projectionParams) {
        if (projectionParams.get("type").equals("radial")) {
            Hashtable<String, Object> constraintMap = new Hashtable<>();
            float orientationMatrix[] = GeometryUtils.parseOrientationMatrix((String) projectionParams.get("orientation"));
            double angle = Math.acos( (orientationMatrix[0] + orientationMatrix[5] + orientationMatrix[10] - 1.0) / 2.0f );
            angle *= GeometryUtils.RAD_TO_DEG;
            Log.d("VWPanTiltViewConstraint", "Angle: " +  angle);
            float outerAngle = ((Double) projectionParams.get("outerAngle")).floatValue();
            // No rotation: tilt runs from -90 up to -90 + outerAngle, capped at 90; an outerAngle
            // of 120 gives [-90, 30].
            if (angle < 0.0001) {
                float tiltMin = (float) -90.0;
                double maxTilt = -90.0 + Math.abs(outerAngle - (float) 0.0);
                float tiltMax = (float) (maxTilt > 90.0 ? 90.0 : maxTilt);
                Log.d("VWPanTiltViewConstraint", "Vertical Orientation down: " +
                        (new Float(tiltMin)) + " " + (new Float(tiltMax)));
                constraintMap.put("tiltMin", tiltMin);
                constraintMap.put("tiltMax", tiltMax);
            }
            else if (angle > 179.9999) {
                double upTilt = 90.0 + -1.0f * (float) 0.0;
                double minTilt = upTilt - Math.abs(outerAngle - (float) 0.0);
                float tiltMin = (float) (minTilt < -90.0 ? -90.0 : minTilt);
                float tiltMax = (float) (upTilt > 90.0 ? 90.0 : upTilt);
                Log.d("VWPanTiltViewConstraint", "Vertical Orientation up: " +
                        (new Float(tiltMin)) + " " + (new Float(tiltMax)));
                constraintMap.put("tiltMin", tiltMin);
                constraintMap.put("tiltMax", tiltMax);
            } else {
                Log.i("VWPanTiltViewConstraint", "Applying default constraints");
                Log.d("VWPanTiltViewConstraint", "Horizontal orientation: " +
                        (new Float(-90.0)) + " " + (new Float(90.0)));
                // Use default
                constraintMap.put("tiltMin", (float) -90.0);
                constraintMap.put("tiltMax", (float) 90.0);
            }
            loadRanges(projectionParams, constraintMap);
        }
    }

    /**
     * Each range is read from the constraint map first and taken from the projection parameters
     * only when the map lacks it.
     */
    public void loadRanges(Hashtable<String, Object> projectionParams, Hashtable<String, Object> constraintMap) {

        panRange = (PanAxis) AngleRange.createRange(constraintMap, "panMin", "panMax", "panRange",false);
        tiltRange = (TiltRange) AngleRange.createRange(constraintMap, "tiltMin", "tiltMax", "tiltRange",false);
        if (panRange == null) {
            panRange = (PanAxis) AngleRange.createRange(projectionParams, "panMin", "panMax", "panRange",true);
        }
        if (tiltRange == null) {
            tiltRange = (TiltRange) AngleRange.createRange(projectionParams, "tiltMin", "tiltMax", "tiltRange",true);
        }
        hfovRange = AngleRange.createRange(constraintMap, "hfovMin", "hfovMax", "hfovRange",false);
        vfovRange = AngleRange.createRange(constraintMap, "vfovMin", "vfovMax", "vfovRange",false);
        if (hfovRange == null) {
            hfovRange = AngleRange.createRange(projectionParams, "hfovMin", "hfovMax", "hfovRange",true);
        }
        if (vfovRange == null) {
            vfovRange = AngleRange.createRange(projectionParams, "vfovMin", "vfovMax", "vfovRange",true);
        }

        // With no FOV range anywhere, vfov is allowed from 30% to 100% of the tilt span; a span of
        // 180 gives [54, 180].
        if (hfovRange == null && vfovRange == null && tiltRange != null) {
            float tiltSize = tiltRange.getSize();
            vfovRange = new AngleRange();
            vfovRange.setStartEnd(tiltSize * 0.3f, tiltSize);
        }
    }


    public Hashtable<String, Float> computeView(float pan, float tilt, float hfov, float vfov) {

        // initialize
        Hashtable<String, Float> view = new Hashtable<>();
        float initVfov = vfov;
        float initHfov = hfov;

        // When neither FOV is given, the start of each range is used.
        if (initHfov == 0.0 && initVfov == 0.0) {
            if (vfovRange != null) {
                initVfov = vfovRange.getStart();
            }
            if (hfovRange != null) {
                initHfov = hfovRange.getStart();
            }
        }

        //if hfov is allowed constrain it
        if (initHfov > 0.0f && hfovRange != null) {
            hfov = hfovRange.clamp(initHfov);
            vfov = 0.0f;
        }
        //if vfov is allowed constrain it
        if (initVfov > 0.0f && vfovRange != null) {
            vfov = vfovRange.clamp(initVfov);
            hfov = 0.0f;
        }

        //if only one field of view is known, derive the other one
        if (hfov > 0 && vfov == 0) {
            vfov = PanoramaController.multiply(hfov, controller.getDisplayScale());
        } else if (hfov == 0 && vfov > 0){
            hfov = PanoramaController.divide(vfov, controller.getDisplayScale());
        }

        if (panRange != null) {
            // Half the FOV is passed as a margin so the visible edges stay inside the range, not
            // just the center.
            pan = panRange.clampYaw(pan, hfov / 2);
        }
        if (tiltRange != null) {
            tilt = tiltRange.clampWithMargin(tilt, vfov / 2);
        }


        // A request wider than both the clamped value and the range end, or wider than the clamped
        // value when there is no hfov range, is returned with its requested FOVs, capped at 250.
        // Pan and tilt stay clamped.
        if (initHfov > hfov && (hfovRange == null || initHfov > hfovRange.getEnd())){
            if (initHfov >= 250f) {
                initHfov = 250f;
            }
            if (initVfov >= 250f) {
                initVfov = 250f;
            }
            view.put("pan" , pan);
            view.put("tilt", tilt);
            view.put("hfov", initHfov);
            view.put("vfov", initVfov);
        }else{
            view.put("pan" , pan);
            view.put("tilt", tilt);
            view.put("hfov", hfov);
            view.put("vfov", vfov);
        }

        return  view;
    }

    public TiltRange getTiltRange() {
        return tiltRange;
    }
}
