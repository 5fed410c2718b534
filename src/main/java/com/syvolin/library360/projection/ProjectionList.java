/*
 * Fills a projection parameter table with defaults before a Projection is built from it. build
 * copies base defaults, then type-specific defaults, then most of the caller's values on top. In
 * the equirectangular branch, however, only caller keys that are not yet set, plus type, are
 * copied. Planar tables also get precomputed ROI and orientation matrices, while the other known
 * types pass through applyAxisLimits, which rewrites pan and tilt bounds from the caller's values.
 * The result carries a filled marker, and a table that already has one is returned unchanged.
 */
package com.syvolin.library360.projection;

import android.graphics.Matrix;
import android.util.Log;

import com.syvolin.library360.utils.GeometryUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ProjectionList {
	
	public static final String TAG = ProjectionList.class.getSimpleName();
	/**
	 * This approximates π/180, so 360 times it is about 2π.
	 */
	static public final Double DEG_TO_RAD = 0.017453292519943;
	
	private Hashtable<String, Object> params, filledParams;
	
	
	public ProjectionList(Hashtable<String, Object> params_) {
		params = params_;
		filledParams = new Hashtable<String, Object>();
	}
	
	public Hashtable<String, Object> build() {
		// An already filled table is returned as is, and filledParams is left untouched.
		if (params.containsKey("filled")) {
			Log.e(TAG, "ProjectionList already filled in!");
			return params;
		}
		
		filledParams.put("filled", "1");
		String type = "planar";
		
		// Default parameters
		Hashtable<String, Object> defaults = new Hashtable<String, Object>();
		defaults.put("type", "planar");
		defaults.put("timeRanges", new ArrayList<String>());
		
		Set keys = defaults.keySet();
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			filledParams.put(key, defaults.get(key));
		}
		
		// Check if we have projection type
		if (params.containsKey("type")) {
			type = (String) params.get("type");
		}
		
		// For planar, roi and orientation default to empty, and every caller key then overrides a
		// default.
		if (type.equals("planar")) {
			defaults.put("roi", "");					
			defaults.put("orientation", "");
			
			keys = defaults.keySet();
			it = keys.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				filledParams.put(key, defaults.get(key));
			}
			
			// Add all other defined parameters
			Set ks = params.keySet();
			Iterator it2 = ks.iterator();
			while (it2.hasNext()) {
				String key = (String) it2.next();
				filledParams.put(key, params.get(key));
			}
			
			// Matrices for dewarping ROI and rotation
			Matrix roiMatrix_ = new Matrix();
			Matrix roiMatrixInvert_ = new Matrix();
			
			String roi = (String) filledParams.get("roi");
			// Same roi format as Projection's constructor: x y w h, each plain or ending in %.
			// With an empty roi both matrices stay the identity.
			if (!roi.equals("")) {		
				String[] roiInfo = roi.split("\\s+");
				
				float roiX = 0.0f;
				float roiY = 0.0f;
				float roiW = 1.f;
				float roiH = 1.f;
				
				if (roiInfo[0].trim().contains("%")) {
					String temp= roiInfo[0].trim();
					temp = temp.substring(0, temp.length()-1);
					roiX = (float) Float.valueOf(temp)/100.f;
				} else {
					roiX = Float.valueOf(roiInfo[0].trim());
				}
				if (roiInfo[1].trim().contains("%")) {
					String temp= roiInfo[1].trim();
					temp = temp.substring(0, temp.length()-1);
					roiY = (float) Float.valueOf(temp)/100.f;
				} else {
					roiY = Float.valueOf(roiInfo[1].trim());
				}
				if (roiInfo[2].trim().contains("%")) {
					String temp= roiInfo[2].trim();
					temp = temp.substring(0, temp.length()-1);
					roiW = (float) Float.valueOf(temp)/100.f;
				} else {
					roiW = Float.valueOf(roiInfo[2].trim());
				}
				if (roiInfo[3].trim().contains("%")) {
					String temp= roiInfo[3].trim();
					temp = temp.substring(0, temp.length()-1);
					roiH = (float) Float.valueOf(temp)/100.f;
				} else {
					roiH = Float.valueOf(roiInfo[3].trim());
				}

				//	compose ROI
				roiMatrix_.setScale(roiW, roiH);
				roiMatrix_.postTranslate(-roiX, -roiY);
				roiMatrix_.invert(roiMatrixInvert_);
			}
			
			//	save rotation matrix
			String orientation = (String) filledParams.get("orientation");
			float[] orientationMatrix_ = GeometryUtils.parseOrientationMatrix(orientation);
			
			//putting pointers to all temporary matrices into final projection params
			filledParams.put("ROITransform", roiMatrix_);
			filledParams.put("ROITransformInvert", roiMatrixInvert_);
			filledParams.put("orientationMatrix", orientationMatrix_);
			return filledParams;
			
		} else {		
			// Angles are in radians, with a mix of Integer and Double values; readers such as
			// EquirectangularProjection take them through Number.doubleValue().
			defaults.put("panMin", 0);
			defaults.put("panRange", DEG_TO_RAD * 360);
			defaults.put("panMax", DEG_TO_RAD * 360);
			defaults.put("tiltMin", DEG_TO_RAD * -90);
			defaults.put("tiltMax", DEG_TO_RAD * 90);
			defaults.put("tiltRange", DEG_TO_RAD * 180);
			defaults.put("isFlipped", "false");
			
			// The output tilt bounds start as copies of the default tilt bounds.
			defaults.put("outTiltMin", defaults.get("tiltMin"));
			defaults.put("outTiltMax", defaults.get("tiltMax"));
			
			defaults.put("vfov", DEG_TO_RAD * 120);
			defaults.put("constraints", new Hashtable<String, Object>());
					
			keys = defaults.keySet();
			it = keys.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				filledParams.put(key, defaults.get(key));
			}
			
			switch (type) {
				case "equirectangular":
				{
					// Set Defaults and assign parameters
					keys = defaults.keySet();
					it = keys.iterator();
					while(it.hasNext()) {
						String key = (String) it.next();
						filledParams.put(key, defaults.get(key));
					}
					keys = params.keySet();
					it = keys.iterator();
					while (it.hasNext()) 
			        {
			            String key = (String)it.next();
			            // Every default key is already in filledParams, so caller values such as
			            // tiltMin are not copied here. They reach the table only when
			            // applyAxisLimits rewrites them.
			            if (!(filledParams.containsKey(key)) || key.equalsIgnoreCase("type")){
			            	filledParams.put(key, params.get(key));
			            }
			        }
					this.applyAxisLimits();
				}
				return filledParams;
			case "radial":
			{
				// radialMapping defaults to ftheta, innerAngle to -90° in radians, and outerAngle
				// to Integer 0.
				defaults.put("radialMapping", "ftheta");					
				defaults.put("centerRadius", "0.5 0.5 0.5 0.5");
				defaults.put("orientation", "");
				defaults.put("innerRadius", 0.0);
				defaults.put("outerRadius", 1.0);
					defaults.put("innerAngle", DEG_TO_RAD * -90);
				defaults.put("outerAngle", 0);
					
				keys = defaults.keySet();
				it = keys.iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					filledParams.put(key, defaults.get(key));
				}
					Set ks = params.keySet();
				Iterator it2 = ks.iterator();
				while (it2.hasNext()) {
					String key = (String) it2.next();
					filledParams.put(key, params.get(key));
				}
				
				this.applyAxisLimits();
					// After the axis limits are applied, the output tilt range is set to -30°..90°
					// in radians.
					filledParams.put("outTiltMin", DEG_TO_RAD * -30);
					filledParams.put("outTiltMax", DEG_TO_RAD * 90);
					
				return filledParams;
			}
			case "fisheye":
			{
				// With these zero and empty defaults, FisheyeProjection computes a mapped radius
				// of 0 unless the caller sets focal length, fov and a known mapping.
				defaults.put("FishEyeFov", 0);
				defaults.put("fisheyeFocalLength", 0);
				defaults.put("radialMapping", "");					
				defaults.put("centerRadius", "");
				defaults.put("orientation", "");
				
				keys = defaults.keySet();
				it = keys.iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					filledParams.put(key, defaults.get(key));
				}
				
				Set ks = params.keySet();
				Iterator it2 = ks.iterator();
				while (it2.hasNext()) {
					String key = (String) it2.next();
					filledParams.put(key, params.get(key));
				}
					
				this.applyAxisLimits();
				Log.e(TAG, "filled in radial projection:"+filledParams);
				return filledParams;
			}
			case "equiangular": 
			{
				defaults.put("roi", "");					
				defaults.put("centerX", .5);
				defaults.put("centerY", .5);
				defaults.put("radiusX", .5);
				defaults.put("radiusY", .5);
				defaults.put("centerRadius", "");

				defaults.put("innerRadius", 0);
				defaults.put("outerRadius", 1.0);
				// Both angles default to 0, and EquiangularProjection divides by their difference,
				// so the caller must give distinct values.
				defaults.put("innerAngle", 0);
				defaults.put("outerAngle", 0);
				defaults.put("mirrorCount", 0);
					
				keys = defaults.keySet();
				it = keys.iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					filledParams.put(key, defaults.get(key));
				}
				
				Set ks = params.keySet();
				Iterator it2 = ks.iterator();
				while (it2.hasNext())
				{
					String key = (String) it2.next();
					filledParams.put(key, params.get(key));
				}
				
				this.applyAxisLimits();
				
				return filledParams;
			}
			}
			// Any other type gives null rather than a table.
			return null;
		}
		
	}

	public void applyAxisLimits() {
		// Bounds are read from the caller's params, not from filledParams, and the returned range
		// must be a PanAxis for the cast. Pan bounds are fixed at ±3.1415927, while panRange takes
		// getSizeDegrees().
		PanAxis panAxis = (PanAxis) AngleRange.createRange(params, "panMin", "panMax", "panRange", false);
		if (panAxis != null) {
			filledParams.put("panMin", -3.1415927);
			filledParams.put("panMax", 3.1415927);
			filledParams.put("panRange", panAxis.getSizeDegrees());
		}
		
		// Same as for pan, but all three tilt values come from the TiltRange's degree getters.
		TiltRange tiltAxis = (TiltRange) AngleRange.createRange(params, "tiltMin", "tiltMax", "tiltRange", false);
		if (tiltAxis != null) {
			filledParams.put("tiltMin", tiltAxis.getStartDegrees());
			filledParams.put("tiltMax", tiltAxis.getEndDegrees());
			filledParams.put("tiltRange", tiltAxis.getSizeDegrees());
		}
	}
}
