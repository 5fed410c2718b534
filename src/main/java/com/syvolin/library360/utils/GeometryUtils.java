/*
 * Angle and orientation helpers. They wrap angles into ranges, blend bearings and scalars, and
 * turn orientation strings into 4x4 column-major rotation matrices. classifyOrientation sends a
 * parsed matrix through matrixToAngleDegrees to choose UP, DOWN or FORWARD. That
 * InitialOrientation then supplies the starting angles for each render type and decides how
 * computeRotationAngles remaps a position.
 */
package com.syvolin.library360.utils;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;

import com.syvolin.library360.offScreenRenderers.OffscreenModelRenderer;
import com.syvolin.library360.projection.Projection;

public class GeometryUtils
{
	private final static String TAG = GeometryUtils.class.getSimpleName();
	public static double DEG_TO_RAD = 0.017453292519943;
	public static double RAD_TO_DEG = 57.295779513082;

	/**
	 * Interpolates a bearing between two bearings by a given factor.
	 * The factor should be between 0 and 1 with 1 being to return
	 * bearing2.
	 *
	 * @param f        interpolation percentage
	 * @param bearing1 the source bearing
	 * @param bearing2 the destination bearing
	 * @return the bearing result of the interpolation
	 */
	public static double interpolateBearing(double f, double bearing1, double bearing2)
	{
		final double lat1 = Math.toRadians(bearing1);
		final double lat2 = Math.toRadians(bearing2);

		// Blends unit vectors instead of raw angles, so the blend takes the short way round. f =
		// 0.5 between 350 and 10 gives y = 0 and x > 0, hence 0 rather than 180. Adding 360 before
		// % keeps the result in [0, 360).
		final double x = (1 - f) * Math.cos(lat1) * 1 + f * Math.cos(lat2) * 1;
		final double y = (1 - f) * Math.sin(lat1) * 1 + f * Math.sin(lat2) * 1;
		double i = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;

		return i;
	}

	/**
	 * Linearly interpolate between a and b with parameter t
	 *
	 * @param t Interpolation values: t=0 results in a, t=1 results in b
	 * @param a Source value
	 * @param b Destination value
	 * @return interpolated value
	 */
	public static double lerp(double t, double a, double b)
	{
		return a + t * (b - a);
	}

	public enum InitialOrientation
	{
		UP(0, 270, 270, 180), DOWN(0, 270, 90, 0), FORWARD(0, 270, 0, 270);

		private final float sphereAngle;
		private final float sphereFlippedAngle;
		private final float modelAngle;
		private final float modelFlippedAngle;

		InitialOrientation(float sphereAngle, float sphereFlippedAngle, float modeAngle, float modelFlippedAngle)
		{
			this.sphereAngle = sphereAngle;
			this.sphereFlippedAngle = sphereFlippedAngle;
			this.modelAngle = modeAngle;
			this.modelFlippedAngle = modelFlippedAngle;
		}

		public float getSphereAngle()
		{
			return sphereAngle;
		}

		public float getModelAngle()
		{
			return modelAngle;
		}

		public float getSphereFlippedAngle()
		{
			return sphereFlippedAngle;
		}

		public float getModelFlippedAngle()
		{
			return modelFlippedAngle;
		}

		/**
		 * Chooses one of the four stored angles. Any render type other than SPHERE uses the model
		 * angles.
		 */
		public float getAngle(boolean flipped, OffscreenModelRenderer.RenderType renderType)
		{
			if (flipped)
			{
				if (renderType == OffscreenModelRenderer.RenderType.SPHERE)
					return getSphereFlippedAngle();
				else
					return getModelFlippedAngle();
			}
			else
			{
				if (renderType == OffscreenModelRenderer.RenderType.SPHERE)
					return getSphereAngle();
				else
					return getModelAngle();
			}
		}

	}

	/**
	 * Returns a value in (-range/2, range/2]. With range 360, 270 wraps to -90 and 180 stays 180.
	 */
	public static float wrapSymmetric(float val, float range)
	{
		float newVal = wrapToRange(val, range);
		if (newVal > range / 2)
			newVal -= range;
		return newVal;
	}

