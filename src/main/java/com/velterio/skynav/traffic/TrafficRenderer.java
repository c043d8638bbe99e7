/*
 * Draws a traffic target as map symbols: a diamond or circle icon by threat level, the relative
 * altitude in hundreds of feet, an optional callsign, a climb or descent arrow and, for alerts, a
 * one-minute velocity line. Everything is drawn around the canvas origin in sizes scaled by
 * display density, so the caller positions the canvas at the target before calling renderTraffic.
 * All drawing shares one static Paint, and renderTraffic is a synchronized static method.
 * extrapolate separately dead-reckons the predicted positions that
 * TrafficManager.getNearestTraffic measures against.
 */
package com.velterio.skynav.traffic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;

import com.velterio.skynav.Application;
import com.velterio.skynav.ui.map.MapView2;

import microsoft.mappoint.TileSystem;

public class TrafficRenderer {
	/**
	 * Pixels per density-independent unit, read once in the static initializer; every size below
	 * is multiplied by it.
	 */
	private static float density = 1.0f;
	
	private static Paint paint;
	
	private static Path arrowFillPath;
	private static Path arrowOutlinePath;

	static {
		// Runs when the class loads, so the Application instance must already exist before
		// TrafficRenderer is first used.
		DisplayMetrics displayMetrics = Application.getInstance().getApplicationContext().getResources().getDisplayMetrics();
		density = displayMetrics.density;

		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		// Open chevrons with the tip at the origin and arms reaching down the screen, so the arrow
		// points up before any rotation. The outline is 1 dp larger on each side.
		arrowFillPath = new Path();
		arrowFillPath.moveTo(-9 * density, 14 * density);
		arrowFillPath.lineTo(0,0);
		arrowFillPath.lineTo(9 * density, 14 * density);

		arrowOutlinePath = new Path();
		arrowOutlinePath.moveTo(-10 * density, 15 * density);
		arrowOutlinePath.lineTo(0,0);
		arrowOutlinePath.lineTo(10 * density, 15 * density);
	}

	/**
	 * Plain traffic is a square rotated 45 degrees, giving a diamond: a 22 dp black fill with an
	 * 18 dp white outline inside.
	 */
	private static void drawOtherTrafficIcon(Canvas canvas, TrafficTarget track) {
		canvas.save();
		canvas.rotate(45f);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		canvas.drawRect(-11f * density, -11f * density, 11f * density, 11f * density, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3f * density);
		paint.setColor(Color.WHITE);
		canvas.drawRect(-9f * density, -9f * density, 9f * density, 9f * density, paint);

		canvas.restore();
	}
	
	/**
	 * Skipped while the map animates. speed is in metres per second (toString converts it to
	 * knots), so speed * 60 is metres per minute. Dividing by the ground resolution in metres per
	 * pixel gives the line length, so 50 m/s at 10 m/px draws 300 px.
	 */
	private static void drawVelocityVector(Canvas canvas, TrafficTarget target, MapView2 mapView) {
		if(mapView.isAnimating())
			return;
		
		// distance covered in one minute
		double mpm = target.speed * 60;
		double mapResolution = TileSystem.GroundResolution(mapView.getLatitude(), mapView.getZoomLevel());
		
		canvas.save();
		// Rotating by map orientation and then by track lays the line along the target's track.
		// The length is negated because screen y grows downward.
		canvas.rotate(mapView.getMapOrientation());
		canvas.rotate(target.track);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(10 * density);
		float length = (float)(-1 * (mpm / mapResolution));
		canvas.drawLine(0, 0, 0, length, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFFFC400);
		paint.setStrokeWidth(6 * density);
		// Because length is negative, adding 2 dp makes the yellow core shorter at the tip, so the
		// wider black line frames it.
		canvas.drawLine(0, 0, 0, length + 2 * density, paint);

		canvas.restore();
	}

