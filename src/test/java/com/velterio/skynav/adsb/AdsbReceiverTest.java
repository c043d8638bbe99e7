/*
 * Feeds GDL 90 traffic to the map, either over UDP on the port given in the settings or as bytes
 * pushed into a shadow Bluetooth link, and checks what the app makes of it. Each test resets
 * ADSBDataManager, signs in with the receiver chosen as the GPS source, joins a named Wi-Fi
 * network or turns Bluetooth on, and opens the map. It then sends heartbeat, ownship, traffic,
 * uplink or NEXRAD frames through a Gdl90Receiver, settles, and checks the location, traffic
 * targets, FIS-B blocks, diagnostics lights or the transponder set-up packet. The map is left
 * after every test.
 */
package com.velterio.skynav.adsb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.ShadowBluetoothLink;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.traffic.TrafficTarget;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.map.hud.AdsbGroundStationsItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Gdl90Receiver;

/**
 * ADS-B receivers on the receiver's Wi-Fi network (GDL 90 over UDP) and over Bluetooth: position,
 * traffic, FIS-B weather, ground stations and the transponder set-up.
 */
@RunWith(AppTestRunner.class)
public class AdsbReceiverTest {

	/**
	 * The same string is saved as the preference and used to find the shadow link, so the app
	 * connects to the link the test writes into.
	 */
	private static final String RECEIVER_ADDRESS = "00:0A:DB:00:17:01";

	private ActivityController<MapActivity> map;