	/**
	 * Values already in [0, range) come back untouched. Java's % keeps the sign, so negatives are
	 * raised by range: -30 gives -30 % 360 = -30, then 330.
	 */
	public static float wrapToRange(float val, float range)
	{
		if (!((val < range) && (val >= 0)))
		{
			val = val % range;
			while (val < 0)
				val += range;
		}
		return val;
	}

	/**
	 * Wraps val to within half a range of offset. val 350, offset 10, range 360 gives 10 +
	 * wrapSymmetric(340) = 10 - 20 = -10.
	 */
	public static float wrapOffset(float val, float offset, float range)
	{
		return offset + wrapSymmetric(val - offset, range);
	}

	public static float normalizeDegrees(float degrees)
	{
		return wrapToRange(degrees, 360f);
	}

	public static float normalizeDegreesSigned(float degrees)
	{
		return wrapSymmetric(degrees, 360f);
	}

	public static float normalizeRadians(float radians)
	{
		return wrapToRange(radians, (float) (Math.PI * 2));
	}

	/**
	 * Tokens are split on whitespace. An empty string, or a token count other than 1, 3, 4 or 16,
	 * leaves the identity. A non-numeric token throws NumberFormatException.
	 */
	public static float[] parseOrientationMatrix(String orientation)
	{

		float[] orientationMatrix = new float[16];
		Matrix.setIdentityM(orientationMatrix, 0);
		if (orientation.equals(""))
			return orientationMatrix;

		String[] floatAngles = orientation.split("\\s+");
		switch (floatAngles.length)
		{
			case 1:
			{
				float roll = Float.valueOf(floatAngles[0].trim());
				Matrix.rotateM(orientationMatrix, 0, roll, 1.0f, 0.0f, 0.0f);
				break;
			}

			case 3:
			{
				float roll = Float.valueOf(floatAngles[0].trim());
				float pitch = Float.valueOf(floatAngles[1].trim());
				float yaw = Float.valueOf(floatAngles[2].trim());
				// rotateM post-multiplies, so the result is Rz(roll)·Rx(-pitch)·Ry(yaw), and a
				// vector is turned by yaw first.
				Matrix.rotateM(orientationMatrix, 0, roll, 0.0f, 0.0f, 1.0f);
				Matrix.rotateM(orientationMatrix, 0, pitch, -1.0f, 0.0f, 0.0f);
				Matrix.rotateM(orientationMatrix, 0, yaw, 0.0f, 1.0f, 0.0f);
				break;
			}

			case 4:
			{
				float X = Float.valueOf(floatAngles[0].trim());
				float Y = Float.valueOf(floatAngles[1].trim());
				float Z = Float.valueOf(floatAngles[2].trim());
				float W = Float.valueOf(floatAngles[3].trim());
				orientationMatrix = quaternionToMatrix(X, Y, Z, W);
				break;
			}

			case 16:
			{
				for (int i = 0; i < 16; i++)
				{
					// Values are copied in order, so the string must list the matrix column by
					// column, as android.opengl.Matrix stores it.
					orientationMatrix[i] = Float.valueOf(floatAngles[i].trim());
				}
				break;
			}
		}

		return orientationMatrix;
	}

	/**
	 * Accepts the same string formats. A single angle gets an extra 180° turn about X. Four values
	 * are reordered and negated before conversion. Three or sixteen values only log and return the
	 * identity.
	 */
	public static float[] parseInverseOrientationMatrix(String orientation)
	{

		float[] inverseOrientationMatrix = new float[16];
		Matrix.setIdentityM(inverseOrientationMatrix, 0);

		if (orientation.equals(""))
			return inverseOrientationMatrix;

		String[] floatAngles = orientation.split("\\s+");
		switch (floatAngles.length)
		{
			case 1:
			{
				float roll = Float.valueOf(floatAngles[0].trim());
				Matrix.rotateM(inverseOrientationMatrix, 0, roll, 1.0f, 0.0f, 0.0f);
				Matrix.rotateM(inverseOrientationMatrix, 0, 180.0f, 1.0f, 0.0f, 0.0f);
				break;
			}

			case 3:
			{
				Log.e(TAG, "Method not yet implemented for roll,pitch.yaw orientation string!");
				break;
			}

			case 4:
			{
				float X = Float.valueOf(floatAngles[0].trim());
				float Y = Float.valueOf(floatAngles[1].trim());
				float Z = Float.valueOf(floatAngles[2].trim());
				float W = Float.valueOf(floatAngles[3].trim());
				// Passes (W, -Z, Y, -X) into the (x, y, z, w) slots of quaternionToMatrix.
				inverseOrientationMatrix = quaternionToMatrix(W, -Z, Y, -X);
				break;
			}

			case 16:
			{
				Log.e(TAG, "Method not yet implemented for matrix orientation string!");
				break;
			}
		}

		return inverseOrientationMatrix;
	}

