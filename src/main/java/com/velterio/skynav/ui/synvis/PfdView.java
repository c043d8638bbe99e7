/*
 * Draws a primary-flight-display overlay. It has a speed tape on the left, an altitude tape on the
 * right and a heading tape across the top. When attitude data exists it adds bank ticks, an
 * aircraft symbol and a slip ball, and it always adds text readouts for bearing, distance and GPS
 * state. update() reads the last location, the active route and AHRSManager, and stores the values
 * through the setters. onDraw renders only those stored fields. onLayout fixes the tape geometry
 * and rebuilds the gradients that depend on it. Every draw helper shares the same Paint objects
 * and puts back the settings it changes.
 */
package com.velterio.skynav.ui.synvis;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.LocationData.SpeedUnits;
import com.velterio.skynav.entities.Waypoint;

import java.util.Locale;

public class PfdView extends View {
    private boolean displayIas = false;
    private boolean displayPressureAlt = false;
    private float altitude;
    private float speed;
    /**
     * Distance to the next waypoint in meters; a negative value makes the readout show N/A.
     */
    private float distanceToNext;
    private float roll;
    /**
     * Heading in degrees; setHeading keeps it in the range 0 up to but not including 360.
     */
    private float heading;
    /**
     * Height above ground in meters, clamped to zero or more by setAltitudeAGL.
     */
    private float altitudeAgl;
    /**
     * topY and bottomY bound the vertical tapes: 20% and 70% of the view height, set in onLayout;
     * both stay 0 until the first layout.
     */
    private float topY;
    private float bottomY;
    /**
     * Right edge of the speed tape, equal to the width of "99,999" in textPaint, so the widest
     * altitude label also fits.
     */
    private float leftTapeWidth;
    /**
     * Left edge of the altitude tape; the view width minus the same text width as leftTapeWidth.
     */
    private float rightTapeX;
    /**
     * Magnetic bearing to the next waypoint in whole degrees; any negative value makes the readout
     * show N/A.
     */
    private int bearing;
    /**
     * Units read from the "units" preference; update() copies them into speedUnits on each call.
     */
    private SpeedUnits preferredSpeedUnits;
    private SpeedUnits speedUnits = SpeedUnits.KNOTS;
    private boolean useMagneticHeading = false;
    /**
     * Multiplier from the stored altitude to displayed units; the default equals feetPerMeter, so
     * meters are shown as feet.
     */
    private float altitudeFactor = 3.28084f;
    private float fps = -1;
    private boolean showFps = false;
    private boolean gpsValid = false;
    public final float feetPerMeter = 3.28084f;

    private Paint textPaint;
    private Paint textOutlinePaint;
    private Paint whitePaint;
    private Paint blackPaint;
    private Paint backgroundPaint;

    private LinearGradient fadeVertical;
    private LinearGradient fadeVerticalText;
    private LinearGradient fadeHorizontal;
    private LinearGradient fadeHorizontalText;

    // The time at which the bearing was last updated
    long lastBearingUpdate = 0;

    /**
     * Display density from the resources, used to scale sizes given in dp.
     */
    public float density = 1.0f;

    public PfdView(Context context) {
        super(context);
        initPaints();
    }

