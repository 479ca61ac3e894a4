/*
 * Extends the coloring view with a circular magnifier shown during a long press. The attacher
 * forwards touches to onAttacherTouch: a press highlights the sector under the finger, a long
 * press sets mIsTouching so onDraw paints the loupe, and a release hides it and commits the color
 * through selectSectorOnPosition. The loupe is drawn at a fixed offset from the finger; setGravity
 * derives that offset from the radius and angle. invalidateDrawable keeps the screen bounds of the
 * drawable up to date, and drawLoupe uses them to anchor the magnified bitmap.
 */
package com.vallavio.android.flashcards.coloring;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class LoupeView extends ColoringImageView {
	private static final String TAG = "LoupeView";

	// the magnification factor compared to the original image.
	private static final int MAGNIFICATION_FACTOR_DEFAULT = 2;
	private static final int LOUPE_RADIUS_DP = 120;
	private int mFactor = MAGNIFICATION_FACTOR_DEFAULT;

	private int mLoupeRadius; // radius of the magnifying loupe.
	private Paint mLupeBorderPaint;
	private Paint mTargetPaint;
	// Drawing members
	private Path mLoupePath = new Path(); // use for draw the loupe
	private Matrix mDrawMatrix = new Matrix();
	private RectF mDrawableBounds = new RectF();

	// Offset from the center of the loupe to the actual reference point.
	private int mGravityAngle = 75;
	private int mOffsetX = 0;
	private int mOffsetY = 0;

	private boolean mIsTouching = false;
	private int mCenterX, mCenterY;

	// constants
	private static final int TARGET_SIZE = 15;
	private static final int EXTRA_OFFSET = 15;

	public LoupeView(Context context) {
		this(context, null);
	}

	public LoupeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		configDrawing();
		initPaints();

		mLoupeRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				LOUPE_RADIUS_DP, getResources().getDisplayMetrics());
		// The offset depends on the radius, so it is computed only after mLoupeRadius is set;
		// setRadius repeats this for the same reason.
		setGravity(mGravityAngle);
	}

	private void configDrawing() {
		// Below API 18, hardware-accelerated canvases do not support clipPath, which clipCircle
		// needs, so those versions use a software layer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	private void initPaints() {
		mLupeBorderPaint = new Paint();
		mLupeBorderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
		mLupeBorderPaint.setStyle(Paint.Style.STROKE);
		mLupeBorderPaint.setColor(Color.GRAY);
		mLupeBorderPaint.setAlpha(100);

		mTargetPaint = new Paint();
		mTargetPaint.setColor(Color.GRAY);
		mTargetPaint.setStyle(Paint.Style.STROKE);
		mTargetPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
	}

	public void setMFactor(int factor) {
		mFactor = factor;
	}

	/**
	 * Set up the loupe radius. The input parameter should be DP.
	 */
	public void setRadius(int r) {
		mLoupeRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r,
				getResources().getDisplayMetrics());
		setGravity(mGravityAngle);
	}

	/**
	 * Set the gravity of the loupe using angle. The reference point would be the bubble towards
	 * the gravity.
	 * 
	 * @param angle
	 *            in degree. Straight up is 90, horizontal right is 0.
	 */
	public void setGravity(int angle) {
		// At the default 75 degrees and a 240 px radius, the offset is about (62, 231). Because
		// screen y grows downward, drawLoupe subtracts it and places the loupe above the finger
		// and slightly left.
		PointF p = getCircleAnglePosition(new PointF(0, 0), mLoupeRadius, angle);
		mOffsetX = (int) p.x;
		mOffsetY = (int) p.y;
	}

	@Override
	public void onAttacherTouch(MotionEvent event) {

		// The finger position is stored for every action so onDraw can follow it.
		mCenterX = (int) event.getX();
		mCenterY = (int) event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				requestFocusOnPosition(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Releasing or cancelling always ends magnification and commits the color for the
				// sector under the finger.
				if (mIsTouching) {
					mIsTouching = false;
				}
				selectSectorOnPosition(event.getX(), event.getY());
				invalidateSelf();
				super.onAttacherTouch(event);
				return;
			default:
				invalidateSelf();
				super.onAttacherTouch(event);
				return;
		}

		// Moves during a long press keep the highlight following the finger.
		if (mIsTouching)
			requestFocusOnPosition(event.getX(), event.getY());

		invalidateSelf();
		super.onAttacherTouch(event);
	}

	@Override
	public void onAttacherLongPress(MotionEvent event) {
		super.onAttacherLongPress(event);
		// start the magnification
		mIsTouching = true;
		requestFocusOnPosition(event.getX(), event.getY());
		invalidateSelf();
	}


	@Override
	public void invalidateDrawable(Drawable dr) {
		// Drawable bounds mapped through the image matrix give the image's on-screen rectangle,
		// which drawLoupe uses as its origin.
		mDrawableBounds.set(dr.getBounds());
		// update the bound with Matrix.
		Matrix m = getImageMatrix();
		mDrawableBounds.set(dr.getBounds());
		m.mapRect(mDrawableBounds);

		super.invalidateDrawable(dr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// draw the image
		super.onDraw(canvas);
		// if not touching now, don't draw the loupe.
		if (!mIsTouching)
			return;

		drawLoupe(canvas);
	}

	private void drawLoupe(Canvas canvas) {
		// The loupe center is offset from the finger; the crosshair is drawn there as well.
		int x = mCenterX - mOffsetX;
		int y = mCenterY - mOffsetY;
		canvas.save();

		// clip the circle area of the loupe
		clipCircle(canvas, x, y);

		mDrawMatrix.reset();
		mDrawMatrix.preScale(mFactor, mFactor); // enlarge by the magnification factor
		mDrawMatrix.postConcat(getImageMatrix());

		// With factor 2, an identity image matrix and bounds left 0, a screen point s maps to 2s -
		// (cx + ox). The finger point cx therefore lands at cx - ox, the loupe center.
		float px = mCenterX + mOffsetX - mDrawableBounds.left;
		float py = mCenterY + mOffsetY - mDrawableBounds.top;
		mDrawMatrix.postTranslate(-px * (mFactor - 1), -py * (mFactor - 1));

		canvas.drawBitmap(newBM(), mDrawMatrix, null);

		// draw a ring
		canvas.drawCircle(mCenterX - mOffsetX, mCenterY - mOffsetY, mLoupeRadius, mLupeBorderPaint);
		// Restoring removes the circular clip so drawing after the loupe is unclipped.
		canvas.restore();

		// Draw the target
		canvas.drawLine(x - TARGET_SIZE, y, x + TARGET_SIZE, y, mTargetPaint);
		canvas.drawLine(x, y - TARGET_SIZE, x, y + TARGET_SIZE, mTargetPaint);
	}

	private void clipCircle(Canvas c, int x, int y) {
		mLoupePath.reset();
		mLoupePath.addCircle(x, y, mLoupeRadius, Path.Direction.CW);
		c.clipPath(mLoupePath);
	}

	private void invalidateSelf() {
		// Invalidating the drawable calls back into invalidateDrawable, which refreshes the bounds
		// and redraws.
		Drawable d = getDrawable();
		if (d != null)
			d.invalidateSelf();
	}

	private PointF getCircleAnglePosition(PointF center, float radius, float angle) {
		// Standard circle point: angle 90 gives (center.x, center.y + radius).
		return new PointF((float) (center.x + radius * Math.cos(Math.toRadians(angle))),
				(float) (center.y + radius * Math.sin(Math.toRadians(angle))));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true claims every touch sequence for this view.
		return true;
	}

}
