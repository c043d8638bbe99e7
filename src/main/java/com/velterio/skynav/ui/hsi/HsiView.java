/*
 * Draws a navigation display whose compass card turns with the current magnetic track. On it sit a
 * course deviation needle, a bearing pointer to the next route waypoint, a heading bug, a vertical
 * profile line and text readouts. Geometry is set in onSizeChanged, and onDraw returns early until
 * then; each frame pulls position and route state from Application and calls invalidate to keep
 * redrawing. Course and heading bug are static, shared with HsiPrefsSaver, and restored from
 * preferences on construction when both are zero. Touch goes through a GestureDetector, and the
 * two dialog methods let the user type new values.
 */
package com.velterio.skynav.ui.hsi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.LocationData.SpeedUnits;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.CompassCard;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.Locale;

public class HsiView extends View {

	/**
	 * Selected course and heading bug in degrees; static, so they outlive any one view and are
	 * what HsiPrefsSaver writes out.
	 */
	public static float course = 0f;
	public static float headingBug = 0f;

	private int centerX;
	private int centerY;
	private int radius;
	float density = 1;
	/**
	 * True when the screen is under 600 dp wide; drawNavReadout then uses 20 dp text instead of 30
	 * dp.
	 */
	private final boolean narrowScreen;
	private Paint grayPaint;
	private Paint trackPaint;
	private Paint redPaint;
	private Paint whitePaint;
	private Paint textPaint;
	private CompassCard compassCard = null;
	private SpeedUnits speedUnits;
	private GestureDetector gestureDetector;
	Point obsPoint;
	Point bugPoint;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Radius of the OBS and BUG buttons in pixels; onDraw recomputes it as 25 dp on every frame.
	 */
	int circleRadius = 25;
	private Path arrow = null;
	private Rect textBounds = new Rect();

	public HsiView(Context context) {
		super(context);

		density = getContext().getResources().getDisplayMetrics().density;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		narrowScreen = (metrics.widthPixels / metrics.density) < 600;

		grayPaint = new Paint();
		grayPaint.setColor(Color.GRAY);
		grayPaint.setAntiAlias(true);
		grayPaint.setStyle(Style.FILL);

		whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		whitePaint.setAntiAlias(true);
		whitePaint.setStyle(Style.STROKE);
		whitePaint.setStrokeWidth(5);

		trackPaint = new Paint();
		trackPaint.setColor(0xFF4D47F5);
		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Style.STROKE);
		trackPaint.setStrokeWidth(10);