	/**
	 * Resets ADSBDataManager so no receiver state from an earlier test is left over, and turns on
	 * adsbGps so the receiver's position becomes the app's location.
	 */
	private Application signedInWithReceiverGps() throws Exception {
		TestHost.freshSingletons(ADSBDataManager.class);
		Application app = TestHost.signedIn(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("adsbGps", true).commit();
		return app;
	}

	private MapActivity openMap() throws Exception {
		map = TestHost.open(MapActivity.class, null);
		// Gives the map time to open its receiver connections before frames are sent.
		TestHost.settle(300);
		return map.get();
	}

	@After
	public void leaveTheMap() {
		TestHost.leave();
	}

	@Test
	public void aWifiReceiverGivesThePositionAndTheTraffic() throws Exception {
		Application app = signedInWithReceiverGps();
		// The port in this value, 4000, is the one the Gdl90Receiver below uses, and the network
		// name in it matches the one joined next.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("adsbWifiPort", "4000-stratux").commit();
		TestHost.joinWifi("stratux");
		openMap();
		// try-with-resources closes the receiver's socket even when an assertion fails inside the
		// block.
		try (Gdl90Receiver receiver = new Gdl90Receiver(4000)) {
			receiver.heartbeat(true);
			receiver.ownship(0xA00001, 47.60, -122.30, 2975, 3000, 120, 90);
			receiver.traffic(0xA12345, "N12345", 47.62, -122.30, 3500, 110, 0, 180);
			TestHost.settle(500);
		}
		LocationData own = app.getLastLocation();
		assertEquals(47.60, own.latitude, 1e-4);
		assertEquals(-122.30, own.longitude, 1e-4);
		// 120 kt × 0.514444 = 61.7 m/s, so the ground speed is sent in knots and stored in metres
		// per second.
		assertEquals(120 * 0.514444, own.location.getSpeed(), 0.3);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With the receiver as the GPS source, the app is not registered for the platform's own
		// location updates.
		assertFalse(Shadows.shadowOf(locations).getLocationUpdateListeners().contains(app));

		TrafficTarget target = TrafficManager.getInstance().getTargetById(0xA12345);
		assertEquals("N12345", target.callsign);
		// The target is 0.02° of latitude north of the ownship, which is 1.2 nm.
		assertEquals(1.2, target.rangeMiles, 0.02);
		// Same longitude and further north, so it lies straight ahead at bearing 0.
		assertEquals(0, target.bearing);
		// 500 ft above the ownship's 3000 ft geometric altitude, which is 70 ft higher above the
		// sea here, where the geoid lies 21 m below the ellipsoid
		assertEquals(430, target.relativeAltitude, 30);
	}

	@Test
	public void aBluetoothReceiverGivesThePosition() throws Exception {
		Application app = signedInWithReceiverGps();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("adsbBTAddress", RECEIVER_ADDRESS).commit();
		TestHost.bluetoothOn();
		openMap();
		// Bytes written to this stream arrive at the app as if read from the receiver's Bluetooth
		// socket.
		OutputStream link = ShadowBluetoothLink.linkTo(RECEIVER_ADDRESS).getInputStreamFeeder();
		new Gdl90Receiver(link).ownship(0xA00001, 47.45, -122.31, 975, 1000, 90, 180);
		TestHost.settle(500);
		assertEquals(47.45, app.getLastLocation().latitude, 1e-4);
		assertEquals(-122.31, app.getLastLocation().longitude, 1e-4);
		// Closing the stream ends the link, which the app sees as the end of its input.
		link.close();
	}

	@Test
	public void nexradBlocksReachTheWeatherLayer() throws Exception {
		signedInWithReceiverGps();
		TestHost.joinWifi("stratux");
		openMap();
		// The block that covers the map area checked below, 47.4–47.6° N and 122.5–122.0° W.
		int block = ADSBDataManager.convertLatLonToBlockNumber(47.5, -122.3);
		byte[] bins = new byte[128];
		// Bins 32 to 63 get the value 6 and the rest stay 0, so the array check below also checks
		// where each bin lands.
		Arrays.fill(bins, 32, 64, (byte) 6);
		// A one-element array, because the anonymous listener can only write to a final local.
		final int[] heard = { 0 };
		ADSBDataManager.getInstance().registerNexradListener(new ADSBDataManager.OnNexradReceivedListener() {
			@Override
			public void onNexradReceived(int product) {
				heard[0] = product;
			}
		});
		try (Gdl90Receiver receiver = new Gdl90Receiver(4000)) {
			// The block is sent for the regional product with a time of 12:30; the minute is
			// checked below.
			receiver.uplink(47.5, -122.0, Gdl90Receiver.nexradBlock(Gdl90Receiver.NEXRAD_REGIONAL, block, 12, 30, bins));
			TestHost.settle(300);
		}
		assertEquals(Gdl90Receiver.NEXRAD_REGIONAL, heard[0]);
		ADSBDataManager adsb = ADSBDataManager.getInstance();
		assertTrue(adsb.getFISBBlocks(new PointD(-122.5, 47.4), new PointD(-122.0, 47.6)).contains(block));
		byte[] drawn = new byte[128];
		// Fills drawn with the block's bins; the false return is what this block gives.
		assertFalse(adsb.getFISBBlockData(block, drawn));
		assertArrayEquals(bins, drawn);
		assertEquals(30, adsb.getRegionalNexradTimestamp().getMinuteOfHour());
		// Removes the listener, so it does not stay registered with the manager after the test.
		adsb.clearNexradListeners();
	}

	@Test
	public void theDiagnosticsShowTheLinkAndTheGroundStations() throws Exception {
		signedInWithReceiverGps();
		TestHost.joinWifi("stratux");
		MapActivity shown = openMap();
		try (Gdl90Receiver receiver = new Gdl90Receiver(4000)) {
			receiver.heartbeat(true);
			receiver.ownship(0xA00001, 47.60, -122.30, 2975, 3000, 120, 90);
			// A second uplink from the same place follows; the count of one checked below shows
			// that a station heard twice is counted once.
			receiver.uplink(47.45, -122.31);
			TestHost.settle(200);
			receiver.uplink(47.45, -122.31);
			TestHost.settle(300);
		}
		AdsbGroundStationsItem item = new AdsbGroundStationsItem();
		assertEquals("1", item.getValue());
		item.onTapped(shown);
		// Tapping the item starts the diagnostics screen, which is then built and returned.
		Activity diagnostics = TestHost.follow(shown);
		TestHost.settle(100);
		// All four lights, Bluetooth included, must be green even though the link here is Wi-Fi.
		for (int light : new int[] { R.id.vBluetooth, R.id.vGps, R.id.vHeartbeat, R.id.vUplink }) {
			assertEquals(Color.GREEN, ((ColorDrawable) diagnostics.findViewById(light).getBackground()).getColor());
		}
		assertEquals("(1 active ground station)", ((TextView) diagnostics.findViewById(R.id.txtGroundStations)).getText().toString());
	}

	@Test
	public void theTransponderIsSetUpFromTheMap() throws Exception {
		signedInWithReceiverGps();
		// On this network the receiver is reached on port 43211 instead of 4000.
		TestHost.joinWifi("SkyGuard-0417");
		MapActivity shown = openMap();
		try (Gdl90Receiver receiver = new Gdl90Receiver(43211)) {
			receiver.heartbeat(true);
			TestHost.settle(200);
			View button = shown.findViewById(R.id.btnSkyGuard);
			// The transponder button appears once a heartbeat has been heard on that network.
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			ActivityController<SkyGuardConfigActivity> started = Robolectric.buildActivity(SkyGuardConfigActivity.class,
					Shadows.shadowOf(shown).getNextStartedActivity()).setup();
			Activity config = started.get();
			// Each keypad press appends a digit, so these four presses build the squawk code 4521.
			for (int key : new int[] { R.id.btn4, R.id.btn5, R.id.btn2, R.id.btn1 }) {
				config.findViewById(key).performClick();
			}
			assertEquals("4521", ((TextView) config.findViewById(R.id.lblSquawkCode)).getText().toString());
			((EditText) config.findViewById(R.id.txtIcaoAddress)).setText("A1B2C3");
			((EditText) config.findViewById(R.id.txtNNumber)).setText("N417SG");
			config.findViewById(R.id.btnSync).performClick();
			Dialog syncing = ShadowDialog.getLatestDialog();
			assertTrue(syncing.isShowing());

			// Another heartbeat, so the app sees the receiver while the set-up is sent.
			receiver.heartbeat(true);
			// Collects whatever the app sends to the receiver within 2000 ms; exactly one packet
			// is expected.
			List<byte[]> sent = receiver.received(2000);
			assertEquals(1, sent.size());
			byte[] setup = sent.get(0);
			// Bytes 1 to 3 hold the ICAO address as entered, read as hex, so the text "A1B2C3"
			// becomes three bytes.
			assertArrayEquals(new byte[] { (byte) 0xA1, (byte) 0xB2, (byte) 0xC3 }, Arrays.copyOfRange(setup, 1, 4));
			// Bytes 4 to 15: the N-number padded with spaces to eight characters, followed by the
			// four squawk digits.
			assertEquals("N417SG  4521", new String(setup, 4, 12, StandardCharsets.US_ASCII));

			// Lets the sync finish on the main thread, after which the dialog is dismissed, the
			// screen finishes and the squawk is saved.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			assertFalse(syncing.isShowing());
			assertTrue(config.isFinishing());
			assertEquals("SYNC completed", ShadowToast.getTextOfLatestToast());
			assertEquals("4521", PreferenceManager.getDefaultSharedPreferences(config).getString("skyguard_squawk", null));
			// Takes the set-up screen through the rest of its lifecycle while the receiver is
			// still open.
			started.pause().stop().destroy();
		}
	}
}
