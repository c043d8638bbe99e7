/*
 * Displays a bitmap that the user can pan by dragging, zoom by pinching and reset by
 * double-tapping, either as the view itself or as the touch handler and matrix driver of another
 * ImageView passed in. The shown matrix is baseMatrix, a fit-to-view transform rebuilt from bitmap
 * size, view size and rotation, followed by userMatrix, the accumulated pan and zoom. Touches go
 * first to a GestureDetector whose listener handles scroll and double tap, then to the two-finger
 * pinch code here. While attached, a self-reposting runnable invalidates the view every 250 ms,
 * and onDraw rebuilds the fit on each frame.
 */
package com.velterio.skynav.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.velterio.skynav.R;

public class ImageViewer extends ImageView implements View.OnTouchListener {

	Matrix baseMatrix;
	Matrix userMatrix;
	/**
	 * Shared scratch instance returned by getImageViewMatrix; each call overwrites it, so callers
	 * must not keep it as a snapshot.
	 */
	Matrix resultMatrix;

	Bitmap bitmap = null;
	private Bitmap placeholderBitmap;

	private GestureDetector gestureDetector;

	/**
	 * -1 means no earlier two-finger span is known yet, so the first pinch move yields a delta of
	 * zero.
	 */
	float previousSpan = -1;
	float currentSpan;
	float firstTouchX;
	float firstTouchY;
	float secondTouchX;
	float secondTouchY;
	float spanDelta;
	float lastTouchX;
	float lastTouchY;
	float rotation = 0;

	int viewWidth;
	int viewHeight;
	int touchSlop;

	long lastZoomTime;

	PointF pivot = new PointF();

	private float[] matrixValues1 = new float[2];
	private float[] matrixValues2 = new float[2];

	private float dpiX;
	private float dpiY;

	private float density;

	boolean nightMode = false;

	final float maxScaleFactor = 3.5f;
	final float minScaleFactor = 1.5f;

	/**
	 * View whose matrix is driven: this view itself, or the ImageView handed to the wrapping
	 * constructor.
	 */
	ImageView imageView = null;

