/*
 * Sets up a fisheye lens model. From a focal length, a radial mapping name and a field of view, it
 * derives a scale equal to the reciprocal of the mapped radius at half the field of view.
 * angleToPoint then rotates the angle by the orientation and places it around the inherited
 * center, using the inherited angleToRadius for tilt.
 */
package com.syvolin.library360.projection;

import android.graphics.PointF;

import com.syvolin.library360.utils.GeometryUtils;

import java.util.Hashtable;

public class FisheyeProjection extends RadialProjection{
	
	private double focalLength;
	
	
	public FisheyeProjection(Hashtable<String, Object> params, int contentW, int contentH) {
		super(params, contentW, contentH);
		
		double angle, y;
		
		if(params.containsKey("fisheyeFocalLength")) {
			focalLength = ((Number)params.get("fisheyeFocalLength")).doubleValue();
			
			if(params.containsKey("radialMapping")) {
				radialMapping = (String)params.get("radialMapping");
			}
			
			// The scale is only set when both focal length and FishEyeFov are present. For
			// example, ftheta with focal length 1 and a fov of 180° gives y = π/2, a mapped radius
			// of π/2 and a scale of about 0.637. A mapping name matching none of the five leaves
			// the mapped radius at 0, so the scale becomes infinite.
			if (params.containsKey("FishEyeFov")) {
				Double fov = ((Number)params.get("FishEyeFov")).doubleValue();
				angle = GeometryUtils.DEG_TO_RAD * fov;
				y = angle / 2;
				double mappedRadius = 0.0;
				if(radialMapping.equals("gnomical")) {
					mappedRadius = focalLength * java.lang.Math.tan(y);
				}
				if(radialMapping.equals("ftheta")) {
					mappedRadius = focalLength * y;
				}
				if(radialMapping.equals("orthographic")) {
					mappedRadius = focalLength * java.lang.Math.sin(y);				
				}
				if(radialMapping.equals("equisolid")) {
					mappedRadius = focalLength * 2 * java.lang.Math.sin(y);				
				}
				if(radialMapping.equals("stereographic")) {
					mappedRadius = focalLength * 2 * java.lang.Math.tan(y / 2);				
				}
				scale = 1 / mappedRadius;			
				tmpValues = new double[] {0, -Math.PI / 2, GeometryUtils.DEG_TO_RAD * 360, GeometryUtils.DEG_TO_RAD * 180};
			}
		}
		
	}
	
	@Override
	public PointF angleToPoint(PointF angle){
		angle = this.rotatePoint(angle);
		
		PointF p = new PointF();
		double angle2 = angleToRadius(angle.y);
		// Uses the same straight-up-at-pan-0 convention as the equiangular mapping, but with no
		// mirror sign and no ROI step.
		p.x = (float) (center.x + (Math.cos(angle.x - Math.PI / 2) * radius.x * angle2));
		p.y = (float) (center.y + (Math.sin(angle.x - Math.PI / 2) * radius.y * angle2));
		return p;
	}
}
