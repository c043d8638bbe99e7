/*
 * Drives the map fragment through MapHost and checks what it shows. GPS positions are fed with
 * MapHost.fix, frames are drawn with MapHost.frame, and gestures and clicks go to the fragment's
 * root view; the test then asserts the map centre, rotation, follow state, saved mode and zoom
 * level. Each step relies on the state the step before left behind: the drag only happens after
 * the map has been following, and the follow button is clicked only once it is visible.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ZoomControls;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * The moving map follows the GPS, turns with the track, lets go when scrolled and zooms.
 */
@RunWith(AppTestRunner.class)
public class MapViewTest {

	/**
	 * Converts the microdegree E6 integers back to degrees. The 0.002° tolerance is about 0.12 nm
	 * of latitude, so rounding passes but a missed move of 0.011° does not.
	 */
	private static void assertCentre(MapView2 v, double lat, double lon) {
		IGeoPoint c = v.getMapCenter();
		assertEquals(lat, c.getLatitudeE6() / 1E6, 0.002);
		assertEquals(lon, c.getLongitudeE6() / 1E6, 0.002);
	}

	@Test
	public void theMapFollowsFixesTurnsLetsGoAndZooms() throws Exception {
		MapFragment f = MapHost.open();
		MapView2 v = f.mapView;
		View root = f.getView();

		// A frame is drawn after each position before the centre is read. The second position lies
		// 0.011° further north, well outside the 0.002° tolerance, so passing proves the map
		// followed.
		MapHost.fix(47.449, -122.309, 40, 0, 150);
		MapHost.frame(v);
		assertCentre(v, 47.449, -122.309);
		MapHost.fix(47.460, -122.309, 40, 0, 150);
		MapHost.frame(v);
		assertCentre(v, 47.460, -122.309);

		// Track-up: the map turns so the track points up, and the mode is kept.
		MapHost.fix(47.460, -122.300, 40, 90, 150);
		// The fix's fourth value changed from 0 to 90 on the line above. The first click of
		// btnMapMode switches to mode 1, which must rotate the map by -90° and store 1 under the
		// mapMode preference.
		root.findViewById(R.id.btnMapMode).performClick();
		assertEquals(1, v.getMapMode());
		assertEquals(-90f, v.getMapOrientation(), 1f);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(f.getActivity()).getInt("mapMode", 0));
		// A second click returns to mode 0, whose orientation must be exactly 0.
		root.findViewById(R.id.btnMapMode).performClick();
		assertEquals(0f, v.getMapOrientation(), 0f);

		// A drag lets the map go: fixes no longer move it and the follow button shows.
		MapHost.frame(v);
		// The frame before the drag lets it act on a drawn map. The drag's -100 in x must carry
		// the centre more than 0.01° east of the aircraft's -122.300, as the check below requires.
		MapHost.drag(v, 160, 160, -100, 0);
		MapHost.frame(v);
		assertFalse(v.isFollowingGps());
		assertEquals(View.VISIBLE, root.findViewById(R.id.btnFollow).getVisibility());
		IGeoPoint scrolled = v.getMapCenter();
		assertTrue(scrolled.getLongitudeE6() / 1E6 > -122.300 + 0.01);
		// Once scrolled, neither a new position nor toggling the mode twice may recentre the map.
		// The centre must stay within 2000 microdegrees (0.002°) of where the drag left it.
		MapHost.fix(47.470, -122.300, 40, 90, 150);
		root.findViewById(R.id.btnMapMode).performClick();
		root.findViewById(R.id.btnMapMode).performClick();
		MapHost.frame(v);
		assertEquals(scrolled.getLatitudeE6(), v.getMapCenter().getLatitudeE6(), 2000);
		assertEquals(scrolled.getLongitudeE6(), v.getMapCenter().getLongitudeE6(), 2000);

		// The follow button brings the map back to the aircraft.
		root.findViewById(R.id.btnFollow).performClick();
		// The 1500 ms of simulated time lets the return to the aircraft finish before the centre
		// and the hidden button are checked.
		TestHost.elapse(1500);
		MapHost.frame(v);
		assertTrue(v.isFollowingGps());
		assertCentre(v, 47.470, -122.300);
		assertEquals(View.INVISIBLE, root.findViewById(R.id.btnFollow).getVisibility());

		// Zoom buttons.
		ZoomControls zoom = (ZoomControls) root.findViewById(R.id.zoomControls);
		// Child 1 of the ZoomControls zooms in and child 0 zooms out, and each click gets 600 ms.
		// One zoom in followed by two zoom outs must end one level below the start.
		int z = v.getZoomLevel();
		zoom.getChildAt(1).performClick();
		TestHost.elapse(600);
		assertEquals(z + 1, v.getZoomLevel());
		zoom.getChildAt(0).performClick();
		TestHost.elapse(600);
		zoom.getChildAt(0).performClick();
		TestHost.elapse(600);
		assertEquals(z - 1, v.getZoomLevel());
	}

	@Test
	public void twoFingersHeldDownPutARulerBetweenThem() throws Exception {
		MapFragment f = MapHost.open();
		MapView2 v = f.mapView;
		MapHost.fix(47.49, -122.305, 0, 0, 100);
		MapHost.frame(v);

		// Both airfield positions are projected with the map's current projection, so the
		// two-finger hold lands on them at any zoom. The fingers are held for 1200 ms.
		Point sea = v.pointFromGeoPoint(new GeoPoint(47.4490, -122.3093), new Point());
		Point bfi = v.pointFromGeoPoint(new GeoPoint(47.5300, -122.3020), new Point());
		MapHost.twoFingerHold(v, sea, bfi, 1200);

		// Every string drawn in that one frame is collected from the canvas shadow, and the
		// ruler's distance and both bearing labels must be among them.
		ShadowCanvas drawn = Shadows.shadowOf(MapHost.frame(v));
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			texts.add(drawn.getDrawnTextEvent(i).text);
		}
		// Sea-Tac to Boeing Field: 4.9 nm, and the magnetic track each way (about 004° true, with
		// some 15° of easterly variation).
		assertTrue(texts.toString(), texts.contains("4.9nm"));
		// The patterns accept 340–349°M one way and 160–169°M the other, reciprocal bearings in
		// matching ten-degree bands.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("34\\d°M")) && texts.stream().anyMatch(t -> t.matches("16\\d°M")));
	}
}
