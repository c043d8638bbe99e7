/*
 * Drives the airport information screen into the image viewer for a directory page and checks how
 * the viewer shows it. openSeattlePage installs nothing itself, so each test first signs in and
 * installs the directory product. It then taps the A/FD button, waits for the page to arrive, lays
 * the viewer out at 480 by 800 and lets its delayed zoom reset run. The checks find where the page
 * is drawn by mapping the bitmap's bounds through the view's image matrix, and zoom it with raw
 * multi-pointer events built by touch.
 */
package com.velterio.skynav.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.ui.downloads.Downloads;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * The image viewer as an airport's A/FD page opens it.
 */
@RunWith(AppTestRunner.class)
public class ImageViewerTest {

	/** The airport/facility directory's database of the stand-in's catalogue. */
	private static final int DIRECTORY = 266;

	/** Width and height from a PNG file's header. */
	private static int[] pngSize(File png) throws Exception {
		// A PNG starts with an 8-byte signature, then the IHDR chunk's 4-byte length and 4-byte
		// type, so width and height are the two ints from byte 16 on; DataInputStream reads them
		// big-endian, as PNG stores them.
		try (DataInputStream in = new DataInputStream(new FileInputStream(png))) {
			in.skipBytes(16);
			return new int[] { in.readInt(), in.readInt() };
		}
	}

	/** Seattle-Tacoma's information screen, its A/FD button tapped, and the viewer it opens. */
	private static ViewImageActivity openSeattlePage() throws Exception {
		Intent info = new Intent(Application.getInstance(), AirportInfoActivity.class);
		info.putExtra("airport", new AirportData().lookupAirport("KSEA", "SEA"));
		// setup runs create, start and resume so the button exists before it is clicked; the 300
		// ms settle lets the screen finish its own loading.
		Activity airport = Robolectric.buildActivity(AirportInfoActivity.class, info).setup().get();
		TestHost.settle(300);
		airport.findViewById(R.id.btnViewAFD).performClick();
		// The page isn't on the device yet: it comes from the directory host first.
		assertTrue(TestHost.settleUntil(() -> Shadows.shadowOf(airport).peekNextStartedActivity() != null, 10000));
		ViewImageActivity viewer = (ViewImageActivity) TestHost.follow(airport);
		// Without a layout the view has no size, and the fitted scale checked later depends on 480
		// by 800.
		viewer.imageViewer.layout(0, 0, 480, 800);
		// the zoom is reset once the viewer has its size
		TestHost.elapse(100);
		return viewer;
	}

	/**
	 * Maps the bitmap's full bounds through the image matrix, giving the rectangle the page covers
	 * on the view; it reads the bitmap field, so the viewer must already hold a page.
	 */
	private static RectF shownRect(ImageViewer v) {
		Bitmap page = v.bitmap;
		RectF r = new RectF(0, 0, page.getWidth(), page.getHeight());
		v.getImageMatrix().mapRect(r);
		return r;
	}

	private static void touch(View v, int action, float... xy) {
		long t = SystemClock.uptimeMillis();
		// Coordinates come in x,y pairs, so n pointers need 2n values and an odd trailing value is
		// ignored; pointer ids run 0 to n-1 and down time equals event time.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		// The event goes through dispatchTouchEvent as a real touch would, and is recycled
		// afterwards because obtain takes it from a pool.
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void anAirportsDirectoryPageOpensFittedAndZooms() throws Exception {
		Application app = TestHost.signedIn(true);
		Downloads.install(DIRECTORY);
		ViewImageActivity viewer = openSeattlePage();
		ImageViewer image = viewer.imageViewer;

		// the page as the directory host serves it, fitted to the screen and centred
		File page = new File(viewer.getIntent().getStringExtra("path"));
		// The page must be the file the download put under the data directory's dcs folder.
		assertTrue(page.getPath(), page.getPath().startsWith(app.dataDir.getPath() + "/dcs/"));
		int[] size = pngSize(page);
		assertEquals(size[0], image.bitmap.getWidth());
		assertEquals(size[1], image.bitmap.getHeight());
		// The fitted scale is the smaller of the width and height ratios, each capped at 5; a 1200
		// by 1600 page gives min(0.4, 0.5) = 0.4, shown 480 by 640 and centred at (240, 400).
		float fit = Math.min(Math.min(480f / size[0], 5), Math.min(800f / size[1], 5));
		RectF shown = shownRect(image);
		assertEquals(size[0] * fit, shown.width(), 0.5);
		assertEquals(size[1] * fit, shown.height(), 0.5);
		assertEquals(240, shown.centerX(), 0.5);
		assertEquals(400, shown.centerY(), 0.5);
		// By day no colour filter is set on the page.
		assertNull(image.getDrawable().getColorFilter());

		// two fingers moving apart zoom in, a double tap returns to the fitted page
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The second pointer's events carry index 1 in the action's pointer-index bits. The
		// fingers start 80 px apart and each of the ten moves spreads them 30 px more, ending 380
		// px apart at x 50 and 430.
		touch(image, MotionEvent.ACTION_DOWN, 200, 400);
		touch(image, MotionEvent.ACTION_POINTER_DOWN | second, 200, 400, 280, 400);
		for (int i = 1; i <= 10; i++) {
			touch(image, MotionEvent.ACTION_MOVE, 200 - 15 * i, 400, 280 + 15 * i, 400);
		}
		touch(image, MotionEvent.ACTION_POINTER_UP | second, 50, 400, 430, 400);
		touch(image, MotionEvent.ACTION_UP, 50, 400);
		assertTrue(String.valueOf(image.getScale()), image.getScale() > 1.2f);
		// The view is drawn once on an offscreen canvas of its own size before its matrix is read
		// again.
		image.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertTrue(shownRect(image).width() > size[0] * fit * 1.2f);
		// Two down-up pairs at the centre, 100 ms apart, make the double tap.
		for (int tap = 0; tap < 2; tap++) {
			long t = SystemClock.uptimeMillis() + tap * 100;
			MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 400, 0);
			MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, 400, 0);
			image.dispatchTouchEvent(down);
			image.dispatchTouchEvent(up);
		}
		assertEquals(1, image.getScale(), 1e-4);
	}

	@Test
	public void atNightThePageIsInverted() throws Exception {
		Application app = TestHost.signedIn(true);
		// Both preferences are committed before the viewer opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableNightMode", true)
				.putBoolean("invertApproachPlates", true).commit();
		Downloads.install(DIRECTORY);
		ImageViewer image = openSeattlePage().imageViewer;
		// At night the page gets a colour filter and sits on an opaque black background.
		assertNotNull(image.getDrawable().getColorFilter());
		assertEquals(0xFF000000, ((ColorDrawable) image.getBackground()).getColor());
	}
}