	// Builds a 4x4 rotation matrix from the quaternion components (x, y, z, w)
	private static float[] quaternionToMatrix(float x2, float y2, float z2, float w2)
	{

		float x = x2 + x2;
		float y = y2 + y2;
		float z = z2 + z2;

		float xx = x2 * x;
		float xy = x2 * y;
		float xz = x2 * z;
		float xw = w2 * x;
		float yy = y2 * y;
		float yz = y2 * z;
		float yw = w2 * y;
		float zz = z2 * z;
		float zw = w2 * z;

		return new float[] { 1.0f - yy - zz, xy + zw, xz - yw, 0.0f, xy - zw, 1.0f - xx - zz, yz + xw, 0.0f, xz + yw, yz - xw, 1.0f - xx - yy, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
	}

	/**
	 * The angle follows from the trace, which equals 1 + 2cos(angle). The identity (trace 3) gives
	 * 0, a 90° turn (trace 1) gives 90, and a 180° turn (trace -1) gives 180. A trace pushed past
	 * 3 or below -1 by rounding makes acos return NaN.
	 */
	public static double matrixToAngleDegrees(float[] orientationMatrix)
	{
		double radians = Math.acos(((double) (orientationMatrix[0] + orientationMatrix[5] + orientationMatrix[10]) - 1.0) / 2.0);
		return (RAD_TO_DEG * radians);
	}


	public static InitialOrientation classifyOrientation(String orientation)
	{
		float[] orientationMatrix = parseOrientationMatrix(orientation);
		return classifyOrientationMatrix(orientationMatrix);
	}

	public static InitialOrientation classifyOrientationMatrix(float[] orientationMatrix)
	{
		double angleDegrees = matrixToAngleDegrees(orientationMatrix);

		// Below 0.0001° counts as no rotation, giving DOWN. The int cast truncates, so 91.9 counts
		// as 91 and gives FORWARD, while 88.9 becomes 88 and falls to UP. NaN also gives FORWARD.
		if (angleDegrees < 0.0001)
		{
			return InitialOrientation.DOWN;
		}
		else if (Double.isNaN(angleDegrees) || ((int) angleDegrees >= 89 && (int) angleDegrees <= 91) || ((int) angleDegrees >= 119 && (int) angleDegrees <= 121))
		{
			return InitialOrientation.FORWARD;
		}
		else
		{
			return InitialOrientation.UP;
		}
	}

	// Converts a position to rotation angles in degrees, optionally shifting the x angle by 90 degrees
	public static PointF computeRotationAngles(InitialOrientation initialOrientation, Projection projection, PointF position, boolean applyOffset)
	{
		// Both cases swap the coordinates, and DOWN mirrors them as well. (0.2, 0.7) becomes (0.3,
		// 0.8) for DOWN and (0.7, 0.2) otherwise.
		PointF pointToRotate;
		if (initialOrientation == InitialOrientation.DOWN)
			pointToRotate = new PointF(1 - position.y, 1 - position.x);
		else
			pointToRotate = new PointF(position.y, position.x);

		PointF rotationAngles = projection.pointToAngle(pointToRotate);

		// The result of pointToAngle is treated as radians and converted to degrees.
		rotationAngles = new PointF((float) (rotationAngles.x * RAD_TO_DEG), (float) (rotationAngles.y * RAD_TO_DEG));

		if (applyOffset)
			rotationAngles.x += 90.0f;

		return rotationAngles;
	}

	/**
	 * x is a fraction of a turn: 1.25 gives 450 % 360 = 90, and a negative x keeps its sign. y is
	 * scaled, then shifted.
	 */
	public static PointF scalePoint(PointF pointF, float offset, float scale)
	{
		return new PointF((pointF.x * 360) % 360, pointF.y * scale + offset);
	}
}
