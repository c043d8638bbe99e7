/*
 * Draws a primary flight display as a custom Android view: an attitude horizon turned by roll and
 * shifted by pitch, a pitch ladder, an aircraft symbol, a roll scale, scrolling speed, altitude
 * and heading tapes, and text readouts for bearing, distance, G load, GPS status and slip/skid.
 * Public setters only store values, and onDraw reads them on the next frame. A Handler posts
 * PfdUpdateTask when the view is attached and removes it when detached. onLayout turns the view
 * size into the four edges, then rebuilds the paints and gradients that depend on them. The draw
 * helpers share linePaint, change its size, style, colour or shader, and set it back afterwards.
 */
package com.velterio.skynav.ui.pfd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.graphics.Shader.TileMode;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.entities.LocationData;

import java.util.Locale;

public class PfdView extends View {
    /**
     * Screen density from the display metrics, read in initPaints; it scales text sizes, stroke
     * widths and symbol offsets.
     */
    public float density = 1.0f;

    public final float feetPerMeter = 3.28084f;

    private boolean gpsValid = false;

    boolean displayIAS = false;
    boolean displayPressureAlt = false;
    /**
     * Altitude in source units; the altitude tape multiplies it by altitudeUnitScale.
     */
    private float altitude;
    private float heading;
    private float pitch;
    private float roll;
    private float speed;
    /**
     * Set from the "units" preference in initPaints: "kts" gives KNOTS and any other value gives
     * MILES_PER_HOUR.
     */
    LocationData.SpeedUnits displaySpeedUnits;
    private float distanceNext;
    private int bearing;
    private float health;
    private float gLoad;
    /**
     * Picks the conversion from meters per second for the speed tape and from meters for the
     * distance readout; any other unit leaves the raw values.
     */
    private LocationData.SpeedUnits speedUnits = LocationData.SpeedUnits.KNOTS;
    /**
     * Multiplier from stored altitude to displayed altitude; with this default, an altitude of
     * 1000 shows as 3,280.
     */
    private float altitudeUnitScale = 3.28084f;
    boolean useMagneticHeading = false;

    private LinearGradient tapeFadeGradient;
    private LinearGradient tapeMaskGradient;
    private LinearGradient headingFadeGradient;
    private LinearGradient headingMaskGradient;

    /**
     * The four edges bound the tape area; onLayout sets them to 10%/90% of height and 20%/80% of
     * width, and they stay zero until the first layout.
     */
    private float topEdge;
    private float bottomEdge;
    private float leftEdge;
    private float rightEdge;

    private Paint textPaint;
    private Paint textOutlinePaint;
    private Paint linePaint;
    private Paint skyPaint;
    private Paint groundPaint;
    private Paint horizonPaint;

    private Paint readoutPaint;

    private DashPathEffect dashEffect;

    private boolean drawHorizon = true;

    /**
     * Runs redrawTask on the thread that built the view; the attach and detach callbacks post and
     * cancel it.
     */
    Handler handler;
    Runnable redrawTask;

    public PfdView(Context context) {
        super(context);
        handler = new Handler();
        redrawTask = new PfdUpdateTask(this);
        initPaints();
    }

