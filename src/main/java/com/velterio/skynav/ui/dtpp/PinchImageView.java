/*
 * Shows a chart bitmap in a view the user can pinch-zoom, and when geo-referencing is on, draws
 * the aircraft position, a pulsing ring and breadcrumb lines on top of it. The image matrix is
 * baseMatrix followed by supplementMatrix, combined in getImageViewMatrix. baseMatrix is a
 * fit-to-view transform rebuilt from the bitmap and view size in onDraw and onLayout, and
 * supplementMatrix holds the user's zoom and pan. Touch events go to a gesture detector and to a
 * two-pointer distance tracker that calls zoomIn and zoomOut. setDtppMetadata must follow
 * setImageBitmap because it paints the outline frame into the current sourceBitmap, and while
 * geo-referencing is enabled onDraw invalidates itself so the overlays redraw continuously.
 */
package com.velterio.skynav.ui.dtpp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.R;
import com.velterio.skynav.data.DTPPData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.RectD;

import java.util.List;

public class PinchImageView extends ImageView implements View.OnTouchListener {
    Paint outlinePaint;
    Paint bitmapPaint;
    Paint breadcrumbPaint;
    /**
     * Pulse timing uses System.nanoTime stamps. For PULSE_START_SECONDS after a cycle starts no
     * ring is shown; then the ring grows at 25 px per second for up to PULSE_MAX_SECONDS while
     * fading, giving a 5 second cycle.
     */
    long lastDrawTime = 0;
    long pulseStartTime;
    float pulseRadius = 0;
    final float PULSE_MAX_SECONDS = 3.5f;
    final float PULSE_START_SECONDS = 1.5f;
    boolean nightMode = false;
    boolean geoRefEnabled = false;
    boolean breadCrumbsEnabled = false;

    private float displayDensity, displayXdpi, displayYdpi;

	/**
	 * Negates each RGB channel and adds 255 while leaving alpha unchanged, which inverts colors:
	 * white 255 becomes 0, and a grey of 200 becomes 55.
	 */
	private static final float[] NIGHT_MATRIX = {
		-1f,  0f,  0f, 0f, 255f,
		 0f, -1f,  0f, 0f, 255f,
		 0f,  0f, -1f, 0f, 255f,
		 0f,  0f,  0f, 1f,   0f
	};

    public DTPPData.DtppRecord dtppRecord = null;

    private GestureDetector gestureDetector;

    float touchX;
    float touchY;
    float lastTouchX;
    float lastTouchY;
    float secondTouchX;
    float secondTouchY;
    float pinchDelta;
    float pinchDistance;
    /**
     * -1 means there is no previous two-finger sample, so the first move of a pinch yields a
     * pinchDelta of 0 instead of a jump.
     */
    float lastPinchDistance = -1f;

    int viewWidth;
    int viewHeight;
    int touchSlop;

    long lastGestureTime;

    ImageView imageView = null;
    Matrix baseMatrix = new Matrix();
    /**
     * User zoom and pan only; it holds scale and translation but never rotation, so its MSCALE_X
     * is the user zoom factor.
     */
    Matrix supplementMatrix = new Matrix();
    /**
     * Scratch matrix returned by getImageViewMatrix; each call overwrites it, so callers must not
     * keep the returned reference.
     */
    Matrix tempMatrix = new Matrix();

