package com.velterio.skynav.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.WxPreferencesActivity;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.ui.map.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The weather updater: METARs and AIRMETs/SIGMETs from the public feeds into wx.db.
 */
@RunWith(AppTestRunner.class)
public class WeatherUpdateTest {

	private static Metar metar(List<Metar> metars, String station) {
		for (Metar m : metars) {
			if (m.stationCode.equals(station)) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void updateWeatherNowFillsTheWeatherDatabase() throws Exception {
		TestHost.signedIn(true);
		Robolectric.buildActivity(MapActivity.class).setup();
		PreferenceActivity settings = Robolectric.buildActivity(WxPreferencesActivity.class).setup().get();

		TestHost.click(settings, "updateWxNow");
		assertEquals("Updating Weather", ShadowToast.getTextOfLatestToast());
		RectD washington = new RectD(-125, 49.5, -116, 45);
		assertTrue(TestHost.settleUntil(() -> WxData.getInstance().getNearestMetars(47.45, -122.31, 20).size() == 9
				&& !WxData.getInstance().getAirSigmetPolygons(washington, true).isEmpty(), 20000));

		List<Metar> metars = WxData.getInstance().getNearestMetars(47.45, -122.31, 20);
		Metar sea = metar(metars, "KSEA");
		assertEquals(180, sea.windDir.intValue());
		assertEquals(20, sea.windGust.intValue());
		assertEquals(10f, sea.visibility, 0.01f);
		assertEquals(4000, sea.ceiling.intValue());
		assertEquals("Few clouds at 2500 feet, broken clouds at 4000 feet, overcast at 7000 feet", sea.skyCondition);
		assertEquals(29.92f, sea.altimeter, 0.001f);
		assertEquals("ADDS", sea.dataSource);
		// A variable wind has no direction; vertical visibility is the ceiling.
		assertNull(metar(metars, "KBFI").windDir);
		assertEquals(500, metar(metars, "KTIW").ceiling.intValue());

		List<String> types = new ArrayList<String>();
		for (AirSigmet a : WxData.getInstance().getAirSigmetPolygons(washington, true)) {
			types.add(a.type.name());
		}
		// The outlook and the hazard of no listed type are left out.
		assertEquals(5, types.size());
		assertTrue(types.containsAll(java.util.Arrays.asList("SIERRA", "TANGO", "ZULU", "SIGMET")));
	}

	@Test
	public void weatherArrivesSoonAfterTheMapOpens() throws Exception {
		TestHost.signedIn(true);
		Robolectric.buildActivity(MapActivity.class).setup();
		// The app asks for an update 15 to 45 s after its managers start.
		ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
		assertTrue(TestHost.settleUntil(() -> WxData.getInstance().getNearestMetars(47.45, -122.31, 20).size() == 9, 20000));
	}
}