	/**
	 * The tag is relativeAltitude in hundreds of feet with a sign and at least two digits: 500
	 * gives +05, -1200 gives -12 and 0 gives +00. Integer division truncates toward zero, so -50
	 * also gives +00.
	 */
	private static void drawLabels(Canvas canvas, TrafficTarget target, boolean alert, boolean showCallsign) {
		String alt = String.format("%+03d", target.relativeAltitude/100);

		paint.setTextSize(25 * density);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		paint.setColor(Color.BLACK);
		// The text is drawn twice, as a black stroke and then a fill, to give an outline. The
		// negative half width centres it on the icon.
		float width = -paint.measureText(alt)/2f;
		canvas.drawText(alt, width, -25 * density, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(alert ? Color.YELLOW : Color.WHITE);
		canvas.drawText(alt, width, -25 * density, paint);

		if(showCallsign && target.callsign != null && !target.callsign.equals("")) {
			paint.setTextSize(17 * density);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			width = -paint.measureText(target.callsign)/2f;
			canvas.drawText(target.callsign, width, 38 * density, paint);
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(alert ? Color.YELLOW : Color.WHITE);
			canvas.drawText(target.callsign, width, 38 * density, paint);
		}

		if(!target.climbing && !target.descending)
			return;

		canvas.save();
		float offset;
		// A descending arrow is the climb arrow turned 180 degrees. Translating by -35 in the
		// rotated frame lands it at x 35 dp, the same side as a climb arrow but 30 dp lower.
		if(target.descending) {
			offset = -35;
			canvas.rotate(180);
		} else {
			offset = 35;
		}
		canvas.translate(offset * density, -15 * density);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5 * density);
		paint.setColor(Color.BLACK);
		canvas.drawLine(0, 0, 0, 30 * density, paint);
		canvas.drawPath(arrowOutlinePath, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		paint.setColor(alert ? Color.YELLOW : Color.WHITE);
		canvas.drawLine(0, 2 * density, 0, 29 * density, paint);
		canvas.drawPath(arrowFillPath, paint);

		canvas.restore();
	}

	/**
	 * The advisory icon is a white diamond with a 2 dp black edge, the same 22 dp square as plain
	 * traffic.
	 */
	private static void drawAdvisoryIcon(Canvas canvas, TrafficTarget track) {
		canvas.save();
		canvas.rotate(45f);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRect(-11f * density, -11f * density, 11f * density, 11f * density, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2f * density);
		paint.setColor(Color.BLACK);
		canvas.drawRect(-11f * density, -11f * density, 11f * density, 11f * density, paint);

		canvas.restore();
	}

	/**
	 * The alert icon is a yellow circle of 14 dp radius with a black edge; it is not rotated.
	 */
	private static void drawAlertIcon(Canvas canvas, TrafficTarget track) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.YELLOW);
		canvas.drawCircle(0f, 0f, 14f * density, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(0f, 0f, 14f * density, paint);
	}
	
	// Dead-reckons the predicted position from speed and track since the last update
	public static void extrapolate(TrafficTarget target) {
		// Locks on the target object, so code that synchronizes on the same target sees both
		// predicted fields change together.
		synchronized (target) {
			float shortWay = (float)(System.currentTimeMillis() - target.lastUpdateTime)/1000f;
			// More than 5 seconds after the last report, no prediction is made and the predicted
			// fields keep their last values, which are NaN if never set.
			if(shortWay > 5)
				return;
			
			double brg = target.track * Math.PI / 180,
					theta = (double) target.speed * shortWay,
					deltaLong = Math.sin(brg) * theta,
					deltaLat = Math.cos(brg) * theta;

			// Flat-earth step: metres divided by 6378137 and multiplied by 180/pi give degrees,
			// and longitude is widened by 1/cos(latitude). For example, 100 m/s due north for 2 s
			// moves 200 m, about 0.0018 degrees of latitude.
			target.predictedLatitude = target.latitude + 57.29577951308232 * deltaLat / 6378137;
			target.predictedLongitude = target.longitude + 57.29577951308232 / Math.cos(target.latitude * Math.PI / 180) * deltaLong / 6378137;
		}
	}

	/**
	 * The velocity line appears only when the caller passes alert for a target that is not
	 * ownship. The icon and label colour follow track.isAlert(), and alerting targets return early
	 * so they never get the advisory or plain icon.
	 */
	public synchronized static void renderTraffic(Canvas canvas, TrafficTarget track, boolean alert, boolean showCallsign, MapView2 mapView) {
		if(alert && !track.isOwnship)
			drawVelocityVector(canvas, track, mapView);

		if(track.isAlert()) {
			drawAlertIcon(canvas, track);
			drawLabels(canvas, track, true, showCallsign);
			return;
		}

		if(track.isAdvisory()) {
			drawAdvisoryIcon(canvas, track);
		} else {
			drawOtherTrafficIcon(canvas, track);
		}

		drawLabels(canvas, track, false, showCallsign);
	}
}
