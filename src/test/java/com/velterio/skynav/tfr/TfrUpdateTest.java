/*
 * Checks the TFR updater against both sources. With a receiver present, the map activity connects
 * the XM manager and the settings' update action stores the receiver's three Washington TFRs.
 * Without one, the same action fetches the internet feed, and the map and its tap chooser show the
 * result. A failing feed must return false and keep what is stored, and the XM reader must accept
 * a boundary whose points are separated by spaces. Stored areas are read back through WxData and
 * tested against Mercator-projected points.
 */
package com.velterio.skynav.tfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.WxPreferencesActivity;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.map.MapFragment;
import com.velterio.skynav.ui.map.MapHost;
import com.velterio.skynav.ui.map.MapView2;
import com.velterio.skynav.ui.map.QuickInfoTest;
import com.velterio.skynav.xm.XMManager;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.XmReceiver;

/**
 * The TFR updater, from the feed the connected XM receiver gives or, without one, from the app's
 * internet TFR feed.
 */
@RunWith(AppTestRunner.class)
public class TfrUpdateTest {

	/** The app lets the receiver's session go, as when its managers shut down; then it is switched off. */
	@After
	public void switchOff() throws Exception {
		// Destroy first, then wait up to 5000 ms for the disconnect, and only then mark the
		// receiver absent, so the next test starts with no session.
		XMManager.getInstance().destroy();
		TestHost.settleUntil(() -> !XMManager.getInstance().isConnected(), 5000);
		XmReceiver.setPresent(false);
	}

	/**
	 * Linear search by NOTAM id; a missing id fails the test with that id in the message instead
	 * of returning null.
	 */
	private static Tfr byNotam(List<Tfr> tfrs, String notam) {
		for (Tfr t : tfrs) {
			if (t.notam_id.equals(notam)) {
				return t;
			}
		}
		throw new AssertionError("No TFR " + notam);
	}

	/**
	 * TFR geometries are tested in the map's Mercator x/y, so the latitude and longitude are
	 * projected first; the JTS Coordinate takes x (longitude) before y (latitude).
	 */
	private static boolean covers(Tfr tfr, double lat, double lon) {
		return tfr.geometry.contains(new GeometryFactory().createPoint(
				new Coordinate(MercatorProjection.lonToX(lon), MercatorProjection.latToY(lat))));
	}

	@Test
	public void updateTfrsNowStoresTheReceiversTfrs() throws Exception {
		XmReceiver.setPresent(true);
		TestHost.signedIn(true);
		Robolectric.buildActivity(MapActivity.class).setup();
		// The connection comes up in the background once the map activity is set up, so the test
		// waits up to 15 s before opening settings.
		assertTrue(TestHost.settleUntil(() -> XMManager.getInstance().isConnected(), 15000));
		PreferenceActivity settings = Robolectric.buildActivity(WxPreferencesActivity.class).setup().get();

		TestHost.click(settings, "updateTfrsNow");
		assertEquals("Updating TFRs", ShadowToast.getTextOfLatestToast());
		// The box spans longitudes -125 to -116 and latitudes 45 to 49.5.
		RectD washington = new RectD(-125, 49.5, -116, 45);
		// The true flag includes inactive TFRs, so all three count here; the update runs in the
		// background and is given up to 20 s.
		assertTrue(TestHost.settleUntil(() -> WxData.getInstance().getTfrAreas(washington, true).size() == 3, 20000));
		assertEquals(TfrUpdateManager.TfrDataSource.XM, TfrUpdateManager.getInstance().getDataSource());

		// The one that starts tomorrow shows only with the inactive ones.
		List<Tfr> active = WxData.getInstance().getTfrAreas(washington, false);
		assertEquals(2, active.size());
		Tfr stadium = byNotam(active, "4/2201");
		assertEquals(0, stadium.lower_alt);
		assertEquals("AGL", stadium.lower_alt_type);
		assertEquals(3000, stadium.upper_alt);
		assertEquals("MSL", stadium.upper_alt_type);
		assertTrue(covers(stadium, 47.5952, -122.3316));
		assertFalse(covers(stadium, 47.70, -122.3316));
		assertTrue(covers(byNotam(active, "4/2317"), 46.8, -121.7));
		// A ring with its middle left open.
		Tfr vip = byNotam(WxData.getInstance().getTfrAreas(washington, true), "4/2450");
		// A point 0.1° north of the centre lies inside the ring while the centre itself does not,
		// so the hole is kept as a hole and not filled.
		assertTrue(covers(vip, 47.2529 + 0.1, -122.4443));
		assertFalse(covers(vip, 47.2529, -122.4443));
	}

