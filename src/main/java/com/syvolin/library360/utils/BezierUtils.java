/*
 * Maps animation progress through one of eight named cubic Bezier easing curves. Each curve also
 * carries a display label and a place in a fixed cycle that getNext walks.
 */
package com.syvolin.library360.utils;

import android.content.Context;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;

import com.syvolin.library360.R;

public class BezierUtils
{
	public enum Type
	{
		Default(R.string.bezier_default, 0.25f, 0.1f, 0.25f, 1.0f, 0), Linear(R.string.bezier_linear, 0.0f, 0.0f, 1.0f, 1.0f, 1), EaseIn(R.string.bezier_ease_in, 0.42f, 0.0f, 1.0f, 1.0f, 2), EaseOut(R.string.bezier_ease_out, 0.0f, 0.0f, 0.58f, 1.0f, 3), EaseInOut(R.string.bezier_ease_in_out, 0.42f, 0.0f, 0.58f, 1.0f, 4), SnapIn(R.string.bezier_snap_in, 0.5f, 0.5f, 1.0f, 0.5f, 5), SnapOut(
		        R.string.bezier_snap_out, 0.0f, 0.5f, 0.5f, 0.5f, 6), SnapInOut(R.string.bezier_snap_in_out, 0.0f, 0.5f, 1.0f, 0.5f, 7);

		private int order;
		private int resourceId;
		private Interpolator interpolator;

		/**
		 * The curve runs from (0,0) to (1,1) through the two given control points. It is built
		 * once, when the enum constant is created.
		 */
		Type(int resourceId, float p1x, float p1y, float p2x, float p2y, int order)
		{
			this.resourceId = resourceId;
			interpolator = PathInterpolatorCompat.create(p1x, p1y, p2x, p2y);
			this.order = order;
		}

		public String getLabel(Context context)
		{
			return context.getResources().getString(resourceId);
		}

		public float interpolate(float percent)
		{
			return interpolator.getInterpolation(percent);
		}

		/**
		 * Finds the constant whose order is one higher. SnapInOut has order 7 and no successor, so
		 * it wraps to Default.
		 */
		public Type getNext()
		{
			for (Type type : Type.values())
			{
				if (type.order == order + 1)
					return type;
			}

			return Default;
		}
	}
}