    public PfdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PfdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }
    
    /**
     * Takes the true bearing from src to dst and hands it, with src's position and altitude, to
     * LocationData.getMagneticTrack to get a magnetic track in degrees.
     */
    private float computeMagneticTrack(Location src, Location dst) {
    	float brg = src.bearingTo(dst);
    	float track = LocationData.getMagneticTrack(src.getLatitude(), src.getLongitude(), src.getAltitude(), brg);
    	
    	return track;
    }

    /**
     * Builds every paint and gradient. It runs from the constructors and again from onLayout,
     * because the gradients capture topY, bottomY and getWidth() at creation. Those values are
     * still 0 before layout.
     */
    private void initPaints() {
    	// Determine the preferred (base) units from our preferences
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
    	String preferredUnits = preferences.getString("units", "kts");
    	// Any stored value other than "kts" selects miles per hour.
    	preferredSpeedUnits = (preferredUnits.equals("kts") ?
    			LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR);
    	
		density = getContext().getResources().getDisplayMetrics().density;

        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStrokeWidth(4);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setAntiAlias(true);

        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setStrokeWidth(1);
        blackPaint.setTextSize(10 * density);
        blackPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(25 * density);
        textPaint.setAntiAlias(true);

        textOutlinePaint = new Paint();
        textOutlinePaint.setColor(Color.BLACK);
        textOutlinePaint.setStyle(Paint.Style.STROKE);
        textOutlinePaint.setStrokeWidth(4);
        textOutlinePaint.setTextSize(25 * density);
        textOutlinePaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xAAC8CBCF);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);
        // On the Honeycomb path the translucent background becomes fully opaque.
        if (Utility.isHoneycomb()) {
            backgroundPaint.setAlpha(0xFF);
        }

        // Each fade gradient is transparent at 10% of its span and opaque from 25% to 75%. It
        // fades out again by 90%, and CLAMP holds the edge colors beyond the span, so tape marks
        // fade out toward the ends.
        fadeVertical = new LinearGradient(0, topY, 0, bottomY,
                new int[]{0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF},
                new float[]{0.1f, 0.25f, 0.75f, 0.9f}, Shader.TileMode.CLAMP);
        // The text-outline variants use black, with extra 0x44 stops at 20% and 80% so outlines
        // fade in more slowly than the fill.
        fadeVerticalText = new LinearGradient(0, topY, 0, bottomY,
                new int[]{0x00FFFFFF, 0x44000000, 0xFF000000, 0xFF000000, 0x44000000, 0x00FFFFFF},
                new float[]{0.1f, 0.2f, 0.25f, 0.75f, 0.8f, 0.9f}, Shader.TileMode.CLAMP);
        fadeHorizontal = new LinearGradient(0, 0, getWidth(), 0,
                new int[]{0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF},
                new float[]{0.1f, 0.25f, 0.75f, 0.9f}, Shader.TileMode.CLAMP);
        fadeHorizontalText = new LinearGradient(0, 0, getWidth(), 0,
                new int[]{0x00FFFFFF, 0x44000000, 0xFF000000, 0xFF000000, 0x44000000, 0x00FFFFFF},
                new float[]{0.1f, 0.2f, 0.25f, 0.75f, 0.8f, 0.9f}, Shader.TileMode.CLAMP);
    }
    
    /**
     * Draws the bearing as three zero-padded digits, for example 7 becomes "BRG: 007°M". The text
     * sits 15 dp above bottomY, just right of the speed tape. It then puts blackPaint back to a
     * black stroke at its earlier text size, because later drawings depend on that state.
     */
    private void drawBearingReadout(Canvas canvas, float w, float h) {
    	float textSize = blackPaint.getTextSize();
    	
    	blackPaint.setTextSize(15 * density);
    	blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
        
        String bearingText = String.format(Locale.US, "BRG: %03d°M", bearing);
        if (bearing < 0)
        	bearingText = "BRG: N/A";
        canvas.drawText(bearingText, leftTapeWidth + 5*density, bottomY - 15 * density, blackPaint);
        	
    	blackPaint.setStyle(Paint.Style.STROKE);
    	blackPaint.setTextSize(textSize);
        blackPaint.setColor(Color.BLACK);
    }

    /**
     * Scrolls labels and ticks for a window of ±300 altitude units around the current value,
     * scaled so that 600 units fill the height between topY and bottomY.
     */
    private void drawAltitudeTape(Canvas canvas, int width, int height) {
        int i;
        float v;
        int min;
        float hi;
        final float textHeight;
        Rect textRect = new Rect();
        final float dispCharMarginSize = 5;
        final int dispLabelMultiple = 100;

        // Compute basic vertical info
        final float centerY = height / 2.0f;

        // Height of the digit glyphs, which sets the size of the center readout box.
        textOutlinePaint.getTextBounds("1234567890", 0, 10, textRect);
        textHeight = textRect.height();
        final float clipTop = centerY - textHeight / 2.0f - dispCharMarginSize;
        final float clipRight = width;
        final float clipBottom = centerY + textHeight / 2.0f + dispCharMarginSize;
        final float clipLeft = this.rightTapeX + 10;
        canvas.save();
        // DIFFERENCE excludes the center readout band right of the tape, so scrolling labels never
        // paint under the current-value box drawn after restore.
        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom, Region.Op.DIFFERENCE);

        float ualt = altitude * altitudeFactor;

        // Scale the default if necessary
        float dispScale = bottomY - topY;
        float scaleValue = dispScale / 600;
        // altAdj is the fraction left to the next whole unit. Shifting the tape by it puts the
        // exact altitude, not its ceiling, at centerY.
        float altAdj = (float) Math.ceil(ualt) - ualt;

        if (!Utility.isHoneycomb()) {
            textPaint.setShader(fadeVertical);
            textOutlinePaint.setShader(fadeVerticalText);
            blackPaint.setShader(fadeVertical);
        }

        // Worked example with height 1000, so topY=200, bottomY=700 and scaleValue≈0.833 px per
        // unit. If ualt=1234.4, then ceil is 1235, altAdj=0.6, min=935 and hi=500-0.5+250=749.5.
        // Row i=1235 lands 0.5 px above center, which is where 1234.4 belongs.
        min = (int) (Math.ceil(ualt) - 300);
        hi = centerY - altAdj * scaleValue + 300 * scaleValue;
        // Steps one unit and scaleValue pixels upward per pass until above topY; rows still below
        // bottomY are skipped.
        for (i = min, v = hi; v >= topY; i++, v -= scaleValue) {
            if (v >= bottomY) {
                continue;
            }
            // Labels fall on multiples of 100, formatted with grouping separators, for example
            // 1,200.
            if (i % dispLabelMultiple == 0) {
                int altVal;
                altVal = i;
                String altText = String.format(Locale.US, "%,d", altVal);
                canvas.drawText(altText, clipLeft, v + textHeight / 2.0f, textOutlinePaint);
                canvas.drawText(altText, clipLeft, v + textHeight / 2.0f, textPaint);
            }
            // Ticks every 25 units. Multiples of 50 (also divisible by 10) get a 10 px tick, the
            // others 5 px.
            if (i % 25 == 0) {
                float lineWidth = i % 10 == 0 ? 10.0f : 5.0f;
                canvas.drawLine(rightTapeX, v, rightTapeX + lineWidth, v, blackPaint);
            }
        }

        // Shaders are cleared before restore so the solid readout box and text are not faded.
        textPaint.setShader(null);
        textOutlinePaint.setShader(null);
        blackPaint.setShader(null);

        canvas.restore();
        canvas.save();
        // A new save pairs with the final restore at the end of the method.
        canvas.clipRect(0, 0, width, height);
        float uwidth = textPaint.measureText("99,999");
        canvas.drawRect(clipLeft, clipTop, clipLeft + uwidth, clipBottom, backgroundPaint);

        // A NaN altitude shows dashes; otherwise the value is truncated to a whole number in
        // display units.
        String text = Float.isNaN(altitude) ? "-----" : String.format(Locale.US, "%,d", (int)(altitude*altitudeFactor));
        canvas.drawText(text, clipLeft, centerY + textHeight / 2.0f, textOutlinePaint);
        canvas.drawText(text, clipLeft, centerY + textHeight / 2.0f, textPaint);

        // AGL altitude
        float aglStrLen = textPaint.measureText("99,999 AGL ");
        // The AGL value is right-aligned to the view edge using the width of "99,999 AGL " and
        // placed above topY.
        String aglStr = String.format(Locale.US, "%,d AGL", (int)(altitudeAgl*altitudeFactor));
        canvas.drawText(aglStr, clipRight - aglStrLen, topY - textHeight/2.0f, textOutlinePaint);
        canvas.drawText(aglStr, clipRight - aglStrLen, topY - textHeight/2.0f, textPaint);

        float saveTextSize = blackPaint.getTextSize();
        blackPaint.setTextSize(15 * density);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.WHITE);
        
        // Under the tape it shows either the altimeter setting, multiplied by 0.029533373 when
        // inches are selected, or the label "GPS ALT".
        if (displayPressureAlt) {
	        final boolean useInchesForPressure = Application.getInstance().altimeterUseInches;
	        float altSettingLocal = Application.getInstance().altimeterSetting;
	        if (useInchesForPressure)
	        	altSettingLocal *= 0.029533373f;
	        String altTxt = String.format("%.2f", altSettingLocal);
	        canvas.drawText(altTxt, clipLeft, bottomY + textHeight + 10, blackPaint);
        }
        else {
        	// GPS altitude
        	canvas.drawText("GPS ALT", clipLeft, bottomY + textHeight + 10, blackPaint);
        }
        
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setTextSize(saveTextSize);
        blackPaint.setColor(Color.BLACK);

        canvas.restore();
    }
    
    /**
     * Converts meters to nautical miles (/1852) or statute miles (/1609.34) by the current speed
     * units and prints one decimal. For example 9260 m in knots shows "DST: 5.0". Other unit
     * values print meters unchanged.
     */
    private void drawDistanceReadout(Canvas canvas, float w, float h) {
    	float textSize = blackPaint.getTextSize();
    	
    	float dist = distanceToNext;
    	if (speedUnits == SpeedUnits.KNOTS)
    		dist /= 1852.0f;
    	else if (speedUnits == SpeedUnits.MILES_PER_HOUR)
    		dist /= 1609.34f;
    	
    	blackPaint.setTextSize(15 * density);
    	blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
        
        String distText = String.format(Locale.US, "DST: %.1f", dist);
        // The N/A check uses the raw meter value, so any negative distance hides the number
        // whatever the units.
        if (distanceToNext < 0.0f)
        	distText = "DST: N/A";
        
        canvas.drawText(distText, leftTapeWidth + 5*density, bottomY - 30 * density, blackPaint);
        	
    	blackPaint.setStyle(Paint.Style.STROKE);
    	blackPaint.setTextSize(textSize);
        blackPaint.setColor(Color.BLACK);
    }
    
    /**
     * Draws bank-angle ticks on an arc around the view center and a short pointer for the current
     * roll. Each tick is drawn by rotating the canvas about the center, so one vertical line
     * serves every angle.
     */
    private void drawCompassRing(Canvas canvas, int width, int height) {
    	float centerX = ((float)width) / 2.0f;
    	float centerY = ((float)height) / 2.0f;
    	final float startTickLength = 20.0f;
    	final float majorTickLength = 20.0f;
    	final float minorTickLength = 10.0f;
        // startTickPos is 20 px minus half the gap between the tapes. A negative value places the
        // arc above the center. For example, tapes at x=100 and x=900 give 20-400=-380.
        float startTickPos = startTickLength - width*((rightTapeX - leftTapeWidth)/(2.0f*(float)width));
        // If the arc would rise above topY it is clamped so its base sits 20 px below topY. Major
        // ticks then reach exactly topY. With centerY=500 and topY=200 this gives -280.
        if (centerY + startTickPos < topY)
        	startTickPos = startTickLength + (topY - centerY);
        
        for (int i = -60; i <= 60; i++) {
        	// Right now, we'll just draw 60°, 45°, 30°, and 10° marks.
        	if ((i % 60) == 0 || (i % 45) == 0 || ((i >= -30 && i <= 30) && (i % 10) == 0)) {
	        	canvas.save();
	        	canvas.translate(centerX, centerY);
	        	canvas.rotate(i, 0, 0);
        		float tickLength = startTickPos;
	        	// ±60, ±30 and 0 get 20 px major ticks; ±10, ±20 and ±45 get 10 px minor ticks,
	        	// all extending outward from startTickPos.
	        	if ((i % 60) == 0 || (i % 30) == 0) {
	        		tickLength -= majorTickLength;
	        	}
	        	else {
	        		tickLength -= minorTickLength;
	        	}
	        	
	        	canvas.drawLine(0, startTickPos, 0, tickLength, blackPaint);
	        	
	        	canvas.restore();
        	}
        }
        
        // Also draw the direction of bank as an indicator
    	canvas.save();
    	canvas.translate(centerX, centerY);
    	// The pointer rotates by -roll and extends 10 px inward from the arc, so it stays level
    	// while the tick arc marks the bank.
    	canvas.rotate(-roll, 0, 0);
    	canvas.drawLine(0, startTickPos, 0, startTickPos + 10.0f, blackPaint);
    	canvas.restore();
    }

    /**
     * The label is green when setGpsIsValid last received true and red otherwise. It is
     * right-aligned 5 dp inside the altitude tape, near topY.
     */
    private void drawGpsLabel(Canvas canvas, float w, float h) {
    	float textSize = blackPaint.getTextSize();
    	
    	blackPaint.setTextSize(25 * density);
    	blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(gpsValid ? Color.GREEN : Color.RED);
        float labelWidth = blackPaint.measureText("GPS");
        canvas.drawText("GPS", rightTapeX - 5 * density - labelWidth, topY + 20 * density, blackPaint);
        	
    	blackPaint.setStyle(Paint.Style.STROKE);
    	blackPaint.setTextSize(textSize);
        blackPaint.setColor(Color.BLACK);
    }

    /**
     * Scrolls a heading scale across a 160° window over the width minus heightTape. Labels every
     * 30° and ticks every 5° surround a boxed readout at the center.
     */
    private void drawHeadingTape(Canvas canvas, int width, int height) {
        final int visibleArc = 160;
        final int dispLabelMultiple = 30;
        final float digitFontMargin = 5 * density;
        float fontOffset;

        Rect bounds = new Rect();
        int degPerTick = 5;
        float centerX = width / 2.0f;
        float y = 0;
        float heightTape = 10 * density;
        float heightTapeLines = heightTape;
        float heightTapeMax = heightTape;
        float xtra;
        int currHeading;
        float x;
        float s;
        float hd;
        float textWidth;
        float offset;
        float cw;
        String egs = "1234567890NSEW";

        textOutlinePaint.getTextBounds(egs, 0, 10, bounds);
        fontOffset = bounds.height();

        s = (float) width - heightTape;
        // hd is the fraction to the next whole degree. It shifts the scale so the exact heading
        // falls on centerX.
        hd = (float) Math.ceil(heading) - heading;
        offset = ((float) visibleArc / 2.0f) * (s / (float) visibleArc);
        // Example: heading 10.3 gives hd=0.7 and a first heading of 11-80=-69, wrapped to 291.
        // centerX is 79.3 steps from x, so it maps to 291+79.3-360=10.3.
        x = centerX - offset + hd * (s / (float) visibleArc);

        float clipTop = heightTape + heightTapeLines;
        float clipRight = centerX + digitFontMargin * 6;
        float clipBottom = clipTop + fontOffset + digitFontMargin*1.6f;
        float clipLeft = centerX - digitFontMargin * 6;
        canvas.save();
        // Excludes the center readout box, so scrolling labels do not paint beneath the current
        // heading.
        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom, Region.Op.DIFFERENCE);
        if (!Utility.isHoneycomb()) {
            textPaint.setShader(fadeHorizontal);
            textOutlinePaint.setShader(fadeHorizontalText);
            blackPaint.setShader(fadeHorizontal);
        }

        currHeading = (int) (Math.ceil(heading) - (visibleArc / 2));
        if (currHeading < 0) {
            currHeading += 360;
        }
        // Advances one degree per pixel step until past the right edge; the modulo wraps 359 back
        // to 0.
        for (float i = x; i <= width; i += (float) s / (float) visibleArc, currHeading = (currHeading + 1) % 360) {
            if (currHeading % dispLabelMultiple == 0) {
                String uoutput = String.format(Locale.US, "%d", currHeading);
                // Cardinal headings print as letters. 0 becomes N, 90 becomes E, 180 becomes S and
                // 270 becomes W; other multiples of 30 print as numbers.
                if (currHeading == 0 || currHeading == 360) {
                    uoutput = "N";
                }
                else if (currHeading == 90) {
                    uoutput = "E";
                }
                else if (currHeading == 180) {
                    uoutput = "S";
                }
                else if (currHeading == 270) {
                    uoutput = "W";
                }
                textWidth = textPaint.measureText(uoutput);
                canvas.drawText(uoutput, i - textWidth/2.0f, clipTop + fontOffset + 5 * density, textOutlinePaint);
                canvas.drawText(uoutput, i - textWidth/2.0f, clipTop + fontOffset + 5 * density, textPaint);
            }
            if (currHeading % degPerTick == 0) {
                // Multiples of 10 get a full-height tick, other multiples of 5 a half-height one,
                // both hanging down from heightTape.
                xtra = (currHeading % (degPerTick * 2) != 0) ? (heightTapeLines / 2.0f) : heightTapeLines;
                canvas.drawLine(i, heightTape, i, heightTapeMax + xtra, blackPaint);
            }
        }

        canvas.restore();
        canvas.save();
        canvas.clipRect(0, 0, width, height);
        cw = digitFontMargin * 6;
        // Background box for the readout, 6 margins each side of center, matching the excluded
        // clip region.
        canvas.drawRect(centerX - digitFontMargin * 6, heightTape + heightTapeLines, centerX + cw, clipBottom, backgroundPaint);

        textPaint.setShader(null);
        textOutlinePaint.setShader(null);
        blackPaint.setShader(null);

        // Heading is truncated and zero-padded, for example 5.9 shows "005".
        String text = String.format(Locale.US, "%03d", (int) heading);
        x = centerX - textPaint.measureText(text) / 2.0f;
        y = heightTape + heightTapeLines;

        canvas.drawText(text, x, y + fontOffset + digitFontMargin, textOutlinePaint);
        canvas.drawText(text, x, y + fontOffset + digitFontMargin, textPaint);
        // Lubber line from the top edge down to the tape, marking the heading under the box.
        canvas.drawLine(centerX, 0, centerX, heightTape, blackPaint);

        canvas.restore();
    }

    /**
     * Draws a fixed aircraft symbol at the view center: a ring with wings and a fin. Each part is
     * drawn twice, first wide and black, then narrower and white and inset 2 dp at the tips, which
     * gives a black outline. It leaves blackPaint at a black 1 dp stroke.
     */
    private void drawAircraftSymbol(Canvas canvas, int width, int height) {
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;

        final float acSizeSmall = 10 * density;
        final float acSizeLarge = 50 * density;
        final float acSizeTall = 25 * density;

        blackPaint.setPathEffect(null);
        blackPaint.setStrokeWidth(5 * density);
        blackPaint.setColor(Color.BLACK);
        canvas.drawCircle(centerX, centerY, acSizeSmall, blackPaint);
        canvas.drawLine(centerX - acSizeLarge, centerY, centerX - acSizeSmall, centerY, blackPaint);
        canvas.drawLine(centerX + acSizeSmall, centerY, centerX + acSizeLarge, centerY, blackPaint);
        canvas.drawLine(centerX, centerY - acSizeTall, centerX, centerY - acSizeSmall, blackPaint);

        blackPaint.setStrokeWidth(2 * density);
        blackPaint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, centerY, acSizeSmall, blackPaint);
        canvas.drawLine(centerX - acSizeLarge + 2 * density, centerY, centerX - acSizeSmall, centerY, blackPaint);
        canvas.drawLine(centerX + acSizeSmall, centerY, centerX + acSizeLarge - 2 * density, centerY, blackPaint);
        canvas.drawLine(centerX, centerY - acSizeTall + 2 * density, centerX, centerY - acSizeSmall, blackPaint);

        blackPaint.setStrokeWidth(1 * density);
        blackPaint.setColor(Color.BLACK);
    }

    private void drawSlipSkid(Canvas canvas, int width, int height) {
        final float ts_weight = 18;
        // Slip/skid is scaled so ±90 maps to ±1. The ball then moves 6 radii (108 px) per unit,
        // for example 45 moves it 54 px.
        float ts_mark = (AHRSManager.getInstance().getSlipSkid() / (90.0f));	// Max at ± 90 deg
        // When the reported roll is at or beyond ±90° the ball direction is reversed.
        if (AHRSManager.getInstance().getRoll() >= 90.0f || AHRSManager.getInstance().getRoll() <= -90.0f)
        	ts_mark *= -1;
        float centerX = width / 2.0f;
        float posY = height - (ts_weight * 3);
        blackPaint.setShader(null);
        textPaint.setShader(null);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStrokeWidth(3);
        // The ball uses textPaint for a white fill, between two vertical bars placed 24 px either
        // side of center; the ball radius is 18 px.
        canvas.drawCircle(centerX + ts_weight * 6 * ts_mark, posY, ts_weight, textPaint);
        canvas.drawLine(centerX - ts_weight - 6, posY + ts_weight,
                centerX - ts_weight - 6, posY - ts_weight, blackPaint);
        canvas.drawLine(centerX + ts_weight + 6, posY + ts_weight,
                centerX + ts_weight + 6, posY - ts_weight, blackPaint);
        blackPaint.setStrokeWidth(1);
    }

    /**
     * Scrolls a speed scale of ±30 units around the current speed over the span from topY to
     * bottomY. Ticks fall every 5 units, labels every 10, and the current value is boxed at
     * center.
     */
    private void drawSpeedTape(Canvas canvas, int width, int height) {
        int i;
        float v;
        float hi;
        int min;
        float speedAdj;
        final float textHeight;
        final float dispCharMarginSize = 5;
        final int dispLabelMultiple = 10;
        Rect textRect = new Rect();

        // Compute basic vertical info
        final float centerY = height / 2.0f;

        // We'll need to use this to properly clip where the text will be drawn
        textOutlinePaint.getTextBounds("1234567890", 0, 10, textRect);
        textHeight = textRect.height();
        final float clipTop = centerY - textHeight / 2.0f - dispCharMarginSize;
        final float clipLeft = 0;
        final float clipRight = leftTapeWidth - 10;
        final float clipBottom = centerY + textHeight / 2.0f + dispCharMarginSize;
        canvas.save();
        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom, Region.Op.DIFFERENCE);

        // Get current speed in appropriate units
        float uspeed = speed;
        // The stored speed is treated as meters per second and converted here. Other units leave
        // it unchanged.
        if (speedUnits == LocationData.SpeedUnits.KNOTS)
        	uspeed *= 1.943840f;
        else if (speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR)
        	uspeed *= 2.236940f;

        // Scale the default if necessary
        float scaleValue = (bottomY - topY) / (30 * 2);
        speedAdj = (float) Math.ceil(uspeed) - uspeed;

        if (!Utility.isHoneycomb()) {
            textPaint.setShader(fadeVertical);
            textOutlinePaint.setShader(fadeVerticalText);
            blackPaint.setShader(fadeVertical);
        }

        min = (int) (Math.ceil(uspeed) - 30);
        hi = centerY - speedAdj * scaleValue + 30 * scaleValue;
        for (i = min, v = hi; v >= topY; i++, v -= scaleValue) {
            // Rows below the tape or below zero speed are skipped, so the scale never shows
            // negative speeds.
            if (v >= bottomY || i < 0) {
                continue;
            }
            if (i % dispLabelMultiple == 0) {
                String speedText = String.format(Locale.US, "%d", i);
                float fontSize = textPaint.measureText(speedText);
                // Labels are right-aligned 10 px left of the tape edge.
                canvas.drawText(speedText, leftTapeWidth - fontSize - 10, v + textHeight / 2.0f, textOutlinePaint);
                canvas.drawText(speedText, leftTapeWidth - fontSize - 10, v + textHeight / 2.0f, textPaint);
            }
            if (i % 5 == 0) {
                float lineWidth = i % 10 == 0 ? 10.0f : 5.0f;
                canvas.drawLine(leftTapeWidth, v, leftTapeWidth - lineWidth, v, blackPaint);
            }
        }

        textPaint.setShader(null);
        textOutlinePaint.setShader(null);
        blackPaint.setShader(null);

        canvas.restore();
        // No save precedes this clip, so it applies to the canvas for the rest of onDraw.
        canvas.clipRect(0, 0, width, height);
        float uwidth = textPaint.measureText("999.9");
        canvas.drawRect(leftTapeWidth - uwidth - 10, clipTop, leftTapeWidth - 10, clipBottom, backgroundPaint);

        // The current value is rounded to a whole number and right-aligned in the box sized for
        // "999.9"; NaN shows dashes.
        String text = Float.isNaN(uspeed) ? "-----" : String.format(Locale.US, "%.0f", uspeed);
        uwidth = textPaint.measureText(text);
        canvas.drawText(text, leftTapeWidth - uwidth - 10, centerY + textHeight / 2.0f, textOutlinePaint);
        canvas.drawText(text, leftTapeWidth - uwidth - 10, centerY + textHeight / 2.0f, textPaint);
        
        float saveTextSize = blackPaint.getTextSize();
        blackPaint.setTextSize(15 * density);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.WHITE);
        // The source label reads IAS or G/S according to displayIas.
        float strWidth = blackPaint.measureText(displayIas ? "IAS" : "G/S");
        canvas.drawText(displayIas ? "IAS" : "G/S", leftTapeWidth - strWidth - 10, bottomY + textHeight + 20, blackPaint);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setTextSize(saveTextSize);
        blackPaint.setColor(Color.BLACK);
    }
    
    public float getAltitude() {
        return altitude;
    }

    public boolean getDisplayIAS() {
        return displayIas;
    }

    public boolean getDisplayPressureAlt() {
        return displayPressureAlt;
    }

    public float getHeading() {
        return heading;
    }

    public float getSpeed() {
        return speed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw order matters: tape borders first, then attitude items, tapes and readouts. The NO
        // ATTITUDE notice comes last so it sits on top.
        final int width = getWidth();   // grab once for bulk ops
        final int height = getHeight(); // grab once for bulk ops

        if (showFps) {
            canvas.drawText(String.format(Locale.US, "FPS: %d", (int) fps), 10, getHeight() - 100, textPaint);
        }

        blackPaint.setColor(Color.BLACK);
        if (!Utility.isHoneycomb()) {
            blackPaint.setShader(fadeVertical);
        }

        // The two tape borders share the vertical fade when Utility.isHoneycomb() returns false.
        canvas.drawLine(leftTapeWidth, topY, leftTapeWidth, bottomY, blackPaint);
        canvas.drawLine(rightTapeX, topY, rightTapeX, bottomY, blackPaint);
        blackPaint.setShader(null);

        // The aircraft symbol, bank ticks and slip ball need attitude data, so they are drawn only
        // when AHRSManager reports it available.
        if (AHRSManager.getInstance().isAvailable()) {
	        drawAircraftSymbol(canvas, width, height);
	        drawCompassRing(canvas, width, height);
	        drawSlipSkid(canvas, width, height);
        }
        
        drawSpeedTape(canvas, width, height);
        drawAltitudeTape(canvas, width, height);
        drawHeadingTape(canvas, width, height);
        drawBearingReadout(canvas, width, height);
        drawDistanceReadout(canvas, width, height);
        drawGpsLabel(canvas, width, height);
        
        // Without attitude data a black notice is centered at topY, and textPaint's color and size
        // are put back afterwards.
        if (!AHRSManager.getInstance().isAvailable()) {
        	int oldColor = textPaint.getColor();
        	float oldTextSize = textPaint.getTextSize();
        	textPaint.setColor(Color.BLACK);
        	textPaint.setTextSize(15.0f * density);
        	float textWidth = textPaint.measureText("NO ATTITUDE");
        	canvas.drawText("NO ATTITUDE", (width/2.0f) - (textWidth/2.0f), topY, textPaint);
        	textPaint.setColor(oldColor);
        	textPaint.setTextSize(oldTextSize);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Tape widths come from the widest altitude text, so they scale with density through
        // textPaint's size.
        final float w = textPaint.measureText("99,999");
        final int measuredWidth = getWidth();
        final int measuredHeight = getHeight();
        
        leftTapeWidth = w;
        rightTapeX = measuredWidth - w;
        bottomY = 0.7f * measuredHeight;
        topY = 0.2f * measuredHeight;

        // Rebuilt after topY, bottomY and the width are known, since the gradients capture them;
        // this also re-reads the units preference.
        initPaints();
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setAltitudeAGL(float value) {
    	// Negative heights above ground are clamped to 0.
    	this.altitudeAgl = Math.max(0.0f, value);
    }
    
    public void setAltitudeUnits(float factor) {
    	this.altitudeFactor = factor;
    }

    /**
     * Bearing of the active waypoint.
     * @param brg
     */
    public void setBearing(int brg) {
    	// Assumed to be in degrees magnetic
    	this.bearing = brg;
    }
    
    public void setDisplayIAS(boolean ias) {
        this.displayIas = ias;
    }

    public void setDisplayPressureAlt(boolean paramDisplayPressureAlt) {
        this.displayPressureAlt = paramDisplayPressureAlt;
    }
    
    /**
     * Distance to the active waypoint.
     * 
     * @param distMeters
     */
    public void setDistNext(float distMeters) {
    	this.distanceToNext = distMeters;
    }

    public void setFps(float fps) {
        this.fps = fps;
    }

    public void setGpsIsValid(boolean valid) {
        gpsValid = valid;
    }

    public void setHeading(float hd) {
        // Java's % keeps the sign of the dividend, so -30 gives -30, which becomes 330 after the
        // correction; 725 becomes 5.
        this.heading = (hd % 360);
        if (this.heading < 0) {
            this.heading += 360;
        }
    }

    public void setRoll(float value) {
    	// Value in degrees
    	this.roll = value;
    }
    
    public void setShowFps(boolean fps) {
        this.showFps = fps;
    }

    public void setSpeed(float speed) {
    	this.speed = speed;
    }
    
    public void setSpeedUnits(SpeedUnits units) {
    	this.speedUnits = units;
    }
    
    void setUseMagneticHeading(boolean value) {
    	this.useMagneticHeading = value;
    }
    
    /**
     * Update the view with values from the various location providers
     */
    public void update() {
    	AHRSManager ahrsManager = AHRSManager.getInstance();
        LocationData locData = Application.getInstance().getLastLocation();
        
        // Update bearing and distance to next waypoint
        if (System.currentTimeMillis() - lastBearingUpdate > 1000 &&
        	Application.getInstance().getActiveRoute() != null) {
        	Waypoint nextWpt = Application.getInstance().getActiveRoute().getNextWaypoint();
        	if (nextWpt != null) {
        		setBearing((int)computeMagneticTrack(locData.location, nextWpt.getLocation()));
        		setDistNext(locData.location.distanceTo(nextWpt.getLocation()));
        	}
        	
        	lastBearingUpdate = System.currentTimeMillis();
            }
        
        // Grab a bunch of values that will be used below
        float roll = ahrsManager.getRoll();
        float track = locData.magTrack;
        setSpeedUnits(preferredSpeedUnits);
        setAltitudeAGL(locData.altitudeAGL);
        setRoll(roll);
        // The GPS counts as valid while the last fix is less than 5000 ms old.
        setGpsIsValid((System.currentTimeMillis() - locData.systemTime) < 5000);
        
        // Speed; using indicated air speed (IAS) or ground speed, as appropriate
        float speed;
        if (displayIas) {
        	speed = Application.getInstance().getIndicatedAirspeed();
        	// A NaN indicated airspeed is shown as 0.
        	if (Float.isNaN(speed)) speed = 0.0f;
        } else {
        	speed = locData.getSpeed(SpeedUnits.METERS_PER_SECOND);
        }
        setSpeed(speed);
        
        // Same for altitude (MSL)
        float altitude;
        if (displayPressureAlt) {
        	altitude = Application.getInstance().getCorrectedPressureAltitude();
        	// A NaN pressure altitude is shown as 0.
        	if (Float.isNaN(altitude)) altitude = 0.0f;
        } else {
        	altitude = (float)locData.altitude;
        }
        setAltitude(altitude);

        // Heading; same deal
    	if (useMagneticHeading) {
    		// Use the AHRS yaw value (magnetic)
    		setHeading(ahrsManager.getYaw());
    	}
    	else {
    		// Use computed GPS track
    		setHeading(locData.speedMetersPerSecond > 1.5f ? track : 0.0f);
    	}
    }
}