	@Test
	public void withoutAReceiverUpdateTfrsNowBringsTheFeedsTfrsOntoTheMap() throws Exception {
		MapFragment f = MapHost.open();
		TestHost.click(Robolectric.buildActivity(WxPreferencesActivity.class).setup().get(), "updateTfrsNow");
		RectD washington = new RectD(-125, 49.5, -116, 45);
		assertTrue(TestHost.settleUntil(() -> WxData.getInstance().getTfrAreas(washington, true).size() == 3, 20000));
		assertEquals(TfrUpdateManager.TfrDataSource.INTERNET, TfrUpdateManager.getInstance().getDataSource());

		MapView2 v = (MapView2) f.getView().findViewById(R.id.mapView);
		MapHost.fix(47.5952, -122.3316, 0, 0, 100);
		MapHost.settle(v);
		// With the map centred on the stadium TFR, that TFR is the first one the map's data
		// manager holds.
		assertEquals("4/2201", v.getDataManager().tfrs.get(0).notam_id);
		QuickInfoTest.tapOn(f, 47.5952, -122.3316);
		assertEquals(Arrays.asList("TFR - 4/2201\nSFC to 3000' MSL", "More Options"), QuickInfoTest.chooserRows(f));
	}

	@Test
	public void aFeedThatFailsLeavesTheStoredTfrs() throws Exception {
		TestHost.signedIn(true);
		RectD washington = new RectD(-125, 49.5, -116, 45);
		// Called directly, updateTFRs returns only after the fetch, and the three TFRs are already
		// stored when it does.
		TfrUpdateManager.getInstance().updateTFRs();
		assertEquals(3, WxData.getInstance().getTfrAreas(washington, true).size());

		// The next fetch finds nothing at the feed's address (404).
		String feed = System.getProperty("com.velterio.skynav.tfr.feed");
		// Appending a path segment to the feed address makes the next fetch miss; the finally
		// block restores the saved address so later tests are not affected.
		System.setProperty("com.velterio.skynav.tfr.feed", feed + "gone/");
		try {
			assertFalse(TfrUpdateManager.getInstance().updateTFRs());
		} finally {
			System.setProperty("com.velterio.skynav.tfr.feed", feed);
		}
		// The failed fetch must neither clear nor replace the three stored TFRs.
		assertEquals(3, WxData.getInstance().getTfrAreas(washington, true).size());
	}

	@Test
	public void aReceiverBoundWithSpacesBetweenItsPointsIsRead() throws Exception {
		String xml = "<tfrs><tfr><id>1002</id><nid>4/2317</nid><bound>RLN46.900000W121.800000 LN46.900000W121.600000 "
				+ "LN46.750000W121.600000 LN46.750000W121.800000</bound></tfr></tfrs>";
		// Read on its own thread, so a reader that never finishes fails the test instead of hanging it.
		FutureTask<List<Tfr>> read = new FutureTask<List<Tfr>>(
				() -> TfrXMFeedReader.readTFRs(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		// A daemon thread does not keep the JVM alive, so a reader stuck in a loop cannot stop the
		// run from ending.
		Thread reader = new Thread(read);
		reader.setDaemon(true);
		reader.start();
		// get throws a TimeoutException if the reader has not returned within 20 s.
		Tfr fire = byNotam(read.get(20, TimeUnit.SECONDS), "4/2317");
		// 46.8, -121.7 lies inside the box the four points draw (46.75 to 46.9 north, 121.6 to
		// 121.8 west); -121.9 lies west of it.
		assertTrue(covers(fire, 46.8, -121.7));
		assertFalse(covers(fire, 46.8, -121.9));
	}
}
