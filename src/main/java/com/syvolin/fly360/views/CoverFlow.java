/*
 * Tilts each child of this Gallery around its vertical axis according to how far the child's
 * center is from the center of the content area, and shifts it along the depth axis by an amount
 * that depends on that tilt. Each constructor enables static transformations, so the Gallery asks
 * getChildStaticTransformation for a matrix on every child draw. onSizeChanged caches the content
 * center in centerX, and each child is measured against that value. applyTransformation builds the
 * matrix with the shared Camera, which is saved and restored around each use.
 */
package com.syvolin.fly360.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.RelativeLayout;

public class CoverFlow extends Gallery {
	private Camera camera = new Camera();
	private int maxRotationAngle = 25;
	private int maxZoom = 35;
	/**
	 * Horizontal center of the padded content area. It is recomputed on each size change and stays
	 * 0 until the first one.
	 */
	private int centerX;

	public CoverFlow(Context context) {
		super(context);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setStaticTransformationsEnabled(true);
	}

	public int getMaxRotationAngle() {
		return maxRotationAngle;
	}

	public void setMaxRotationAngle(int maxRotationAngle) {
		this.maxRotationAngle = maxRotationAngle;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}

	private int getCenterOfCoverflow() {
		// Example: width 1000, left padding 20, right padding 40 gives (1000 - 60) / 2 + 20 = 490.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private static int getViewCenterX(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected boolean getChildStaticTransformation(View view, Transformation t) {
		final int viewCenterX = getViewCenterX(view);
		final int coverFlowViewWidth = view.getWidth();
		// Positive when the child sits left of the center and negative when it sits right of it,
		// which gives the sign of the Y rotation.
		final int difference = centerX - viewCenterX;
		view.invalidate();
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		if (viewCenterX == centerX) {
			// Every child must be a RelativeLayout, or this cast throws ClassCastException.
			this.applyTransformation((RelativeLayout) view, t, 0);
		} else {
			// Example: difference 300, child width 600, max angle 25 gives 0.5 * 25 = 12.5,
			// truncated to 12. A difference of 1200 gives 50, which the check below clamps to 25.
			int rotationAngle = (int) ((float) difference
					/ coverFlowViewWidth * maxRotationAngle);

			if (Math.abs(rotationAngle) > maxRotationAngle) {
				if (rotationAngle < 0)
					rotationAngle = -maxRotationAngle;
				else
					rotationAngle = maxRotationAngle;
			}
			this.applyTransformation((RelativeLayout) view, t, rotationAngle);
		}
		// Returning true makes the Gallery apply the matrix in t when it draws this child.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		centerX = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void applyTransformation(RelativeLayout relativeLayout2,
			Transformation t, int rotationAngle) {
		camera.save();

		final Matrix matrix = t.getMatrix();
		final int imageHeight = relativeLayout2.getHeight();
		final int imageWidth = relativeLayout2.getWidth();
		final int rotation = Math.abs(rotationAngle);

		// Items closer to the center are pushed back less than the maximum zoom.
		if( rotation < maxRotationAngle ) {
			// The amount is in dp and becomes pixels through dpToPx. Example: maxZoom 35 and
			// rotation 5 give 35 - 15 = 20 dp, which is 40 px at densityDpi 320. From rotation 12
			// onward the value is negative, for example -1 dp at 12.
			float zoomAmount = dpToPx(maxZoom - rotation * 3.0F);
			camera.translate(0.0f, 0.0f, zoomAmount);
		}

		camera.rotateY(rotationAngle);
		camera.getMatrix(matrix);

		// Moves the pivot to the child's center before the camera transform and back after it, so
		// the tilt turns around the middle of the child rather than its top-left corner.
		matrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		matrix.postTranslate(imageWidth / 2, imageHeight / 2);

		// Restoring undoes the translate and rotate, so they do not pile up from one child to the
		// next on the shared Camera.
		camera.restore();
	}

	private float dpToPx(float dp) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi / 160 is the dp-to-pixel scale. Example: 480 dpi gives 3 px per dp.
		return metrics.densityDpi / 160f * dp;
	}
}