    Bitmap sourceBitmap = null;
	Bitmap aircraftIcon = null;
    /**
     * Decoded during field initialisation, before any constructor body runs; it is drawn when the
     * last GPS fix is stale.
     */
    private Bitmap gpsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.nogps);
    
    /**
     * Rotation applied by computeFitMatrix; setDtppMetadata changes it only for chart rotations
     * that are multiples of 90 degrees.
     */
    float rotationAngle = 0.0f;

    /**
     * Posted on attach and removed on detach.
     */
    private Runnable layoutTask = new InvalidateLoopRunnable(this);

    PointF midPoint = new PointF();

    /**
     * Reused for every breadcrumb segment so the draw loop does not allocate per point.
     */
    private float[] breadcrumbStartPoints = new float[2];
    private float[] breadcrumbEndPoints = new float[2];

    public PinchImageView(Context context) {
        super(context);
        initPaints();
    }

    public PinchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        initPaints();
	}

    /**
     * initPaints first sets imageView to this, then it is replaced by the wrapped view, which gets
     * matrix scaling and forwards its touches to this object's onTouch.
     */
    public PinchImageView(ImageView i) {
        super(i.getContext());
        initPaints();
        imageView = i;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
	}
    
    private void initPaints() {
        // Display density and dpi are read once here; onDraw uses the dpi to size the no-GPS icon
        // in physical inches.
        displayDensity = getResources().getDisplayMetrics().density;
        displayXdpi = getResources().getDisplayMetrics().xdpi;
        displayYdpi = getResources().getDisplayMetrics().ydpi;

        imageView = this;

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        imageView.setScaleType(ImageView.ScaleType.MATRIX);

		// If decoding runs out of memory, a collection is requested and the other aircraft icon is
		// decoded instead.
		try {
			aircraftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.acft_icon_blue);
		} catch (OutOfMemoryError e) {
			Log.e("SkyNav", e.toString());
			System.gc();
			aircraftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.acft_icon);
		}

		outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLUE);
        outlinePaint.setStyle(Style.STROKE);
        outlinePaint.setStrokeWidth(3);
        outlinePaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        breadcrumbPaint = new Paint();
        breadcrumbPaint.setColor(0xFF3B9AFF);
        breadcrumbPaint.setStyle(Style.STROKE);
        breadcrumbPaint.setStrokeWidth(5);
        breadcrumbPaint.setAntiAlias(true);

        gestureDetector = new GestureDetector(new PinchGestureListener(this));
    }

	/**
	 * Paints the bounds rectangle permanently into sourceBitmap. An immutable bitmap is first
	 * copied into a new RGB_565 bitmap, the old one is recycled, and the copy is installed through
	 * setImageBitmap. The bounds values are fractions of the bitmap size: on a 1000x800 bitmap,
	 * bounds 0.1, 0.9, 0.2, 0.8 give a rectangle from x 100 to 900 and y 160 to 640.
	 */
	private void drawFrameOnBitmap(Bitmap dest) {
        if (sourceBitmap == null || dtppRecord == null || dtppRecord.cornerLat1 == null || dtppRecord.cornerLat2 == null) {
            return;
        }

        if (!sourceBitmap.isMutable()) {
            try {
                Bitmap temp = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.RGB_565);
                (new Canvas(temp)).drawBitmap(sourceBitmap, 0, 0, null);
                sourceBitmap.recycle();
                sourceBitmap = temp;
                this.setImageBitmap(sourceBitmap);
            } catch (OutOfMemoryError e) {
                // keep the immutable bitmap; the frame is then not drawn
            }
        }

        RectF closest = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        if (dtppRecord.boundsValue1 != null && dtppRecord.boundsValue2 != null && dtppRecord.boundsValue3 != null && dtppRecord.boundsValue4 != null) {
            float w = closest.width();
            float h = closest.height();

            float x1 = closest.left + (dtppRecord.boundsValue1 * w);
            float x2 = closest.left + (dtppRecord.boundsValue2 * w);
            float y1 = closest.top + (dtppRecord.boundsValue3 * h);
            float y2 = closest.top + (dtppRecord.boundsValue4 * h);

            outlinePaint.setAlpha(255);
            outlinePaint.setStyle(Style.STROKE);
            outlinePaint.setStrokeWidth(5);

            // Still immutable only when the copy above ran out of memory; in that case drawing is
            // skipped.
            if (sourceBitmap.isMutable()) {
                Canvas c = new Canvas(sourceBitmap);
                c.drawRect(x1, y1, x2, y2, outlinePaint);
            }
        }
	}
    
    /**
     * Builds a linear degrees-per-pixel mapping in a north-up frame. m rotates by minus the chart
     * rotation about the bitmap center, so longitude runs along x and latitude along y.
     * rotatedRect is the bounding box of the whole bitmap after that rotation, and its top-left
     * corner is the origin for the aircraft and breadcrumb pixel formulas.
     */
    private void drawOverlays(Canvas c) {
        if (sourceBitmap == null || dtppRecord == null || dtppRecord.cornerLat1 == null || dtppRecord.cornerLat2 == null) {
            return;
        }

        Matrix m = new Matrix();
        m.setRotate(-dtppRecord.rotation, sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);

        RectF closest = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        RectF rotatedRect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        m.mapRect(rotatedRect);

        if (dtppRecord.boundsValue1 != null && dtppRecord.boundsValue2 != null && dtppRecord.boundsValue3 != null && dtppRecord.boundsValue4 != null && dtppRecord.isGeoReferenced()) {
            Coordinate upperLeftCoord = new Coordinate();

            // Corners 3 and 4 of the record hold where corners 1 and 2 sit on the plate, as
            // fractions of the bitmap size (lon = x, lat = y).
            float x3 = closest.left + (dtppRecord.cornerLon3 * closest.width());
            float x4 = closest.left + (dtppRecord.cornerLon4 * closest.width());
            float y3 = closest.top + (dtppRecord.cornerLat3 * closest.height());
            float y4 = closest.top + (dtppRecord.cornerLat4 * closest.height());

            float[] boundPoints = { x3, y3, x4, y4 };
            m.mapPoints(boundPoints);

            // Example: cornerLon1 -122.0 and cornerLon2 -121.5 whose mapped points are 500 px
            // apart give 0.001 degrees per pixel.
            double widthDegreesPerPixel = Math.abs(dtppRecord.cornerLon1 - dtppRecord.cornerLon2) / Math.abs(boundPoints[0] - boundPoints[2]);
            double heightDegreesPerPixel = Math.abs(dtppRecord.cornerLat1 - dtppRecord.cornerLat2) / Math.abs(boundPoints[1] - boundPoints[3]);

            // Extrapolates the geographic position of rotatedRect's top-left corner. Longitude
            // falls to the left and latitude rises upward, hence minus for x and plus for y.
            // Corner 1 at -122.0, lying 200 px right of rotatedRect.left at 0.001 degrees per
            // pixel, gives -122.2.
            upperLeftCoord.x = dtppRecord.cornerLon1 - ((boundPoints[0] - rotatedRect.left) * widthDegreesPerPixel);
            upperLeftCoord.y = dtppRecord.cornerLat1 + ((boundPoints[1] - rotatedRect.top) * heightDegreesPerPixel);

            LocationData loc = Application.getInstance().getLastLocation();

            // Inverse of the formula above: the aircraft's offset in degrees from the top-left
            // corner is divided by degrees per pixel to get its north-up pixel position.
            float[] acftPixelPos = {
                    (float) (rotatedRect.left + ((loc.longitude - upperLeftCoord.x) * (1 / widthDegreesPerPixel))),
                    (float) (rotatedRect.top + ((upperLeftCoord.y - loc.latitude) * (1 / heightDegreesPerPixel)))
            };

            // m is reset to the positive rotation, which undoes the earlier rotation and returns
            // points to bitmap coordinates; the image matrix then maps them to view coordinates.
            m.setRotate(dtppRecord.rotation, sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);
            m.mapPoints(acftPixelPos);
            getImageMatrix().mapPoints(acftPixelPos);
            m.mapPoints(boundPoints);
            getImageMatrix().mapPoints(boundPoints);
            
            Paint paint = new Paint();
            paint.setStyle(Style.FILL);
            
            // The outer save and clip keep the breadcrumbs, pulse and icon inside the chart bounds
            // on screen; getClipRect relies on the non-null bounds checked above.
            c.save();
            c.clipRect(getClipRect());

            if (breadCrumbsEnabled) {
                drawBreadcrumbLines(c, m, rotatedRect, upperLeftCoord, widthDegreesPerPixel, heightDegreesPerPixel);
            }

            // Time since the previous overlay draw, so the ring grows at 25 px per second whatever
            // the frame rate.
            float frameTimeSeconds = (float) ((System.nanoTime() - lastDrawTime) / 1e9);

            float pulseTimeSeconds = (float) ((float) (System.nanoTime() - pulseStartTime) / 1e9);

            // Example: at 3.25 s into a cycle, the ring has been growing for 1.75 s, so alpha is
            // (3.5 - 1.75) / 3.5 * 255, about 127; at 5 s the cycle restarts with radius 0.
            if (pulseTimeSeconds >= PULSE_MAX_SECONDS + PULSE_START_SECONDS) {
                pulseStartTime = System.nanoTime();
                pulseRadius = 0;
                outlinePaint.setAlpha(255);
            } else if (pulseTimeSeconds > PULSE_START_SECONDS) {
                pulseRadius += frameTimeSeconds * 25f;
                outlinePaint.setAlpha((int) ((PULSE_MAX_SECONDS - (pulseTimeSeconds - PULSE_START_SECONDS)) / PULSE_MAX_SECONDS * 255));
                outlinePaint.setStyle(Paint.Style.STROKE);
                outlinePaint.setStrokeWidth(3);
                c.drawCircle(acftPixelPos[0], acftPixelPos[1], pulseRadius, outlinePaint);
            }

            lastDrawTime = System.nanoTime();

            // The icon heading is the true track plus the chart rotation. When rotationAngle is
            // non-zero the fit matrix has already turned the chart by a multiple of 90 degrees, so
            // only the track is used.
            float acftAngle = rotationAngle == 0 ? dtppRecord.rotation : 0;
            c.save();
            c.rotate(loc.trueTrack + acftAngle, acftPixelPos[0], acftPixelPos[1]);
            // Offsets by half the icon size so the icon is centered on the aircraft position.
            c.drawBitmap(aircraftIcon, acftPixelPos[0] - aircraftIcon.getWidth() / 2, acftPixelPos[1] - aircraftIcon.getHeight() / 2, bitmapPaint);
            c.restore();

            c.restore();
            outlinePaint.setStrokeWidth(2);
        }
    }

    /**
     * Converts the north-up area to Mercator bounds to fetch stored lines. Each consecutive pair
     * of points goes from Mercator x/y back to lat/lon, then through the same linear formula as
     * the aircraft, m and the image matrix, and is drawn as a line. Pairs more than 10000 apart by
     * Coordinate.distance are skipped.
     */
    private void drawBreadcrumbLines(Canvas c, Matrix m, RectF rotatedRect, Coordinate upperLeftCoord, double widthDegreesPerPixel, double heightDegreesPerPixel) {
        RectD bounds = new RectD();
        bounds.left = MercatorProjection.lonToX(upperLeftCoord.x);
        bounds.top = MercatorProjection.latToY(upperLeftCoord.y);
        // The right and bottom edges add rotatedRect.right and rotatedRect.bottom pixels,
        // converted to degrees, to the top-left corner.
        bounds.right = MercatorProjection.lonToX(upperLeftCoord.x + (rotatedRect.right * widthDegreesPerPixel));
        bounds.bottom = MercatorProjection.latToY(upperLeftCoord.y - (rotatedRect.bottom * heightDegreesPerPixel));

        for (List<Coordinate> points : Application.getInstance().getBreadcrumbs().getLinesInBounds(bounds)) {
            for (int i = 0; i < points.size() - 1; i++) {
                Coordinate startCoord = points.get(i);
                Coordinate endCoord = points.get(i + 1);

                if (startCoord.distance(endCoord) > 10000) {
                    continue;
                }

                double startLat = MercatorProjection.yToLat(startCoord.y);
                double startLon = MercatorProjection.xToLon(startCoord.x);

                breadcrumbStartPoints[0] = (float) (rotatedRect.left + ((startLon - upperLeftCoord.x) * (1 / widthDegreesPerPixel)));
                breadcrumbStartPoints[1] = (float) (rotatedRect.top + ((upperLeftCoord.y - startLat) * (1 / heightDegreesPerPixel)));

                m.mapPoints(breadcrumbStartPoints);
                getImageMatrix().mapPoints(breadcrumbStartPoints);

                double endLat = MercatorProjection.yToLat(endCoord.y);
                double endLon = MercatorProjection.xToLon(endCoord.x);

                float x = (float)(rotatedRect.left + ((endLon - upperLeftCoord.x) * (1 / widthDegreesPerPixel)));
                float y = (float)(rotatedRect.top + ((upperLeftCoord.y - endLat) * (1 / heightDegreesPerPixel)));

                breadcrumbEndPoints[0] = x;
                breadcrumbEndPoints[1] = y;

                m.mapPoints(breadcrumbEndPoints);
                getImageMatrix().mapPoints(breadcrumbEndPoints);

                c.drawLine(breadcrumbStartPoints[0], breadcrumbStartPoints[1], breadcrumbEndPoints[0], breadcrumbEndPoints[1], breadcrumbPaint);
            }
        }
    }

    /**
     * Rotates by rotationAngle about the bitmap center moved to the view center, then scales
     * uniformly and translates. Scale is the smaller of the view/bitmap ratios, capped at 5.
     * Example: a 1080x1920 view and a 2000x3000 bitmap give ratios 0.54 and 0.64, so the scale is
     * 0.54 and the final translation is (0, 150).
     */
    private void computeFitMatrix(Matrix dst) {
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        final float bmWidth = sourceBitmap.getWidth();
        final float bmHeight = sourceBitmap.getHeight();

        dst.reset();

        float maxScale = 5;
        float widthScale = Math.min(viewWidth / bmWidth, maxScale);
        float heightScale = Math.min(viewHeight / bmHeight, maxScale);
        float scale = Math.min(widthScale, heightScale);

        Matrix rotMatrix = new Matrix();
        rotMatrix.preRotate(rotationAngle);
        // Pre-translating by half the bitmap size makes the rotation pivot on the bitmap's center;
        // >> 1 halves the integer size.
        rotMatrix.preTranslate(-(float) (sourceBitmap.getWidth() >> 1), -(float) (sourceBitmap.getHeight() >> 1));
        rotMatrix.postTranslate((float) (getWidth() / 2), (float) (getHeight() / 2));

        dst.postConcat(rotMatrix);

        dst.postScale(scale, scale);
        dst.postTranslate((viewWidth - bmWidth * scale) / 2F, (viewHeight - bmHeight * scale) / 2F);
    }

    /**
     * Needs at least two pointers; the result is the pivot used by zoomIn and zoomOut.
     */
    private void computeMidpoint(PointF p, MotionEvent e) {
        float x1 = e.getX(0);
        float y1 = e.getY(0);
        float x2 = e.getX(1);
        float y2 = e.getY(1);

        p.set((x1 + x2) / 2, (y1 + y2) / 2);
    }

    /**
     * Turns the bounds fractions into bitmap pixels, then maps them to view coordinates with the
     * current image matrix. Callers must first check that the four bounds values are non-null,
     * because they are unboxed here.
     */
    private RectF getClipRect() {
        RectF closest = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        float w = closest.width();
        float h = closest.height();

        float x1 = closest.left + (dtppRecord.boundsValue1 * w);
        float x2 = closest.left + (dtppRecord.boundsValue2 * w);
        float y1 = closest.top + (dtppRecord.boundsValue3 * h);
        float y2 = closest.top + (dtppRecord.boundsValue4 * h);

        RectF areaRect = new RectF(x1, y1, x2, y2);
        Matrix m = getImageMatrix();
        m.mapRect(areaRect);

        return areaRect;
    }

	/**
	 * Centers the bitmap in the view as much as possible
	 * 
	 * @param center_horizontal If true, will center horizontally
	 * @param center_vertical If true, will center vertically
	 */
    public void center(boolean center_horizontal, boolean center_vertical) {
        // On an axis where the mapped image is smaller than the view, the image is centered;
        // otherwise any gap at an edge is closed. Example: height 600 in a 1000 px view with top
        // at 50 gives deltaY = 200 - 50 = 150. The shift goes into supplementMatrix.
        if (sourceBitmap == null) {
            return;
        }

        Matrix m = getImageViewMatrix();

        float deltaX = 0, deltaY = 0;

        RectF rect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();

        if (center_vertical) {
            float viewHeight = getHeight();
            if (height < viewHeight) {
                deltaY = (viewHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = getHeight() - rect.bottom;
            }
        }

        if (center_horizontal) {
            int viewWidth = getWidth();
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }

        postTranslate(deltaX, deltaY);

        setImageMatrix(getImageViewMatrix());
    }

	/**
	 * Computes and returns a matrix that maps the image to
	 * the view
	 * 
	 * @return matrix
	 */
    protected Matrix getImageViewMatrix() {
        tempMatrix.set(baseMatrix);
        tempMatrix.postConcat(supplementMatrix);
        return tempMatrix;
    }

	/**
	 * @return the current scale of the image view
	 */
    public float getScale() {
        return getScale(supplementMatrix);
    }

	/**
	 * @return the scale of the matrix
	 */
    public float getScale(Matrix matrix) {
        // MSCALE_X equals the zoom factor only for matrices without rotation or skew, which holds
        // for supplementMatrix.
        float[] h = new float[9];
        matrix.getValues(h);
        return h[Matrix.MSCALE_X];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing the runnable on detach keeps it from being run against a view that is no longer
        // shown.
        post(layoutTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(layoutTask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fit is recomputed on every draw so that size or rotation changes apply before super
        // draws the bitmap with the image matrix.
        if (sourceBitmap != null) {
            computeFitMatrix(baseMatrix);
            setImageMatrix(getImageViewMatrix());
        }

        super.onDraw(canvas);

        if (geoRefEnabled) {
            drawOverlays(canvas);
        }

        LocationData loc = Application.getInstance().getLastLocation();
        // A fix older than 10 seconds counts as stale. The no-GPS icon is then drawn 0.75 inch
        // tall, half an inch below the top and centered horizontally, keeping its aspect ratio: at
        // 400 dpi a 2:1 icon becomes 600x300 px with its top at 200 px.
        long age = System.currentTimeMillis() - loc.systemTime;
        boolean freshGpsFix = age < 10000;

        if (!freshGpsFix && Application.getInstance().gpsProviderExists()) {
            float aspect = (float) gpsIcon.getWidth() / gpsIcon.getHeight();

            float iconWidth = aspect * 0.75f * displayXdpi;
            float iconHeight = displayYdpi * 0.75f;
            float yOffsetInches = 0.5f;

            Rect dr = new Rect(getWidth() / 2 - (int) iconWidth / 2,
                    (int) (displayYdpi * yOffsetInches),
                    getWidth() / 2 + (int) iconWidth / 2,
                    (int) (displayYdpi * yOffsetInches) + (int) iconHeight);
            canvas.drawBitmap(gpsIcon, null, dr, null);
        }

        if (geoRefEnabled) {
            // Invalidating from inside onDraw keeps redrawing, which drives the pulse animation
            // and aircraft updates.
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        viewWidth = right - left;
        viewHeight = bottom - top;

        // After layout the fit is rebuilt for the new size and the user matrix is re-centered.
        if (sourceBitmap != null) {
            computeFitMatrix(baseMatrix);

            setImageMatrix(getImageViewMatrix());
            center(true, true);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Used when this object wraps another ImageView and receives that view's touches.
        return onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the gesture detector; the pinch logic below runs only while exactly
        // two pointers are down.
        gestureDetector.onTouchEvent(event);

        if (event.getPointerCount() == 2) {
            int action = (event.getAction() & MotionEvent.ACTION_MASK);
            int count = event.getPointerCount();

            switch (action) {
            case MotionEvent.ACTION_UP:
                lastPinchDistance = -1;
                lastGestureTime = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX(0);
                touchY = event.getY(0);

                if (count > 1) {
                    secondTouchX = event.getX(1);
                    secondTouchY = event.getY(1);

                    // Euclidean distance between the two pointers.
                    pinchDistance = (float) Math.sqrt(Math.pow(secondTouchX - touchX, 2) + Math.pow(secondTouchY - touchY, 2));

                    pinchDelta = 0;
                    if (lastPinchDistance > -1) {
                        pinchDelta = pinchDistance - lastPinchDistance;
                    }

                    computeMidpoint(midPoint, event);

                    float scale = getScale();
                    long ms = SystemClock.uptimeMillis();

                    // Zoom only when the pinch distance changed by more than 10 pixels
                    boolean zooming = true;

                    // Example: fingers 300 px apart, then 315 px, give a delta of 15, so the image
                    // zooms in one step. Because lastPinchDistance is updated after every move,
                    // the 10 px threshold applies per event and is not summed over events.
                    if (Math.abs(pinchDelta) > 10) {
                        lastGestureTime = 0;
                    } else {
                        zooming = false;
                    }

                    if (zooming) {
                        boolean zoomIn;
                        boolean zoomOut;

                        if (pinchDelta > 0) {
                            zoomIn = true;
                            zoomOut = false;
                        } else if (pinchDistance == lastPinchDistance) {
                            zoomIn = false;
                            zoomOut = false;
                        } else {
                            zoomIn = false;
                            zoomOut = true;
                        }

                        if (zoomIn) {
                            zoomIn(scale);
                            invalidate();
                        } else if (zoomOut) {
                            zoomOut(scale);
                            invalidate();
                        }

                        lastGestureTime = ms;

                        lastTouchX = touchX;
                        lastTouchY = touchY;
                        lastPinchDistance = pinchDistance;

                        // A zoom consumes the event early, after saving the new baseline distance.
                        return true;
                    }
                }

                lastTouchX = touchX;
                lastTouchY = touchY;
                lastPinchDistance = pinchDistance;

                break;
            }
        }

        return true;
    }

	/**
	 * Zooms to specified scale centered at (px, py)
	 * 
	 * @param scale
	 * @param px
	 * @param py
	 */
    protected void pinchZoomTo(float scale, float px, float py) {
        // Replaces supplementMatrix outright, so any previous pan is discarded.
        supplementMatrix.setScale(scale, scale, px, py);
        setImageMatrix(getImageViewMatrix());
    }

	/**
	 * Translates by supplied deltas
	 * 
	 * @param dx
	 * @param dy
	 */
    synchronized public void postTranslate(float dx, float dy) {
        supplementMatrix.postTranslate(dx, dy);
    }

    public void setBreadCrumbs(boolean breadCrumbs) {
        breadCrumbsEnabled = breadCrumbs;
    }

    /**
     * Only rotations that are multiples of 90 set rotationAngle: 90 gives -90, while 45 leaves the
     * previous value in place. geoRefEnabled and the bitmap must already be set for the frame to
     * be painted.
     */
    public void setDtppMetadata(DTPPData.DtppRecord record) {
        dtppRecord = record;

        if (record.rotation % 90f == 0) {
            rotationAngle = -record.rotation;
        }

        if (geoRefEnabled && record.isGeoReferenced()) {
            // The drawable inverts the whole bitmap in night mode, so the outline is pre-inverted:
            // blue (0,0,255) is painted as (255,255,0) and appears blue again on screen.
            if (nightMode) {
                outlinePaint.setColorFilter(new ColorMatrixColorFilter(NIGHT_MATRIX));
            }

            drawFrameOnBitmap(sourceBitmap);

            if (nightMode) {
                outlinePaint.setColorFilter(null);
            }
        }
    }

    public void setGeoRefEnabled(boolean enable) {
        geoRefEnabled = enable;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        // sourceBitmap is assigned before center is called, because center returns early without a
        // bitmap.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setDither(true);
        }

        sourceBitmap = bitmap;

        center(true, true);

        // A new bitmap gets a new drawable, so the night filter and black background are applied
        // again here.
        if (nightMode) {
            drawable.setColorFilter(new ColorMatrixColorFilter(NIGHT_MATRIX));
            setBackgroundColor(0xFF000000);
        }
    }

    public void setNightMode(boolean enable) {
        nightMode = enable;

        // Requires a drawable to be set already; the filter is applied to the current drawable
        // only.
        if (enable) {
            getDrawable().setColorFilter(new ColorMatrixColorFilter(NIGHT_MATRIX));
            setBackgroundColor(0xFF000000);
        } else {
            getDrawable().clearColorFilter();
            setBackgroundColor(0xFFFFFFFF);
        }
    }

    /**
	 * Zooms in on the image by a small linear scale amount for the pinch
	 * 
	 * @param scale Current matrix scale
	 */
    protected void zoomIn(float scale) {
        // Each step scales by 3% about the pinch midpoint, and steps stop once the user scale is
        // above 5. From 1.0 it takes 55 steps, since 1.03^55 is about 5.08.
        if (scale > 5) {
            return;
        }

        supplementMatrix.postScale(1.03f, 1.03f, midPoint.x, midPoint.y);
        setImageMatrix(getImageViewMatrix());
    }

	/**
	 * Zooms to maximum (5x) scale
	 */
    public void zoomMax() {
        zoomTo(5);
    }

	/**
	 * Zooms to minimum (1x) scale
	 */
    public void zoomMin() {
        zoomTo(1);
    }

	/**
	 * Zooms out the image by a small linear scale amount for the pinch
	 * 
	 * @param scale Current matrix scale
	 */
    protected void zoomOut(float scale) {
        if (scale < 1) {
            return;
        }

        float zoomFactor = 0.9259259f; // (1 / 1.08f)

        float viewCenterX = (getWidth() / 2f);
        float viewCenterY = (getHeight() / 2f);

        // The trial scale is computed on a copy. If it would fall below 1, the matrix snaps to
        // exactly 1 about the view center, dropping any pan; otherwise it scales about the pinch
        // midpoint. Example: 1.05 * 0.926 is about 0.972, so the matrix snaps to 1.
        Matrix iv = new Matrix(supplementMatrix);
        iv.postScale(zoomFactor, zoomFactor, viewCenterX, viewCenterY);

        if (getScale(iv) < 1) {
            supplementMatrix.setScale(1f, 1f, viewCenterX, viewCenterY);
        } else {
            supplementMatrix.postScale(zoomFactor, zoomFactor, midPoint.x, midPoint.y);
        }

        setImageMatrix(getImageViewMatrix());
        center(true, true);
    }

	/**
	 * Zooms to specified scale centered at the center of the view
	 * 
	 * @param scale
	 */
    protected void zoomTo(float scale) {
        // Replaces supplementMatrix with a pure scale about the view center, then center closes
        // any edge gaps.
        supplementMatrix.setScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(getImageViewMatrix());
        center(true, true);
    }
}
