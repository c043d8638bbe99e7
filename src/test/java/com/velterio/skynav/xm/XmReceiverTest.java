package com.velterio.skynav.xm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.WxPreferencesActivity;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.map.MapLayerActivity;
import com.velterio.skynav.wx.WxUpdateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

import standin.XmReceiver;

/**
 * The XM weather receiver: its session and signal, the layers screen, its weather text and tiles.
 */
@RunWith(AppTestRunner.class)
public class XmReceiverTest {

	/** The map started with the receiver on, as the app starts its managers; connected. */
	private static void connect() throws Exception {
		XmReceiver.setPresent(true);
		TestHost.signedIn(true);
		Robolectric.buildActivity(MapActivity.class).setup();
		assertTrue(TestHost.settleUntil(() -> XMManager.getInstance().isConnected(), 15000));
	}

	/** The app lets the receiver's session go, as when its managers shut down; then it is switched off. */
	@After
	public void switchOff() throws Exception {
		XMManager.getInstance().destroy();
		TestHost.settleUntil(() -> !XMManager.getInstance().isConnected(), 5000);
		XmReceiver.setPresent(false);
	}

	@Test
	public void layersScreenShowsSignalAndLayerAges() throws Exception {
		connect();
		Activity layers = Robolectric.buildActivity(MapLayerActivity.class).setup().get();
		TextView signal = (TextView) layers.findViewById(R.id.txtSignalStrength);
		TextView radarAge = (TextView) layers.findViewById(R.id.txtUSRadarTime);
		assertTrue(TestHost.settleUntil(() -> radarAge.getText().toString().endsWith("min"), 10000));
		assertEquals("Signal Strength: Good", signal.getText().toString());
		assertTrue(radarAge.getText().toString().matches("[2-6]min"));
		assertTrue(layers.findViewById(R.id.chkUSRadar).isEnabled());
		assertTrue(layers.findViewById(R.id.chkSatellite).isEnabled());
		assertFalse(layers.findViewById(R.id.chkCanadaRadar).isEnabled());
	}

	@Test
	public void weatherTextComesFromTheReceiver() throws Exception {
		connect();
		PreferenceActivity settings = Robolectric.buildActivity(WxPreferencesActivity.class).setup().get();
		TestHost.click(settings, "updateWxNow");
		RectD washington = new RectD(-125, 49.5, -116, 45);
		assertTrue(TestHost.settleUntil(() -> WxData.getInstance().getAirSigmetPolygons(washington, true).size() == 5, 20000));

		List<Metar> metars = WxData.getInstance().getNearestMetars(47.45, -122.31, 1);
		assertEquals("KSEA", metars.get(0).stationCode);
		assertEquals("XM", metars.get(0).dataSource);
		assertEquals(4000, metars.get(0).ceiling.intValue());
		assertEquals(WxUpdateManager.WxDataSource.XM, WxUpdateManager.getInstance().getMetarSource());
		int sigmets = 0;
		for (AirSigmet a : WxData.getInstance().getAirSigmetPolygons(washington, true)) {
			sigmets += a.type == AirSigmet.AirSigmetType.SIGMET ? 1 : 0;
		}
		assertEquals(1, sigmets);
	}

	@Test
	public void radarTilesComeFromTheReceiver() throws Exception {
		connect();
		// Seattle at zoom 7: column 20, row 44 from the north.
		assertNull(XMManager.getInstance().getTile(20, 83, 7, XMManager.XMProductType.RADAR));
		assertTrue(TestHost.settleUntil(() -> XMManager.getInstance().getTile(20, 83, 7, XMManager.XMProductType.RADAR) != null, 10000));
		Bitmap tile = XMManager.getInstance().getTile(20, 83, 7, XMManager.XMProductType.RADAR);
		assertEquals(256, tile.getWidth());
		assertTrue(new File(com.velterio.skynav.Application.getInstance().externalDir, "xm/radar/7/20/83.png").exists());
	}
}