		redPaint = new Paint();
		redPaint.setColor(Color.MAGENTA);
		redPaint.setAntiAlias(true);
		redPaint.setStyle(Style.STROKE);
		redPaint.setStrokeWidth(5);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.FILL);
		int textSizePx = (int) (20 * density);
		textPaint.setTextSize(textSizePx);

		// Triangle with its tip at the origin, its base 20 dp below and 40 dp wide, so a translate
		// places the tip exactly; it marks whether the next waypoint is ahead or behind.
		arrow = new Path();
		arrow.setFillType(Path.FillType.WINDING);
		arrow.moveTo(0, 0); // Top
		arrow.lineTo(20 * density, 20 * density);
		arrow.lineTo(-20 * density, 20 * density);
		arrow.close();

		initGestureDetector();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(Application.getInstance());

		// Any stored units value other than kts selects miles per hour.
		if (prefs.getString("units", "kts").equals("kts")) {
			speedUnits = SpeedUnits.KNOTS;
		} else {
			speedUnits = SpeedUnits.MILES_PER_HOUR;
		}

		// restore prefs for hdg bug and course
		if (HsiView.course == 0 && HsiView.headingBug == 0) {
			// Runs only when both statics are still zero, so values set earlier in this process
			// win over stored ones; getFloat throws if a key holds another type, which leaves the
			// zeros.
			try {
				HsiView.course = prefs.getFloat("hsiCrs", 0f);
				HsiView.headingBug = prefs.getFloat("hsiHdg", 0f);
			} catch (Exception e) {
				// Do nothing
			}
		}

	}

	/**
	 * Initial great-circle bearing from the first point to the second (all
	 * values in radians).
	 */
	private double getInitialBearing(double lat1, double lng1, double lat2,
			double lng2) {
		double dLng = lng2 - lng1;

		double centralAngle = getCentralAngle(lat1, lng1, lat2, lng2);

		// The sign of sin(dLng) picks the acos result or its complement to 2π, so the bearing
		// spans the full 0 to 2π range.
		if (Math.sin(dLng) < 0) {
			return (Math.acos((Math.sin(lat2) - Math.sin(lat1)
					* Math.cos(centralAngle))
					/ (Math.sin(centralAngle) * Math.cos(lat1))));
		} else {
			return (2 * Math.PI - Math.acos((Math.sin(lat2) - Math.sin(lat1)
					* Math.cos(centralAngle))
					/ (Math.sin(centralAngle) * Math.cos(lat1))));
		}
	}

	/**
	 * Plain Euclidean distance between two screen points.
	 */
	float getDistance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(Math.abs(x1 - x2), 2)
				+ Math.pow(Math.abs(y1 - y2), 2));
	}

	private void initGestureDetector() {
		gestureDetector = new GestureDetector(new HsiGestureListener(this));
	}

	private void drawCourseDeviation(Canvas canvas, float magTrack) {

		float strokeWidth = density * 5;
		whitePaint.setStyle(Style.STROKE);
		whitePaint.setStrokeWidth(strokeWidth);

		canvas.save();
		canvas.translate(centerX, centerY);

		// Rotating by course minus track turns the needle to the selected course on the track-up
		// card; e.g. track 90 and course 120 rotate it 30° clockwise.
		canvas.rotate(-magTrack + course);

		canvas.drawLine(-15 * density, -radius + 60 * density, 15 * density,
				-radius + 60 * density, whitePaint);
		canvas.drawLine(0, -radius + 40 * density, 0, -radius / 2, whitePaint);
		canvas.drawLine(0, radius / 2, 0, radius - 40 * density, whitePaint);

		// Dot spacing: radius 300 gives 90 px, so the outer dots sit 180 px either side of center.
		float cdiWidth = radius * 1.5f / 5f;

		float dotSize = density * 5;

		whitePaint.setStrokeWidth(density * 1);

		canvas.drawCircle(-cdiWidth * 2f, 0, dotSize, whitePaint);
		canvas.drawCircle(-cdiWidth, 0, dotSize, whitePaint);

		canvas.drawCircle(cdiWidth * 2f, 0, dotSize, whitePaint);
		canvas.drawCircle(cdiWidth, 0, dotSize, whitePaint);

		// Draw the filled center CDI circle
		whitePaint.setStyle(Style.FILL);
		canvas.drawCircle(0, 0, dotSize, whitePaint);
		whitePaint.setStyle(Style.STROKE);

		whitePaint.setStrokeWidth(strokeWidth);

		// Draw the deviation line

		double xtd = getCrosstrackError();

		// NaN means there is no previous or next waypoint or no position, and the deviation bar is
		// then left out.
		if (!Double.isNaN(xtd)) {
			// Clamp to ±5 and map ±5 onto the outer dots; e.g. 2.5 gives scale 0.5 and x =
			// cdiWidth, the inner dot.
			xtd = Math.min(Math.max(xtd, -5), 5);

			float scaleFactor = (float) (xtd / 5);

			float x = cdiWidth * 2f * scaleFactor;

			canvas.drawLine(x, -radius / 2, x, radius / 2, whitePaint);

		}

		whitePaint.setStyle(Style.FILL);

		// These translations happen in the rotated frame, so the arrow sits on the course line:
		// upper half if ahead, flipped into the lower half if behind. If the waypoint is neither,
		// or there is none, no arrow is drawn.
		if (isWaypointAhead()) {
			canvas.translate(0, (-radius / 2) + density * 10);
			canvas.drawPath(arrow, whitePaint);
		} else if (isWaypointBehind()) {
			canvas.translate(0, (radius / 2) - density * 10);
			canvas.rotate(180f);
			canvas.drawPath(arrow, whitePaint);
		}

		canvas.restore();

	}

	private void drawBearingPointer(Canvas canvas, float magTrack,
			float bearingToWaypoint) {

		// redPaint is shared with drawHeadingBug, so width and color are reset on every call.
		redPaint.setStrokeWidth(density * 5);
		redPaint.setColor(Color.MAGENTA);

		canvas.save();
		canvas.translate(centerX, centerY);

		canvas.rotate(-magTrack + bearingToWaypoint);

		// A line across the card plus two strokes from its top end form an arrowhead pointing
		// along the waypoint bearing.
		canvas.drawLine(0, -radius + 40 * density, 0, radius - 40 * density,
				redPaint);
		canvas.drawLine(1, -radius + 40 * density, -20 * density, -radius + 65
				* density, redPaint);
		canvas.drawLine(-1, -radius + 40 * density, 20 * density, -radius + 65
				* density, redPaint);

		canvas.restore();

	}

	/**
	 * @return Central angle
	 */
	private double getCentralAngle(double lat1, double lng1, double lat2,
			double lng2) {
		// Haversine form of the angular distance between two points, inputs and result in radians.
		return 2
				* Math.asin(Math.sqrt(Math.pow(
						Math.sin((lat1 - lat2) / 2d), 2)
						+ Math.cos(lat1)
						* Math.cos(lat2)
						* Math.pow(Math.sin((lng1 - lng2) / 2d), 2)));
	}

	/**
	 * Draw the bug "wings"
	 */
	private void drawHeadingBug(Canvas canvas, float magTrack) {

		redPaint.setStrokeWidth(density * 4);
		redPaint.setColor(0xFFFF7F00);

		canvas.save();
		canvas.translate(centerX, centerY);

		// Rotate to the bug relative to track, then move to the card's top edge so the two legs
		// and cross bar below are drawn from there.
		canvas.rotate(-magTrack + headingBug);
		canvas.translate(0, -radius);

		canvas.drawLine(-4 * density, -redPaint.getStrokeWidth(),
				-4 * density, 15 * density, redPaint);
		canvas.drawLine(4 * density, -redPaint.getStrokeWidth(), 4 * density,
				15 * density, redPaint);
		canvas.drawLine(-4 * density - redPaint.getStrokeWidth() / 2,
				-redPaint.getStrokeWidth(), 4 * density
						+ redPaint.getStrokeWidth() / 2,
				-redPaint.getStrokeWidth(), redPaint);

		canvas.restore();

	}

	/**
	 * 
	 * @return Whether waypoint is behind aircraft (within 90 degrees laterally
	 *         on either side of opposite course)
	 */
	private boolean isWaypointBehind() {

		float relativeBearing = 0f;

		Waypoint tmp = Application.getInstance().getActiveRoute()
				.getNextWaypoint();

		if (tmp != null) {

			// Bearing to the next waypoint relative to the selected course, folded once into 0 to
			// 360; behind means strictly between 90 and 270, e.g. 200.
			relativeBearing = getMagneticBearing(Application.getInstance()
					.getLastLocation().location, tmp.getLocation())
					- course;

			// Normalize
			if (relativeBearing < 0) {
				relativeBearing = 360 + relativeBearing;
			}

			return (relativeBearing > 90 && relativeBearing < 270);

		}

		// No next waypoint counts as not behind.
		return false;

	}

	private void drawNavReadout(Canvas canvas, float magTrack) {

		float speed = 0f;
		String distUnits = "";
		String speedUnits = "";

		if (this.speedUnits == SpeedUnits.MILES_PER_HOUR) {
			speedUnits = "mph";
			distUnits = "mi";
		} else {
			speedUnits = "kt";
			distUnits = "nm";
		}

		float distance = 0f;
		float bearing = 0f;

		float textSizeDp = 30f;

		if (narrowScreen) {
			textSizeDp = 20f;
		}

		int textSizePx = (int) (textSizeDp * density);
		textPaint.setTextSize(textSizePx);
		textPaint.setColor(Color.WHITE);

		String longestDistance = "DST 300.5 nm ";
		float longestDistanceWidth = textPaint.measureText(longestDistance);

		float leftMargin = 10;

		// The width of a wide sample distance string sets the right column's x, so distance
		// readouts end near the right edge.
		float rightMargin = canvas.getWidth() - longestDistanceWidth;

		// The right column stacks down one font spacing per line: waypoint name and distance when
		// a next waypoint exists, then ground speed.
		float y = 0;

		final Waypoint toWaypoint = Application.getInstance().getActiveRoute()
				.getNextWaypoint();

		final Waypoint fromWaypoint = Application.getInstance()
				.getActiveRoute().getPreviousWaypoint();

		String text = "";

		if (toWaypoint != null) {

			bearing = getMagneticBearing(Application.getInstance()
					.getLastLocation().location, toWaypoint.getLocation());

			distance = Application.getInstance().getLastLocation().location.distanceTo(toWaypoint.getLocation());

			// Meters from Location.distanceTo are converted to the distance unit matching the
			// chosen speed units.
			distance = LocationData.metersToOtherUnit(distance, this.speedUnits);

			String fromTo = "TO";

			// FROM when the waypoint lies behind relative to the selected course, otherwise TO.
			if (isWaypointBehind()) {
				fromTo = "FROM";
			}

			text = String
					.format(Locale.US, "%s %s", fromTo, toWaypoint.getShortName());

			y += textPaint.getFontSpacing();
			canvas.drawText(text, rightMargin, y, textPaint);

			text = String
					.format(Locale.US, "DST %.1f %s", distance, distUnits);

			y += textPaint.getFontSpacing();
			canvas.drawText(text, rightMargin, y, textPaint);

		}

		// ********* Speed

		speed = Application.getInstance().getLastLocation()
				.getSpeed(this.speedUnits);

		text = String.format(Locale.US, "G/S %.1f %s", speed, speedUnits);

		y += textPaint.getFontSpacing();
		canvas.drawText(text, rightMargin, y, textPaint);

		// ***********TRK

		text = String.format(Locale.US, "TRK %03d°M", (int) magTrack);

		// Reset to the first line, so the left column starts at the top however many right-column
		// lines were drawn.
		y = textPaint.getFontSpacing();
		canvas.drawText(text, leftMargin, y, textPaint);

		// *************OBS

		text = String.format(Locale.US, "OBS %03d°M", (int) course);

		y += textPaint.getFontSpacing();
		canvas.drawText(text, leftMargin, y, textPaint);

		// *************BRG

		text = String.format(Locale.US, "BRG %03d°M", (int) bearing);

		// BRG is always formatted but drawn only when there is a next waypoint.
		if (toWaypoint != null) {
			y += textPaint.getFontSpacing();
			canvas.drawText(text, leftMargin, y, textPaint);
		}

		// ***************MANUAL OBS
		if (toWaypoint != null && fromWaypoint != null) {

			float actualCourse = getMagneticBearing(fromWaypoint.getLocation(),
					toWaypoint.getLocation());

			// Flags a manual course when it differs from the previous-to-next leg bearing by 0.02°
			// or more; the label goes one line below the last left-column entry. The green color
			// and smaller size stay on textPaint, and the next readout and onDraw set their own.
			if (Math.abs((double) actualCourse - (double) course) >= 0.02f) {
				// Line position uses the spacing of the readout text size
				float manualObsY = y + textPaint.getFontSpacing();
				textPaint.setColor(0xFF00FF00);
				textPaint.setTextSize(15 * density);
				canvas.drawText("MANUAL OBS", leftMargin, manualObsY, textPaint);
			}

		}

	}

	/**
	 * 
	 * @return Whether waypoint is ahead of aircraft (within 90 degrees
	 *         laterally on either side)
	 */
	private boolean isWaypointAhead() {

		float relativeBearing;

		Waypoint tmp = Application.getInstance().getActiveRoute()
				.getNextWaypoint();

		if (tmp != null) {

			relativeBearing = getMagneticBearing(Application.getInstance()
					.getLastLocation().location, tmp.getLocation())
					- course;

			if (relativeBearing < 0) {
				relativeBearing = 360 + relativeBearing;
			}
		} else {
			// With no next waypoint, 180 makes the result false.
			relativeBearing = 180f;
		}

		// Exactly 90 or 270 counts as neither ahead nor behind.
		return (relativeBearing > 270 || relativeBearing < 90);

	}

	private double getCrosstrackError() {

		final Waypoint toWaypoint = Application
				.getInstance().getActiveRoute().getNextWaypoint();

		final Waypoint fromWaypoint = Application
				.getInstance().getActiveRoute().getPreviousWaypoint();

		float actualCourse = Float.NaN;
		double xtd = Double.NaN;

		// Needs both route waypoints and a last location; otherwise NaN is returned.
		if (fromWaypoint != null && toWaypoint != null
				&& Application.getInstance().getLastLocation() != null) {

			actualCourse = getMagneticBearing(fromWaypoint.getLocation(),
					toWaypoint.getLocation());

			double deg = 0d;

			// Difference between the leg course and the selected course. The from-waypoint is
			// rotated about the to-waypoint by it, so a manual course defines a new line into the
			// to-waypoint.
			deg = (double) actualCourse - (double) course;

			Coordinate rotatedPoi = getRotatedCoordinate(
					fromWaypoint.getCoordinates(), Math.toRadians(deg),
					toWaypoint.getCoordinates());

			// lat = y

			double lat1 = Math.toRadians(rotatedPoi.y);
			// Coordinate x is longitude and y is latitude.
			double lng1 = Math.toRadians(rotatedPoi.x);

			double lat2 = Math.toRadians(Application.getInstance()
					.getLastLocation().latitude);
			double lng2 = Math.toRadians(Application.getInstance()
					.getLastLocation().longitude);

			double latToPoint = Math
					.toRadians(toWaypoint.getCoordinates().y);
			double lngToPoint = Math
					.toRadians(toWaypoint.getCoordinates().x);

			// Angular distance and bearing from the rotated start point to the aircraft, and
			// bearing from it to the to-waypoint.
			double centralAngle = getCentralAngle(lat1, lng1, lat2, lng2);

			// Initial bearing to aircraft from POI (rotated coords)
			double initBearing = getInitialBearing(lat1, lng1, lat2, lng2);

			// Initial bearing to dest from POI (rotated coords)
			double initBearingToPoint = getInitialBearing(lat1, lng1,
					latToPoint, lngToPoint);

			// Cross-track as asin(sin d · sin(bearing difference)), converted from radians to arc
			// minutes, i.e. nautical miles on the great circle; the sign gives the side of the
			// line.
			xtd = Math.asin(Math.sin(centralAngle)
					* Math.sin(initBearing - initBearingToPoint)) * 180 * 60 / Math.PI;

		}

		return xtd;

	}

	public static float getMagneticBearing(Location start, Location end) {

		// bearingTo gives a true bearing in degrees, which is passed with the start position and
		// altitude to LocationData.getMagneticTrack.
		float initialBearing = start.bearingTo(end);

		float magneticBearing = LocationData.getMagneticTrack(start.getLatitude(), start.getLongitude(), start.getAltitude(), initialBearing);

		return magneticBearing;

	}

	/**
	 * Rotate a coordinate about a point of origin (in radians), working in
	 * Mercator projected space.
	 * 
	 * @param p1
	 *            Coordinate to rotate
	 * @param angle
	 *            Angle (in radians)
	 * @param origin
	 *            Origin to rotate about
	 * @return Rotated point
	 */
	public static Coordinate getRotatedCoordinate(Coordinate p1, double angle,
			Coordinate origin) {

		// Rotation is done in Mercator plane coordinates and converted back with xToLon and
		// yToLat, so the angle applies in the projected plane rather than on the sphere.
		p1 = MercatorProjection.transform(p1);

		origin = MercatorProjection.transform(origin);

		com.vividsolutions.jts.geom.Point converted = new GeometryFactory(new PrecisionModel(
				PrecisionModel.FLOATING), 3857).createPoint(new com.vividsolutions.jts.geom.Coordinate(p1.x, p1.y));

		// JTS rotationInstance takes radians and rotates counterclockwise about the given origin.
		AffineTransformation classRotation = AffineTransformation
				.rotationInstance(angle, origin.x, origin.y);

		com.vividsolutions.jts.geom.Point rotatedPoint = (com.vividsolutions.jts.geom.Point) classRotation
				.transform(converted);

		Coordinate rotatedCoordinate = new Coordinate(
				MercatorProjection.xToLon(rotatedPoint.getX()),
				MercatorProjection.yToLat(rotatedPoint.getY()));

		return rotatedCoordinate;
	}

	final void getUserInputCrs() {

		final EditText input = new EditText(getContext());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		input.setSelectAllOnFocus(true);
		// Numeric-only field prefilled with the course as three digits, e.g. 5 shows 005; the
		// three buttons hand the field, preferences or this view to their listeners.
		input.setText(String.format("%03d", (int) course));
		input.requestFocus();

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());

		new AlertDialog.Builder(getContext()).setTitle("Set OBS")
				.setView(input)
				.setPositiveButton("MANUAL OBS", new CrsInputClickListener(this, input, prefs))
				.setNegativeButton("CANCEL", new CloseClickListener(this))
				.setNeutralButton("AUTO OBS", new SetCourseClickListener(this)).show().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}

	final void getUserInputHdg() {

		final EditText input = new EditText(getContext());

		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		input.setSelectAllOnFocus(true);
		// Same pattern for the heading bug, with only set and cancel buttons; the soft keyboard is
		// forced visible.
		input.setText(String.format("%03d", (int) headingBug));
		input.requestFocus();

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());

		new AlertDialog.Builder(getContext()).setTitle("Set Track Bug")
				.setView(input)
				.setPositiveButton("SET BUG", new HdgInputClickListener(this, input, prefs))
				.setNegativeButton("CANCEL", new DismissClickListener(this)).show().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}

	public static void setCourse(float course) {
		HsiView.course = course;
	}

	public static void setHeadingBug(float headingBug) {
		HsiView.headingBug = headingBug;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Save prefs for hdg bug and course
		Thread t = new Thread(new HsiPrefsSaver(this));
		// The preference commit runs on a new thread so the write stays off the UI thread; it
		// reads the statics when it runs.
		t.start();

	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.drawColor(Color.BLACK);

		// compassCard is built in onSizeChanged, which also creates obsPoint and bugPoint used
		// below, so nothing but black is drawn before the first layout.
		if (compassCard == null) {
			return;
		}

		// Reduced modulo 360, e.g. 370 becomes 10; Java's float remainder keeps the sign of a
		// negative track.
		float magTrack = Application.getInstance().getLastLocation().magTrack % 360;

		compassCard.drawCompassRose(canvas, 0xFF, centerX, centerY, radius,
				magTrack, 0, 0, 0, false, false, false);

		// VNAV descent indicator

		if (Application.getInstance().getActiveRoute().getTimeTillVnavProfile() < 60 * 1000
				&& Math.abs(Application.getInstance().getActiveRoute()
						.getVnavAltitudeDifference()) > (500 * .3048f)) {

			// Y position of the VNAV profile line, clamped to the card
			float relativeYPos = Math.min(radius, Math.max(-1 * radius, -1
					* Application.getInstance().getActiveRoute()
							.getVnavProfileError()
					* (radius / 500f)));

			// draw the profile line offset by the profile error
			canvas.drawLine(centerX - radius - 35 * density, centerY
					+ relativeYPos, centerX + radius + 35 * density, centerY
					+ relativeYPos, trackPaint);

			// draw the reference marks at the card center
			canvas.drawLine(centerX - radius - 55 * density, centerY, centerX
					- radius - 35 * density, centerY, trackPaint);
			// This mark and the one above tick the card's center height; the profile line sits
			// relativeYPos from it. An error of 250 with radius 300 puts it 150 px higher, clamped
			// to ±radius. The block runs only when time till profile is under 60000 and the
			// altitude difference exceeds 500 × 0.3048.
			canvas.drawLine(centerX + radius + 55 * density, centerY, centerX
					+ radius + 35 * density, centerY, trackPaint);

		}

		// Top lubber line
		canvas.drawLine(centerX, centerY - radius - 35 * density, centerX,
				centerY - radius - 10 * density, whitePaint);

		// Bottom lubber line
		canvas.drawLine(centerX, centerY + radius + 35 * density, centerX,
				centerY + radius + 10 * density, whitePaint);

		Waypoint toWaypoint = Application.getInstance().getActiveRoute()
				.getNextWaypoint();

		// The bearing pointer needs a next waypoint; the deviation needle and bug are drawn after
		// it, on top.
		if (toWaypoint != null) {
			drawBearingPointer(canvas, magTrack, getMagneticBearing(Application
					.getInstance().getLastLocation().location, toWaypoint
					.getLocation()));
		}

		drawCourseDeviation(canvas, magTrack);
		drawHeadingBug(canvas, magTrack);

		circleRadius = (int) (25 * density);

		// Draw OBS and BUG circles
		canvas.drawCircle(obsPoint.x, obsPoint.y, circleRadius, grayPaint);
		canvas.drawCircle(bugPoint.x, bugPoint.y, circleRadius, grayPaint);

		int textSizePx = (int) (15 * density);
		textPaint.setTextSize(textSizePx);
		textPaint.setColor(Color.BLACK);

		// Text bounds center each label on its circle: x shifts left by half the width, the
		// baseline drops by half the height.
		textPaint.getTextBounds("OBS", 0, 3, textBounds);

		canvas.drawText("OBS", obsPoint.x - textBounds.width() / 2f, obsPoint.y
				+ textBounds.height() / 2f, textPaint);

		textPaint.getTextBounds("BUG", 0, 3, textBounds);

		canvas.drawText("BUG", bugPoint.x - textBounds.width() / 2f, bugPoint.y
				+ textBounds.height() / 2f, textPaint);

		drawNavReadout(canvas, magTrack);

		// Requests another frame at once, so the display redraws continuously while visible.
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		this.viewWidth = w;
		this.viewHeight = h;

		centerX = w / 2;
		centerY = h / 2;

		int min = Math.min(centerX, centerY);

		// Radius leaves a 50 dp margin and is capped at 200 dp; e.g. 800×1200 at density 2 gives
		// min 400 and radius 300.
		radius = (int) (min - 50 * density);

		radius = (int) Math.min(radius, 200 * density);

		compassCard = new CompassCard(density, radius, Color.WHITE, Color.BLACK);

		// Buttons sit 20 px below the card under its left and right edges; center (400,600) with
		// radius 300 puts OBS at (100,920).
		obsPoint = new Point(centerX - radius, centerY + radius + 20);
		bugPoint = new Point(centerX + radius, centerY + radius + 20);

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Let the GestureDetector inspect all events.
		if (!gestureDetector.onTouchEvent(ev)) {
			// Only unconsumed ACTION_UP events reach here; they reassign the current course and
			// bug through the setters.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				setCourse(course);
				setHeadingBug(headingBug);
			}
		}

		// Returning true claims the whole gesture, so the detector keeps getting events after
		// ACTION_DOWN.
		return true;
	}

}
