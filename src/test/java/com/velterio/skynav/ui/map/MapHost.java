package com.velterio.skynav.ui.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.TestHost;

import microsoft.mappoint.TileSystem;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The host's side of the map tests: the map screen started as after sign-in, GPS fixes from the
 * location shadow, a finger on the screen, and a frame drawn onto a canvas the test holds.
 */
public final class MapHost {

	private MapHost() {
	}

	/** The map screen of a paid, signed-in user, with its map fragment. */
	public static MapFragment open() throws Exception {
		TestHost.signedIn(true);
		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		TestHost.elapse(1500);
		MapFragment f = (MapFragment) map.getFragmentManager().findFragmentByTag("left");
		frame(f.mapView);
		return f;
	}

	/** A fix from the GPS provider; speed in m/s, track in degrees true, altitude in metres. */
	public static void fix(double lat, double lon, float speed, float track, double altitude) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(altitude);
		l.setSpeed(speed);
		l.setBearing(track);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) Application.getInstance().getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).simulateLocation(l);
		TestHost.elapse(100);
	}

	/**
	 * One frame of the view as its parent draws it (the scroller is advanced first), onto a canvas
	 * the test can read.
	 */
	public static Canvas frame(View v) {
		v.computeScroll();
		Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(c);
		return c;
	}

	/**
	 * What the map's tile layer (the overlay in its tiles slot) draws of the view, onto a canvas
	 * the test reads: one "Bitmap for ..." line per tile.
	 */
	public static String tiles(MapView2 v) {
		Rect viewPort = new Rect(v.getProjection().getScreenRect());
		int zoom = v.getProjection().getZoomLevel();
		viewPort.offset(TileSystem.MapSize(zoom) >> 1, TileSystem.MapSize(zoom) >> 1);
		Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.getOverlayManager().getTilesOverlay().drawTiles(c, zoom, TileSystem.getTileSize(), viewPort);
		return Shadows.shadowOf(c).getDescription();
	}

	/** Frames and time until the map's data for the drawn view is loaded and drawn again. */
	public static Canvas settle(MapView2 v) throws Exception {
		frame(v);
		TestHost.elapse(800);
		frame(v);
		TestHost.elapse(800);
		return frame(v);
	}

	public static void touch(View v, int action, float x, float y, long down) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger put down and lifted at once. */
	public static void tap(View v, float x, float y) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, y, down);
		touch(v, MotionEvent.ACTION_UP, x, y, down);
		TestHost.elapse(500);
	}

	/** A finger held still until the long press fires. */
	public static void longPress(View v, float x, float y) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, y, down);
		TestHost.elapse(1000);
		touch(v, MotionEvent.ACTION_UP, x, y, down);
	}

	/** Two fingers put down on the points and held for the given time, then lifted. */
	public static void twoFingerHold(View v, Point a, Point b, long millis) throws Exception {
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i].x = i == 0 ? a.x : b.x;
			coords[i].y = i == 0 ? a.y : b.y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		touch(v, MotionEvent.ACTION_DOWN, a.x, a.y, down);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		TestHost.elapse(millis);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		touch(v, MotionEvent.ACTION_UP, a.x, a.y, down);
		TestHost.elapse(100);
	}

	/** A finger dragged by (dx, dy) in steps. */
	public static void drag(View v, float x, float y, float dx, float dy) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, y, down);
		for (int i = 1; i <= 10; i++) {
			TestHost.elapse(20);
			touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, down);
		}
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy, down);
		TestHost.elapse(100);
	}
}