	public ImageViewer(Context context) {
		super(context);
		baseMatrix = new Matrix();
		userMatrix = new Matrix();
		resultMatrix = new Matrix();
		placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nogps);
		init();
	}

	public ImageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		baseMatrix = new Matrix();
		userMatrix = new Matrix();
		resultMatrix = new Matrix();
		placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nogps);
		init();
	}

	/**
	 * Sets the given ImageView to matrix scaling and takes over its touches, so the matrices
	 * computed here are applied to it.
	 */
	public ImageViewer(ImageView imageView) {
		super(imageView.getContext());
		baseMatrix = new Matrix();
		userMatrix = new Matrix();
		resultMatrix = new Matrix();
		placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nogps);
		init();
		// Must follow init(), which points imageView at this instance.
		this.imageView = imageView;
		this.imageView.setScaleType(ScaleType.MATRIX);
		this.imageView.setOnTouchListener(this);
	}

	private void init() {
		density = getResources().getDisplayMetrics().density;
		dpiX = getResources().getDisplayMetrics().xdpi;
		dpiY = getResources().getDisplayMetrics().ydpi;
		this.imageView = this;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		imageView.setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(new ViewerGestureListener(this));
	}

	private void computeFitMatrix(Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float imageWidth = bitmap.getWidth();
		float imageHeight = bitmap.getHeight();

		matrix.reset();

		// Fit scale is the smaller of the width and height ratios, each capped at 5; e.g. a
		// 1000x2000 bitmap in a 500x800 view gives min(0.5, 0.4) = 0.4.
		float scale = Math.min(Math.min(viewWidth / imageWidth, 5f), Math.min(viewHeight / imageHeight, 5f));

		Matrix temp = new Matrix();
		// Built so that a point is shifted by minus the bitmap's center, rotated, then moved to
		// the view's center, before the scale and final offset are applied.
		temp.preRotate(rotation);
		temp.preTranslate(-(bitmap.getWidth() >> 1), -(bitmap.getHeight() >> 1));
		temp.postTranslate(getWidth() / 2, getHeight() / 2);
		matrix.postConcat(temp);
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - (imageWidth * scale)) / 2, (viewHeight - (imageHeight * scale)) / 2);
	}

	/**
	 * Stores the average of pointers 0 and 1 in pointf; the event must carry at least two
	 * pointers.
	 */
	private void computeMidpoint(PointF pointf, MotionEvent motionevent) {
		float f = motionevent.getX(0) + motionevent.getX(1);
		float f1 = motionevent.getY(0) + motionevent.getY(1);
		pointf.set(f / 2.0F, f1 / 2.0F);
	}

	/**
	 * Moves the image so that, along each chosen axis, it is centered when smaller than the view, or otherwise has no gap
	 * between its edges and the view's edges.
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (bitmap == null)
			return;

		// m is the shared resultMatrix; the bitmap rectangles are mapped through it before
		// postTranslate changes userMatrix.
		Matrix m = getImageViewMatrix();

		float deltaX = 0, deltaY = 0;

		if (vertical) {
			int viewHeight = getHeight();
			RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			m.mapRect(bitmapRect);
			float height = bitmapRect.height();

			// Example: a mapped height of 600 in an 800-pixel view with top at 50 gives deltaY =
			// 100 - 50 = 50, moving the top to 100.
			if (height < viewHeight)
				deltaY = (viewHeight - height) / 2 - bitmapRect.top;
			else if (bitmapRect.top > 0)
				deltaY = -bitmapRect.top;
			else if (bitmapRect.bottom < viewHeight) deltaY = getHeight() - bitmapRect.bottom;
		}

		if (horizontal) {
			int viewWidth = getWidth();
			RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			m.mapRect(bitmapRect);
			float width = bitmapRect.width();

			if (width < viewWidth)
				deltaX = (viewWidth - width) / 2 - bitmapRect.left;
			else if (bitmapRect.left > 0)
				deltaX = -bitmapRect.left;
			else if (bitmapRect.right < viewWidth) deltaX = viewWidth - bitmapRect.right;
		}

		// Only userMatrix is shifted, so the correction survives onDraw rebuilding baseMatrix.
		postTranslate(deltaX, deltaY);
		imageView.setImageMatrix(getImageViewMatrix());
	}

	protected Matrix getImageViewMatrix() {
		resultMatrix.set(this.baseMatrix);
		resultMatrix.postConcat(this.userMatrix);
		return resultMatrix;
	}

	public float getScale() {
		return getScale(userMatrix);
	}

	/**
	 * userMatrix only ever receives scales and translations, so this entry is the zoom relative to
	 * the fit, where 1 means unzoomed.
	 */
	public float getScale(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the 250 ms redraw loop; onDetachedFromWindow removes it so it stops reposting.
		this.post(redrawRunnable);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(redrawRunnable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			// Rebuilt on every draw so the fit follows size and rotation changes without touching
			// the user's pan and zoom.
			computeFitMatrix(baseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		viewWidth = right - left;
		viewHeight = bottom - top;

		if (bitmap != null) {
			computeFitMatrix(baseMatrix);
			setImageMatrix(getImageViewMatrix());
			center(true, true);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Routes a wrapped view's touches through this view's handling.
		return onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event, including single-finger ones, before the two-pointer
		// filter below.
		gestureDetector.onTouchEvent(event);

		int action;
		int pointerCount;

		// Only events with exactly two pointers reach the pinch logic.
		if (event.getPointerCount() != 2) return true;

		action = event.getAction();
		action = action & MotionEvent.ACTION_MASK;
		pointerCount = event.getPointerCount();

		switch (action) {
		case MotionEvent.ACTION_UP:
			previousSpan = -1;
			lastZoomTime = SystemClock.uptimeMillis();
			break;
		case MotionEvent.ACTION_MOVE:

			int mode = 0;

			firstTouchX = event.getX(0);
			firstTouchY = event.getY(0);

			if (pointerCount > 1) {
				// Get the coordinates of the 2nd pointer
				secondTouchX = event.getX(1);
				secondTouchY = event.getY(1);

				// Get the distance between the two points
				currentSpan = (float) (Math.sqrt(Math.pow(secondTouchX - firstTouchX, 2) + Math.pow(secondTouchY - firstTouchY, 2)));

				// Compare the distance between the two points to see if any zooming
				// is necessary.
				spanDelta = previousSpan > -1 ? currentSpan - previousSpan : 0;

				// Compute the midpoint between the two pointers
				computeMidpoint(pivot, event);

				float currentScale = getScale();

				// Record the time of this zoom
				long now = SystemClock.uptimeMillis();

				// Moves that change the span by 10 pixels or less do not zoom; since previousSpan
				// still advances below, the threshold applies to each move, not to the total.
				if (Math.abs(spanDelta) > 10.0f) {
					lastZoomTime = 0;
					if (spanDelta > 0)
						mode = 0;
					else if (currentSpan == previousSpan)
						mode = 2;
					else
						mode = 1;

					switch (mode) {
					case 0:
						zoomIn(currentScale);
						invalidate();
						break;
					case 1:
						zoomOut(currentScale);
						invalidate();
						break;
					case 2:
						break;
					}

					lastZoomTime = now;
					lastTouchX = firstTouchX;
					lastTouchY = firstTouchY;
					previousSpan = currentSpan;
					return true;
				}
			}

			lastTouchX = firstTouchX;
			lastTouchY = firstTouchY;
			previousSpan = currentSpan;
			break;
		}

		return true;
	}

	protected void pinchZoomTo(float multiplier, float x, float y) {
		// Replaces the user transform with a pure scale about (x, y), discarding any pan.
		userMatrix.setScale(multiplier, multiplier, x, y);
		imageView.setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Changes userMatrix only; it shows on this view's next onDraw, while a wrapped view needs
	 * setImageMatrix called with getImageViewMatrix().
	 */
	public synchronized void postTranslate(float deltaX, float deltaY) {
		userMatrix.postTranslate(deltaX, deltaY);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);

		Drawable d = this.getDrawable();

		if (null != d) {
			d.setDither(true);
		}

		// The bitmap must be stored before center, which returns early while it is null.
		this.bitmap = bm;
		center(true, true);
	}

	public void setNightMode(boolean enable) {
		this.nightMode = enable;
	}

	protected void zoomIn(float currentScale) {
		// Each step multiplies zoom by 1.03 around the pinch midpoint; the check comes before the
		// step, so zoom can end just above 5.
		if (currentScale > 5f)
			return;
		userMatrix.postScale(1.03f, 1.03f, pivot.x, pivot.y);
		imageView.setImageMatrix(getImageViewMatrix());
	}

	public void zoomMax() {
		zoomTo(5f);
	}

	public void zoomMin() {
		zoomTo(1f);
	}

	protected void zoomOut(float currentScale) {
		if (currentScale < 1f)
			return;
		float viewCenterX = getWidth() / 2f;
		float viewCenterY = getHeight() / 2f;

		// If zooming out will reset to or beyond the minimum non-zoomed state, then set the zoom to the minimum level and move to center
		Matrix nextMatrix = new Matrix(userMatrix);
		nextMatrix.postScale((1 / 1.08f), (1 / 1.08f), viewCenterX, viewCenterY);
		// Example: at zoom 1.05, one step gives 1.05 / 1.08 ≈ 0.97, below 1, so the zoom snaps to
		// exactly 1 about the view center.
		if (getScale(nextMatrix) < 1f) {
			userMatrix.setScale(1f, 1f, viewCenterX, viewCenterY);
		} else {
			userMatrix.postScale((1 / 1.08f), (1 / 1.08f), pivot.x, pivot.y);
		}
		imageView.setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	protected void zoomTo(float scale) {
		// setScale also drops the pan, so the image is scaled about the view center and then
		// re-centered.
		userMatrix.setScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
		imageView.setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	/**
	 * Field initializers run before any constructor body, so the runnable exists before
	 * onAttachedToWindow can post it.
	 */
	private Runnable redrawRunnable = new RedrawRunnable(this);
}
