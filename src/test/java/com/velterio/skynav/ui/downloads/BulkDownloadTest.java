/*
 * Drives the bulk tile download screen around the app's last location. The first test reads the
 * size estimate, taps Download and waits for the finished dialog. It then recomputes, for zoom 4
 * to 12, the tile under the last location and expects each one as a PNG in the tile cache. The
 * second test zooms the map out and drags the selection's corner to the screen's corner so the
 * area passes the limit, and then expects Download to write nothing.
 */
package com.velterio.skynav.ui.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.tiles.TileUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Bulk base-map tiles: the area around the last fix, its size estimate and limit, and the tiles
 * written to the cache folder.
 */
@RunWith(AppTestRunner.class)
public class BulkDownloadTest {

	private Application app;

	@Before
	public void signIn() throws Exception {
		app = TestHost.signedIn(true);
	}

	@Test
	public void theTilesAroundTheLastFixAreStoredForTheMap() throws Exception {
		Activity bulk = Robolectric.buildActivity(BulkDownloadActivity.class).setup().get();
		String size = ((TextView) bulk.findViewById(R.id.lblDownloadSize)).getText().toString();
		// The estimate must be a single digit of MB, and the too-large warning stays hidden.
		assertTrue(size, size.matches("Download size: approximately [0-9] MB"));
		assertEquals(View.GONE, bulk.findViewById(R.id.lblTooLargeError).getVisibility());

		bulk.findViewById(R.id.btnDownload).performClick();
		TestHost.settle(2000);
		Dialog finished = ShadowDialog.getLatestDialog();
		assertEquals("Download Finished", ((TextView) finished.findViewById(R.id.txtTitle)).getText().toString());

		LocationData fix = app.getLastLocation();
		// Each zoom's tile comes from the last location's Mercator metres, turned into pixels at
		// that zoom and then into 256-pixel tile indices; the cache path is zoom/x/y.png.
		for (int zoom = 4; zoom <= 12; zoom++) {
			Point pixel = TileUtility.metersToPixels(MercatorProjection.lonToX(fix.longitude),
					MercatorProjection.latToY(fix.latitude), zoom);
			Point tile = TileUtility.pixelsToTile(pixel.x, pixel.y, 256);
			assertTrue(new File(app.dataDir, ".cache2/" + zoom + "/" + tile.x + "/" + tile.y + ".png").exists());
		}
	}

	@Test
	public void anAreaOverTheLimitIsNotDownloaded() throws Exception {
		Activity bulk = Robolectric.buildActivity(BulkDownloadActivity.class).setup().get();
		MapView map = (MapView) bulk.findViewById(R.id.mapView);
		map.getController().setZoom(4);
		TestHost.settle(300);
		// the user drags the selection's bottom right corner towards the screen's corner
		Point corner = map.getProjection().toPixels(new org.osmdroid.util.GeoPoint(
				app.getLastLocation().latitude - 0.3, app.getLastLocation().longitude + 0.3), null);
		// The projection's pixel is offset by the screen rectangle's top-left, turning it into a
		// point within the view where the drag can start.
		Point from = new Point(corner.x - map.getProjection().getScreenRect().left, corner.y - map.getProjection().getScreenRect().top);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
		// Moving to one pixel inside the view's bottom-right corner keeps the drag on the map.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, map.getWidth() - 1, map.getHeight() - 1, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, map.getWidth() - 1, map.getHeight() - 1, 0));

		assertEquals(View.VISIBLE, bulk.findViewById(R.id.lblTooLargeError).getVisibility());
		bulk.findViewById(R.id.btnDownload).performClick();
		TestHost.settle(500);
		// A refused download doesn't even create the cache folder.
		assertFalse(new File(app.dataDir, ".cache2").exists());
	}
}
