/*
 * Draws a compass rose by baking the ring, tick marks and heading labels into a bitmap once, then
 * rotating and drawing that bitmap each frame. The constructor builds the paints and then calls
 * preRender, which is public and rebuilds the bitmap from the stored radius and colors.
 * drawCompassRose applies one alpha to every paint, draws the rotated card, and then can overlay a
 * magenta arrow at the track angle and a fill-colored course bug. thickPaint is shared by the
 * card, the bug and the bitmap draw, so each step resets the settings the next one relies on.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class CompassCard {

    /**
     * Card baked by preRender, (radius*2)+5 pixels on each side; e.g. radius 100 gives 205x205
     * with its center at 102,102.
     */
    private Bitmap bitmap;
    private int radius;
    private Paint thickPaint;
    private Paint thinPaint;
    private Paint textPaint;
    private Paint labelPaint;
    private Paint markerPaint;
    private Paint smallTextPaint;
    private int fillColor;
    private int strokeColor;
    /**
     * Multiplier for every stroke width, text size and tick length, so the card keeps its
     * proportions at any density.
     */
    final float scale;
    /**
     * Opacity read by the apply*Paint helpers and the course bug; preRender forces it to 255 and
     * drawCompassRose overwrites it on each frame.
     */
    private int alpha;

    public CompassCard(float scale, int radius, int fillColor, int strokeColor) {
        this.scale = scale;
        this.radius = radius;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;

        thinPaint = new Paint();
        thinPaint.setColor(strokeColor);
        thinPaint.setStrokeWidth(1.0f * scale);
        thinPaint.setStyle(Paint.Style.STROKE);
        thinPaint.setAntiAlias(true);

        thickPaint = new Paint();
        thickPaint.setColor(strokeColor);
        thickPaint.setStrokeWidth(3.0f * scale);
        thickPaint.setStyle(Paint.Style.STROKE);
        thickPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(fillColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(24 * scale);

        labelPaint = new Paint();
        labelPaint.setColor(fillColor);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeWidth(2.0f * scale);
        labelPaint.setTextSize(25 * scale);

        smallTextPaint = new Paint();
        smallTextPaint.setColor(fillColor);
        smallTextPaint.setStyle(Paint.Style.FILL);
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextSize(9 * scale);

        markerPaint = new Paint();
        markerPaint.setColor(Color.MAGENTA);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(5.0f * scale);
        markerPaint.setAntiAlias(true);

        preRender();
    }

    public void drawCompassRose(Canvas canvas, int alpha, int screenCX, int screenCY, int radiusPixels, float elevation, float courseRotation, float track, float targetHeading, boolean showBug, boolean showTrue, boolean northUp) {

        this.alpha = alpha;
        thickPaint.setAlpha(alpha);
        thinPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        labelPaint.setAlpha(alpha);
        smallTextPaint.setAlpha(alpha);
        markerPaint.setAlpha(alpha);

        canvas.save();
        canvas.translate(screenCX, screenCY);
        // North-up turns the card by targetHeading alone; otherwise it also turns by -elevation,
        // e.g. elevation 90 and targetHeading 0 give -90 degrees.
        float rotation = 0;
        if (northUp) {
            rotation = targetHeading;
        }
        else {
            rotation = -elevation + targetHeading;
        }
        canvas.rotate(rotation);
        // Filtering smooths the rotated bitmap; it is switched off afterwards because thickPaint
        // also draws stroked lines.
        thickPaint.setFilterBitmap(true);
        // The paint's alpha also fades the bitmap, and the bitmap's top-left corner sits
        // radiusPixels up and left of the center.
        canvas.drawBitmap(bitmap, -radiusPixels, -radiusPixels, thickPaint);
        thickPaint.setFilterBitmap(false);
        // Undoes the translate and rotate, so the markers below start from an unrotated canvas.
        canvas.restore();

        if (showTrue)
            drawArrowMarker(canvas, screenCX, screenCY, radiusPixels, track);

        if (showBug)
            drawCourseMarker(canvas, screenCX, screenCY, radiusPixels, courseRotation);


    }

    /**
     * Magenta chevron whose tip touches the ring at the given angle, with arms reaching 10% of the
     * radius sideways and 20% inward.
     */
    private void drawArrowMarker(Canvas canvas, int screenCX, int screenCY, int radiusPixels, float degrees) {
        canvas.save();
        canvas.translate(screenCX, screenCY);
        canvas.rotate(degrees);
        float markerBottom = radiusPixels * 0.1f;
        canvas.drawLine(0, -radiusPixels, -markerBottom, -radiusPixels + markerBottom * 2.0f, markerPaint);
        canvas.drawLine(0, -radiusPixels, markerBottom, -radiusPixels + markerBottom * 2.0f, markerPaint);
        canvas.restore();
    }

    /**
     * Same chevron shape as the arrow but 8% of the radius, drawn with thickPaint temporarily
     * switched to the fill color.
     */
    private void drawCourseMarker(Canvas canvas, int screenCX, int screenCY, int radiusPixels, float course) {
        canvas.save();
        canvas.translate(screenCX, screenCY);
        canvas.rotate(course);
        float markerBottom = radiusPixels * 0.08f;
        thickPaint.setStyle(Paint.Style.STROKE);
        thickPaint.setColor(fillColor);
        thickPaint.setStrokeWidth(3 * scale);
        thickPaint.setAlpha(alpha);
        thickPaint.setAntiAlias(true);

        canvas.drawLine(0, -radiusPixels, -markerBottom, -radiusPixels + markerBottom * 2.0f, thickPaint);
        canvas.drawLine(0, -radiusPixels, markerBottom, -radiusPixels + markerBottom * 2.0f, thickPaint);
        canvas.restore();
        // Puts thickPaint back to the stroke color that the card paths expect.
        thickPaint.setColor(strokeColor);
    }

    /**
     * Narrow fill-color pass drawn over the wider stroke pass, so each line gets an outline.
     */
    private void applyAccentPaint(Paint paint) {
        paint.setColor(fillColor);
        paint.setStrokeWidth(3.0f * scale);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(alpha);
    }

    /**
     * Wide 5*scale pass laid down first, so the 3*scale accent leaves a border on both sides.
     */
    private void applyStrokePaint(Paint paint) {
        paint.setColor(strokeColor);
        paint.setStrokeWidth(5.0f * scale);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(alpha);
    }

    // Renders the card once into a bitmap: ring, ticks every 5 degrees and labels every 30 degrees.
    public void preRender() {
        bitmap = Bitmap.createBitmap((radius * 2) + 5, (radius * 2) + 5, Bitmap.Config.ARGB_8888);
        // Full opacity for baking; the per-frame alpha is applied later, when the bitmap is drawn.
        alpha = 255;
        Canvas canvas = new Canvas(bitmap);
        int cx = bitmap.getWidth() / 2;
        int cy = bitmap.getHeight() / 2;

        applyStrokePaint(thickPaint);
        canvas.drawCircle(cx, cy, radius, thickPaint);
        applyAccentPaint(thickPaint);
        canvas.drawCircle(cx, cy, radius, thickPaint);
        // Runs to 360 inclusive, so the north tick and the N label are drawn a second time at 360,
        // which maps back to bearing 0.
        for (int i = 0; i <= 360; i++) {
            // Multiples of 10 get 10*scale ticks and other multiples of 5 get 5*scale; any other
            // degree draws nothing.
            float scaleFactor = i % 10 == 0 ? 10.0f : 5.0f;
            int len = (int) (scaleFactor * scale);
            if (i % 5 == 0) {
                canvas.save();
                canvas.translate(cx, cy);
                canvas.rotate(i);
                applyStrokePaint(thickPaint);
                canvas.drawLine(0, -radius, 0, -radius + len, thickPaint);
                applyAccentPaint(thickPaint);
                canvas.drawLine(0, -radius, 0, -radius + len, thickPaint);
                if (i % 30 == 0) {
                    // Labels show tens of degrees, e.g. 30 gives 3 and 240 gives 24, and letters
                    // replace 0, 90, 180 and 270.
                    int bearING = i % 360;
                    String label = "" + (bearING / 10);
                    if (bearING == 0) {
                        label = "N";
                    }
                    else if (bearING == 90) {
                        label = "E";
                    }
                    else if (bearING == 180) {
                        label = "S";
                    }
                    else if (bearING == 270) {
                        label = "W";
                    }
                    // Centers the label on the tick and places it 28*scale inside the ring,
                    // stroked in the stroke color and then filled on top.
                    float w = labelPaint.measureText(label);
                    labelPaint.setStyle(Paint.Style.STROKE);
                    labelPaint.setColor(strokeColor);
                    canvas.drawText(label, -w/2.0f, -radius + 28 * scale, labelPaint);
                    labelPaint.setStyle(Paint.Style.FILL);
                    labelPaint.setColor(fillColor);
                    canvas.drawText(label, -w/2.0f, -radius + 28 * scale, labelPaint);
                }
                canvas.restore();
            }
        }
    }
}