    public PfdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        redrawTask = new PfdUpdateTask(this);
        initPaints();
    }

    public PfdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handler = new Handler();
        redrawTask = new PfdUpdateTask(this);
        initPaints();
    }

    private void initPaints() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored value is compared with "kts", so a missing preference falls back to "kts" and
        // selects knots.
        if (prefs.getString("units", "kts").equals("kts")) {
            displaySpeedUnits = LocationData.SpeedUnits.KNOTS;
        } else {
            displaySpeedUnits = LocationData.SpeedUnits.MILES_PER_HOUR;
        }

        density = getContext().getResources().getDisplayMetrics().density;

        skyPaint = new Paint();
        skyPaint.setColor(0xFFB36E29);
        skyPaint.setStyle(Style.FILL);
        skyPaint.setAntiAlias(true);

        groundPaint = new Paint();
        groundPaint.setColor(0xFFCFD4FC);
        groundPaint.setStyle(Style.FILL);
        // Placeholder shader only; onDraw replaces it each frame with a gradient anchored at the
        // current horizon.
        groundPaint.setShader(new LinearGradient(0, 0, 0, 500, 0xFF3D53F5, 0xFFBDD1FC, TileMode.CLAMP));
        groundPaint.setAntiAlias(true);

        horizonPaint = new Paint();
        horizonPaint.setColor(0xFFFFFFFF);
        horizonPaint.setStrokeWidth(2);
        horizonPaint.setStyle(Style.STROKE);
        horizonPaint.setAntiAlias(true);
        // Pattern of 5 px on and 5 px off, used for the minor pitch ladder rungs.
        dashEffect = new DashPathEffect(new float[] { 5, 5 }, 0);

        linePaint = new Paint();
        linePaint.setColor(0xFF000000);
        linePaint.setStyle(Style.STROKE);
        linePaint.setStrokeWidth(1);
        linePaint.setTextSize(10 * density);
        linePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setStyle(Style.FILL);
        textPaint.setTextSize(25 * density);
        textPaint.setAntiAlias(true);

        textOutlinePaint = new Paint();
        textOutlinePaint.setColor(0xFF000000);
        textOutlinePaint.setStyle(Style.STROKE);
        textOutlinePaint.setStrokeWidth(4);
        textOutlinePaint.setTextSize(25 * density);
        textOutlinePaint.setAntiAlias(true);

        readoutPaint = new Paint();
        readoutPaint.setColor(0xAAC8CBCF);
        readoutPaint.setStyle(Style.FILL);
        readoutPaint.setAntiAlias(true);
        // The translucent readout colour is made fully opaque only when Utility.isHoneycomb()
        // returns true.
        if (Utility.isHoneycomb()) {
            readoutPaint.setAlpha(255);
        }

        // Vertical gradients run from topEdge to bottomEdge, transparent at 10% and 90% and opaque
        // from 25% to 75%, so tape content fades out near the ends; the mask version darkens text
        // outlines the same way.
        tapeFadeGradient = new LinearGradient(0, topEdge, 0, bottomEdge, new int[] { 0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF }, new float[] { 0.1f, 0.25f, 0.75f, 0.9f }, TileMode.CLAMP);
        tapeMaskGradient = new LinearGradient(0, topEdge, 0, bottomEdge, new int[] { 0x00FFFFFF, 0x44000000, 0xFF000000, 0xFF000000, 0x44000000, 0x00FFFFFF }, new float[] { 0.1f, 0.2f, 0.25f, 0.75f, 0.8f, 0.9f }, TileMode.CLAMP);

        // Horizontal versions for the heading tape span the view width; getWidth() is zero before
        // layout, which is why onLayout calls initPaints again.
        headingFadeGradient = new LinearGradient(0, 0, getWidth(), 0, new int[] { 0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF }, new float[] { 0.1f, 0.25f, 0.75f, 0.9f }, TileMode.CLAMP);
        headingMaskGradient = new LinearGradient(0, 0, getWidth(), 0, new int[] { 0x00FFFFFF, 0x44000000, 0xFF000000, 0xFF000000, 0x44000000, 0x00FFFFFF }, new float[] { 0.1f, 0.2f, 0.25f, 0.75f, 0.8f, 0.9f }, TileMode.CLAMP);
    }

    public float getAltitude() {
        return altitude;
    }

    public boolean getDisplayIAS() {
        return displayIAS;
    }

    public boolean getDisplayPressureAlt() {
        return displayPressureAlt;
    }

    public boolean getDrawHorizon() {
        return drawHorizon;
    }

    public float getHeading() {
        return heading;
    }

    public float getSpeed() {
        return speed;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a second copy from being queued if the view is attached again while
        // a post is pending.
        handler.removeCallbacks(redrawTask);
        handler.post(redrawTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(redrawTask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        float centerWidth = width / 2.0f;
        float centerHeight = height / 2.0f;

        linePaint.setColor(0xFF000000);

        // With drawHorizon off, neither the sky fill nor the ground rectangle is drawn, but the
        // horizon line and everything else still are.
        if (drawHorizon) {
            canvas.drawColor(0xFFB36E29);
        }

        canvas.save();
        canvas.rotate(-roll, centerWidth, centerHeight);
        // Pitch maps linearly to pixels, with 90 degrees equal to the full view height; pitch 9 on
        // an 800 px view gives 80, which moves the horizon 80 px below center.
        float pitchOffset = ((float) pitch / 90.0f) * height;
        if (drawHorizon) {
            groundPaint.setShader(new LinearGradient(0, centerHeight + pitchOffset, 0, -height / 4.0f, 0xFFE0EAFF, 0xFF3D53F5, TileMode.CLAMP));
            // The ground rectangle reaches two view sizes in every direction so that no corner
            // shows inside the view at any roll angle; its bottom edge is the horizon.
            canvas.drawRect(-width * 2, -height * 2, width * 2, centerHeight + pitchOffset, groundPaint);
        }
        // Drawn even when drawHorizon is false, inside the same rotation as the ground.
        canvas.drawLine(-width * 2, centerHeight + pitchOffset, width * 2, centerHeight + pitchOffset, horizonPaint);
        canvas.restore();

        // The fade shader is applied only when Utility.isHoneycomb() returns false; it is cleared
        // right after both edge lines.
        if (!Utility.isHoneycomb()) {
            linePaint.setShader(tapeFadeGradient);
        }
        canvas.drawLine(leftEdge, topEdge, leftEdge, bottomEdge, linePaint);
        canvas.drawLine(rightEdge, topEdge, rightEdge, bottomEdge, linePaint);
        linePaint.setShader(null);

        // Confines the pitch ladder to the band between the two tapes; nothing is saved here, and
        // the full-view clip before the overlays undoes it.
        canvas.clipRect(leftEdge, topEdge, rightEdge, bottomEdge);

        canvas.save();
        canvas.rotate(-roll, centerWidth, centerHeight);

        for (int i = -90; i <= 90; i +=5 ) {

            // Zero is skipped because the horizon line already marks it.
            if (i == 0) {
                continue;
            }

            // Uses the same scale as pitchOffset, with the sign flipped so that positive rungs sit
            // above the horizon: with pitch 0 and height 800, i = 10 gives offset -88.9, so the
            // rung is 88.9 px above center.
            float offset = (((float)i / -90.0f) * height) + pitchOffset;
            float pos = offset + centerHeight;

            float linewidth;

            // Every 10 degrees is a solid major rung, and the 5-degree steps between them are
            // dashed minor rungs.
            if (i%10 == 0) {
                linePaint.setPathEffect(null);

                float rulerOffset = topEdge;
                linewidth = rulerOffset;
                // The end ticks are 10 px long and point toward the horizon, down for positive
                // angles and up for negative ones.
                canvas.drawLine(centerWidth - rulerOffset, pos, centerWidth - rulerOffset, pos + (i > 0 ? 1 : -1) * 10, linePaint);
                canvas.drawLine(centerWidth + rulerOffset, pos, centerWidth + rulerOffset, pos + (i > 0 ? 1 : -1) * 10, linePaint);

                // Text is drawn with FILL and the style goes back to STROKE so that the rungs
                // after it stay outlined.
                linePaint.setStyle(Style.FILL);
                canvas.drawText("" + i, centerWidth - rulerOffset - 20 * density, pos + 5, linePaint);
                canvas.drawText("" + i, centerWidth + rulerOffset + 10 * density, pos + 5, linePaint);
                linePaint.setStyle(Style.STROKE);
            } else {
                linePaint.setPathEffect(dashEffect);
                // A minor rung is 10% of the view width in total.
                linewidth = width * 0.05f;
            }

            canvas.drawLine(centerWidth - (linewidth), pos, centerWidth + (linewidth), pos, linePaint);
        }

        canvas.restore();

        // Resets the clip to the whole view so that the overlays and tapes can draw outside the
        // ladder band.
        canvas.clipRect(0, 0, width, height, Op.REPLACE);
        // Drawing order sets layering; each helper relies on the previous one to leave linePaint
        // black, unshaded and back at its usual text size.
        drawAircraftSymbol(canvas, width, height);
        drawRollScale(canvas, width, height);
        drawSpeedTape(canvas, width, height);
        drawAltitudeTape(canvas, width, height);
        drawHeadingTape(canvas, width, height);
        drawGLoad(canvas, width, height);
        drawBearingText(canvas, width, height);
        drawDistanceNext(canvas, width, height);
        drawGpsStatus(canvas, width, height);
        drawSlipSkid(canvas, width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = getWidth();
        int height = getHeight();

        // Edges are fractions of the view size, so the tapes, ladder and readouts all scale with
        // the view.
        leftEdge = width * 0.2f;
        rightEdge = width * 0.8f;
        bottomEdge = height * 0.9f;
        topEdge = height * 0.1f;

        // Runs after the edges are set so the tape gradients get their real vertical extent and
        // the heading gradients the real width.
        initPaints();
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setAltitudeUnits(float toFeet) {
        altitudeUnitScale = toFeet;
    }

    public void setBearing(int bearing) {
        this.bearing = bearing;
    }

    public void setDisplayIAS(boolean show) {
        displayIAS = show;
    }

    public void setDisplayPressureAlt(boolean show) {
        displayPressureAlt = show;
    }

    public void setDistNext(float distNext) {
        this.distanceNext = distNext;
    }

    public void setDrawHorizon(boolean draw) {
        drawHorizon = draw;
    }

    public void setG(float g) {
        this.gLoad = g;
    }

    public void setGpsIsValid(boolean valid) {
        gpsValid = valid;
    }

    public void setHeading(float heading) {
        // Java's % keeps the sign of the dividend, so -30 stays -30 and is moved to 330; 725
        // becomes 5.
        float h = heading % 360.0f;
        if (h < 0) {
            h += 360;
        }
        this.heading = h;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    /**
     * Stored in meters per second; drawSpeedTape converts it for display.
     */
    public void setSpeed(float speedMetersPerSecond) {
        this.speed = speedMetersPerSecond;
    }

    public void setSpeedUnits(LocationData.SpeedUnits speedUnits) {
        this.speedUnits = speedUnits;
    }

    void setUseMagneticHeading(boolean use) {
        useMagneticHeading = use;
    }

    private void drawAircraftSymbol(Canvas canvas, int width, int height) {
        float centerWidth = width / 2.0f;
        float centerHeight = height / 2.0f;

        linePaint.setPathEffect(null);

        // A thick black pass is drawn first and a thinner white pass on top, 2 px shorter at the
        // wing and fin tips, so the black shows as an outline.
        linePaint.setStrokeWidth(5 * density);
        linePaint.setColor(0xFF000000);
        canvas.drawCircle(centerWidth, centerHeight, 10 * density, linePaint);
        canvas.drawLine(centerWidth - 50 * density, centerHeight, centerWidth - 10 * density, centerHeight, linePaint);
        canvas.drawLine(centerWidth + 10 * density, centerHeight, centerWidth + 50 * density, centerHeight, linePaint);
        canvas.drawLine(centerWidth, centerHeight - 25 * density, centerWidth, centerHeight - 10 * density, linePaint);

        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(centerWidth, centerHeight, 10 * density, linePaint);
        canvas.drawLine(centerWidth - 48 * density, centerHeight, centerWidth - 10 * density, centerHeight, linePaint);
        canvas.drawLine(centerWidth + 10 * density, centerHeight, centerWidth + 48 * density, centerHeight, linePaint);
        canvas.drawLine(centerWidth, centerHeight - 23 * density, centerWidth, centerHeight - 10 * density, linePaint);

        // Leaves linePaint at a 1-density stroke in black, which the later helpers expect.
        linePaint.setStrokeWidth(1 * density);
        linePaint.setColor(0xFF000000);
    }

    private void drawRollScale(Canvas canvas, int width, int height) {
        float centerWidth = width / 2.0f;
        float centerHeight = height / 2.0f;

        float scale1 = 20.0f;
        // Reduces to 20 minus 30% of the width: for a 1000x600 view that is -280, which would put
        // the arc 20 px from the top edge of the view.
        float scale2 = -1 * ((rightEdge - leftEdge) / (2.0f * width)) * width;
        float result = scale1 + scale2;
        // Keeps the arc inside the tape area: in that example 300 - 280 = 20 is below topEdge 60,
        // so the radius becomes 60 - 300 + 20 = -220.
        if (centerHeight + result < topEdge) {
            result = topEdge - centerHeight + scale1;
        }

        for (int i = -60; i <= 60; i++) {
            // Ticks are placed at 0, ±10, ±20, ±30, ±45 and ±60 degrees; i % 60 == 0 also matches
            // 0.
            if (i % 60 == 0 || i % 45 == 0 || ((i >= -30 && i <= 30) && i%10 == 0)) {
                canvas.save();
                canvas.translate(centerWidth, centerHeight);
                canvas.rotate(i, 0, 0);
                // Ticks at 0, ±30 and ±60 are 20 px long and the rest 10 px; they run outward from
                // the arc, away from the center.
                canvas.drawLine(0, result, 0, i % 60 == 0 || (i % 30) == 0 ? result - 20 : result - 10, linePaint);
                canvas.restore();
            }
        }

        // roll pointer
        canvas.save();
        canvas.translate(centerWidth, centerHeight);
        // The pointer turns opposite to roll, the same way the horizon turns, and points inward
        // from the arc.
        canvas.rotate(-1 * roll, 0, 0);
        canvas.drawLine(0, result, 0, result + 10, linePaint);
        canvas.restore();
    }

    private void drawSpeedTape(Canvas canvas, int width, int height) {
        float centerHeight = height / 2.0f;

        Rect bounds = new Rect();
        // Height of the digit glyphs at 25 density sets the size of the readout box and the
        // baseline offset.
        textOutlinePaint.getTextBounds("1234567890", 0, 10, bounds);
        float fontHeight = bounds.height();

        float fontBurn = fontHeight / 2.0f;
        // Cuts the readout box out of the clip so that tape ticks and numbers do not draw under
        // the current-speed box.
        canvas.clipRect(0.0f, centerHeight - fontBurn - 5, leftEdge - 10, centerHeight + fontBurn + 5, Op.DIFFERENCE);

        float speedValue = speed;
        if (speedUnits == LocationData.SpeedUnits.KNOTS) {
            // Factors from meters per second: 51.44 m/s times 1.94384 gives about 100 knots.
            speedValue *= 1.94384f;
        } else if (speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR) {
            speedValue *= 2.23694f;
        }

        // Sixty speed units fill the span between the edges, so the tape shows about 30 units
        // above and below the current speed.
        float speedPixelsPerUnit = (bottomEdge - topEdge) / 60.0f;

        // Fractional part left up to the next whole unit; it shifts every tick so that the current
        // speed sits exactly at center.
        float offset = (float)Math.ceil(speedValue) - speedValue;

        if (!Utility.isHoneycomb()) {
            textPaint.setShader(tapeFadeGradient);
            textOutlinePaint.setShader(tapeMaskGradient);
            linePaint.setShader(tapeFadeGradient);
        }

        // walk upward from 30 units below the current speed until the top edge
        int value = (int)(Math.ceil(speedValue) - 30);
        // Unit v is drawn at center + (speed - v) times the spacing: at speed 99.4, value starts
        // at 70 and its line is 29.4 units below center, and the loop stops once a line would pass
        // topEdge.
        for (float linePosition = centerHeight - offset * speedPixelsPerUnit + 30 * speedPixelsPerUnit; linePosition >= topEdge; linePosition -= speedPixelsPerUnit) {

            // Negative speeds get no ticks or labels, so the tape ends at zero.
            if (value >= 0) {
                if (value % 10 == 0) {

                    String num = String.format(Locale.US, "%d", value);
                    float numWidth = textPaint.measureText(num);

                    canvas.drawText(num, leftEdge - numWidth - 10, linePosition + fontBurn, textOutlinePaint);
                    canvas.drawText(num, leftEdge - numWidth - 10, linePosition + fontBurn, textPaint);
                }

                if (value % 5 == 0) {
                    // Ticks every 5 units; the 10-unit ticks are 10 px long and the others 5 px.
                    float lineWidth = value % 10 == 0 ? 10 : 5;
                    canvas.drawLine(leftEdge, linePosition, leftEdge - lineWidth, linePosition, linePaint);
                }
            }
            value++;
        }

        textPaint.setShader(null);
        textOutlinePaint.setShader(null);
        linePaint.setShader(null);

        // Restores the full-view clip removed by the DIFFERENCE cut so that the readout box itself
        // can be drawn.
        canvas.clipRect(0, 0, width, height, Op.REPLACE);

        // Box width comes from a fixed sample string, so its size does not change with the digits
        // shown.
        float textWidth = textPaint.measureText("999.9");

        canvas.drawRect(leftEdge - textWidth - 10, centerHeight - fontBurn - 5, leftEdge - 10, centerHeight + fontBurn + 5, readoutPaint);

        // A NaN speed shows dashes; otherwise the value is rounded to a whole number.
        String speedText = Float.isNaN(speedValue) ? "-----" : String.format(Locale.US, "%.0f", speedValue);

        textWidth = textPaint.measureText(speedText);

        canvas.drawText(speedText, leftEdge - textWidth - 10, centerHeight + fontBurn, textOutlinePaint);
        canvas.drawText(speedText, leftEdge - textWidth - 10, centerHeight + fontBurn, textPaint);

        float textSize = linePaint.getTextSize();
        linePaint.setTextSize(15 * density);
        linePaint.setStyle(Style.FILL);
        linePaint.setColor(0xFFFFFFFF);

        // The label reflects only the displayIAS flag.
        float strWidth = linePaint.measureText(displayIAS ? "IAS" : "G/S");
        canvas.drawText(displayIAS ? "IAS" : "G/S", leftEdge - strWidth - 10, bottomEdge + fontHeight + 20, linePaint);

        linePaint.setStyle(Style.STROKE);
        linePaint.setTextSize(textSize);
        linePaint.setColor(0xFF000000);
    }

    private void drawAltitudeTape(Canvas canvas, int width, int height) {
        float centerHeight = height / 2.0f;

        Rect bounds = new Rect();
        textOutlinePaint.getTextBounds("1234567890", 0, 10, bounds);
        float fontHeight = bounds.height();
        // Same cut-out as the speed tape, for the altitude readout box on the right.
        canvas.clipRect(rightEdge + 10, centerHeight - fontHeight / 2  - 5, width, centerHeight + fontHeight / 2 + 5, Op.DIFFERENCE);

        // Displayed units come from altitudeUnitScale, as in the readout below.
        float altScale = altitude * altitudeUnitScale;
        // Six hundred units fill the span between the edges, so about 300 show above and below the
        // current altitude.
        float altWidthPerUnit = (bottomEdge - topEdge) / 600.0f;

        float offset = (float)Math.ceil(altScale) - altScale;

        if (!Utility.isHoneycomb()) {
            textPaint.setShader(tapeFadeGradient);
            textOutlinePaint.setShader(tapeMaskGradient);
            linePaint.setShader(tapeFadeGradient);
        }

        // walk upward from 300 units below the current altitude until the top edge
        int value = (int)(Math.ceil(altScale) - 300);
        for (float linePosition = centerHeight - offset * altWidthPerUnit + 300 * altWidthPerUnit; linePosition >= topEdge; linePosition -= altWidthPerUnit) {

            if (value % 100 == 0) {

                // The "%,d" pattern adds grouping, so 1200 prints as 1,200.
                String num = String.format(Locale.US, "%,d", value);

                canvas.drawText(num, rightEdge + 10, linePosition + fontHeight / 2, textOutlinePaint);
                canvas.drawText(num, rightEdge + 10, linePosition + fontHeight / 2, textPaint);
            }

            // Ticks are drawn on multiples of 25; the 10-or-5 length test then gives 10 px on
            // multiples of 50 and 5 px on the others.
            if (value % 25 == 0) {
                float lineWidth = value % 10 == 0 ? 10 : 5;
                canvas.drawLine(rightEdge, linePosition, rightEdge + lineWidth, linePosition, linePaint);
            }
            value++;
        }

        textPaint.setShader(null);
        textOutlinePaint.setShader(null);
        linePaint.setShader(null);

        canvas.clipRect(0, 0, width, height, Op.REPLACE);

        // Box width comes from a fixed five-digit sample with a separator.
        float textWidth = textPaint.measureText("99,999");
        canvas.drawRect(rightEdge + 10, centerHeight - fontHeight / 2  - 5, rightEdge + textWidth + 10, centerHeight + fontHeight / 2 + 5, readoutPaint);

        // Casting to int drops the fraction, so 3280.8 shows as 3,280; a NaN altitude shows
        // dashes.
        String altitudeText = Float.isNaN(altitude) ? "-----" : String.format(Locale.US, "%,d", (int)(altitude * altitudeUnitScale));

        canvas.drawText(altitudeText, rightEdge + 10, centerHeight + fontHeight / 2, textOutlinePaint);
        canvas.drawText(altitudeText, rightEdge + 10, centerHeight + fontHeight / 2, textPaint);

        float textSize = linePaint.getTextSize();
        linePaint.setTextSize(15 * density);
        linePaint.setStyle(Style.FILL);
        linePaint.setColor(0xFFFFFFFF);
        if (displayPressureAlt) {
            boolean inches = Application.getInstance().altimeterUseInches;
            float altSetting = Application.getInstance().altimeterSetting;

            if (inches) {
                // hPa to inHg
                altSetting *= 0.029533373f;
            }
            // With inches selected, 1013.25 becomes 29.92; otherwise the stored setting prints
            // unconverted.
            String t = String.format("%.2f", altSetting);
            canvas.drawText(t, rightEdge + 10, bottomEdge + fontHeight + 10, linePaint);
        } else {
            canvas.drawText("GPS ALT", rightEdge + 10, bottomEdge + fontHeight + 10, linePaint);
        }
        linePaint.setStyle(Style.STROKE);
        linePaint.setTextSize(textSize);
        linePaint.setColor(0xFF000000);
    }

    private void drawHeadingTape(Canvas canvas, int width, int height) {
        float centerWidth = width / 2.0f;

        float screenTop = 10 * density;

        Rect bounds = new Rect();
        // The end index of 10 means only the ten digits are measured, not the letters.
        textOutlinePaint.getTextBounds("1234567890NSEW", 0, 10, bounds);
        float fontHeight = bounds.height();

        // About 160 degrees span the width, with 80 on each side of center.
        float headingPixelsPerDegree = (width - screenTop) / 160.0f;

        float headingValue = heading;
        float offset = (float)Math.ceil(headingValue) - headingValue;

        canvas.clipRect(centerWidth - 30 * density, screenTop + screenTop, centerWidth + 30 * density, screenTop + screenTop + fontHeight + 8 * density, Op.DIFFERENCE);

        if (!Utility.isHoneycomb()) {
            textPaint.setShader(headingFadeGradient);
            textOutlinePaint.setShader(headingMaskGradient);
            linePaint.setShader(headingFadeGradient);
        }

        // First degree drawn at the left: heading 10.3 gives ceil 11, then -69, wrapped to 291.
        int endValue = (int)(Math.ceil(headingValue) - 80);

        if (endValue < 0) { // adjust it to 360 if it goes to the negatives
            endValue += 360;
        }

        // Starts 80 degrees left of center, shifted by the fraction up to the next whole degree,
        // so the current heading falls on centerWidth; with heading 10.3, degree 291 is drawn 79.3
        // degrees left of center.
        for (float value = offset * headingPixelsPerDegree + centerWidth - 80 * headingPixelsPerDegree; value <= width; value += headingPixelsPerDegree) {

            if (endValue % 30 == 0) {
                String num = String.format(Locale.US, "%d", endValue);

                // Labels every 30 degrees; the cardinal ones are replaced by letters.
                if (endValue == 0 || endValue == 360) {
                    num = "N";
                } else if (endValue == 90) {
                    num = "E";
                } else if (endValue == 180) {
                    num = "S";
                } else if (endValue == 270) {
                    num = "W";
                }

                float numWidth = textPaint.measureText(num);
                canvas.drawText(num, value - numWidth / 2, screenTop + screenTop + fontHeight + 5 * density, textOutlinePaint);
                canvas.drawText(num, value - numWidth / 2, screenTop + screenTop + fontHeight + 5 * density, textPaint);
            }

            if (endValue % 5 == 0) {
                // Ticks every 5 degrees; the 10-degree ticks are screenTop long and the others
                // half that.
                float lineWidth = endValue % 10 == 0 ? screenTop : screenTop / 2;
                canvas.drawLine(value, screenTop, value, screenTop + lineWidth, linePaint);
            }

            // Wraps the label so that 359 is followed by 0.
            endValue = (endValue + 1) % 360;
        }

        textPaint.setShader(null);
        textOutlinePaint.setShader(null);
        linePaint.setShader(null);

        canvas.clipRect(0, 0, width, height, Op.REPLACE);

        // Readout box over the cut-out area, 60 density wide and centered on the view.
        canvas.drawRect(centerWidth - 30 * density, screenTop + screenTop, centerWidth + 30 * density, screenTop + screenTop + fontHeight + 8 * density, readoutPaint);

        // Truncated and zero-padded to three digits, so 5.7 prints as 005.
        String headingText = String.format(Locale.US, "%03d", (int)heading);

        float strWidth = textPaint.measureText(headingText);
        canvas.drawText(headingText, centerWidth - strWidth / 2, screenTop + screenTop + fontHeight + 5 * density, textOutlinePaint);
        canvas.drawText(headingText, centerWidth - strWidth / 2, screenTop + screenTop + fontHeight + 5 * density, textPaint);

        // Short lubber line from the top of the view to the tape marks the current heading.
        canvas.drawLine(centerWidth, 0, centerWidth, screenTop, linePaint);
    }

    private void drawBearingText(Canvas canvas, float width, float height) {
        float oldSize = linePaint.getTextSize();
        linePaint.setTextSize(15 * density);
        linePaint.setStyle(Style.FILL);
        linePaint.setColor(0xFFFFFFFF);
        String bearingString = String.format(Locale.US, "BRG: %03d\u00b0M", bearing);
        // A negative bearing means no bearing and replaces the formatted text.
        if (bearing < 0) {
            bearingString = "BRG: N/A";
        }
        canvas.drawText(bearingString, leftEdge + 5 * density, bottomEdge - 15 * density, linePaint);
        linePaint.setStyle(Style.STROKE);
        linePaint.setTextSize(oldSize);
        linePaint.setColor(0xFF000000);
    }

    private void drawDistanceNext(Canvas canvas, float width, float height) {
        float oldSize = linePaint.getTextSize();
        linePaint.setTextSize(15 * density);
        linePaint.setStyle(Style.FILL);
        linePaint.setColor(0xFFFFFFFF);

        // Converts meters to nautical miles or statute miles to match speedUnits: 3704 m in knots
        // mode shows 2.0.
        float dist = distanceNext;
        if (speedUnits == LocationData.SpeedUnits.KNOTS) {
            dist = distanceNext / 1852;
        } else if (speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR) {
            dist = distanceNext / 1609.34f;
        }

        String distNextStr = String.format(Locale.US, "DST: %.1f", dist);
        // The negative check uses the raw meters, so any negative distance shows N/A whatever the
        // units.
        if (distanceNext < 0) {
            distNextStr = "DST: N/A";
        }
        canvas.drawText(distNextStr, leftEdge + 5 * density, bottomEdge - 30 * density, linePaint);
        linePaint.setStyle(Style.STROKE);
        linePaint.setTextSize(oldSize);
        linePaint.setColor(0xFF000000);
    }

    private void drawGLoad(Canvas canvas, float width, float height) {
        float oldSize = linePaint.getTextSize();
        linePaint.setTextSize(15 * density);
        linePaint.setStyle(Style.FILL);
        linePaint.setColor(0xFFFFFFFF);
        canvas.drawText(String.format(Locale.US, "%.1f G", gLoad), leftEdge + 5 * density, bottomEdge, linePaint);
        linePaint.setStyle(Style.STROKE);
        linePaint.setTextSize(oldSize);
        linePaint.setColor(0xFF000000);
    }

    private void drawGpsStatus(Canvas canvas, float width, float height) {
        float oldSize = linePaint.getTextSize();
        linePaint.setTextSize(25 * density);
        linePaint.setStyle(Style.FILL);
        // The GPS label colour is the only thing that depends on gpsValid.
        linePaint.setColor(gpsValid ? 0xFF00FF00 : 0xFFFF0000);

        String s = "GPS";
        float w = linePaint.measureText(s);

        canvas.drawText(s, rightEdge - 5 * density - w, topEdge + 20 * density, linePaint);

        linePaint.setStyle(Style.STROKE);
        linePaint.setTextSize(oldSize);
        linePaint.setColor(0xFF000000);
    }

    private void drawSlipSkid(Canvas canvas, int width, int height) {
        float centerWidth = width / 2.0f;

        // Scaled so that 90 maps to 1; the ball then moves 108 px per unit, so 45 moves it 54 px
        // right of center.
        float slipskid = AHRSManager.getInstance().getSlipSkid() / 90.0f;

        // When the roll read from AHRSManager is 90 degrees or more either way, the sign is
        // flipped to match the inverted display.
        if (AHRSManager.getInstance().getRoll() >= 90.0f || AHRSManager.getInstance().getRoll() <= -90.0f) {
            slipskid = -1.0f * slipskid;
        }

        linePaint.setShader(null);
        textPaint.setShader(null);
        linePaint.setColor(0xFF000000);

        linePaint.setStrokeWidth(3.0f);

        // The ball is filled with textPaint, whose shader was cleared just before; these sizes are
        // fixed pixels and are not scaled by density.
        canvas.drawCircle(centerWidth + slipskid * 18.0f * 6.0f, height - 54.0f, 18.0f, textPaint);

        canvas.drawLine(centerWidth - 18.0f - 6.0f, height - 36.0f, centerWidth - 18.0f - 6.0f, height - 72.0f, linePaint);
        canvas.drawLine(centerWidth + 18.0f + 6.0f, height - 36.0f, centerWidth + 18.0f + 6.0f, height - 72.0f, linePaint);

        linePaint.setStrokeWidth(1.0f);
    }
}
