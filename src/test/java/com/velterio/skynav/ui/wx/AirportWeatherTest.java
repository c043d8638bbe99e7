package com.velterio.skynav.ui.wx;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;
import com.velterio.skynav.wx.WxUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * METARs and TAFs of the stations near an airport, on the weather tab of its information screen:
 * the METARs the updater stored, the TAFs from the app's weather service.
 */
@RunWith(AppTestRunner.class)
public class AirportWeatherTest {

	private static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder s = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				s.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return s.toString();
	}

	@Test
	public void weatherTabShowsNearbyMetarsAndTafs() throws Exception {
		TestHost.signedIn(true);
		WxUpdateManager.getInstance().updateMetars();
		Intent intent = new Intent(Application.getInstance(), AirportInfoActivity.class)
				.putExtra("airport", new AirportData().lookupAirport("KBFI", "BFI"));
		Activity info = Robolectric.buildActivity(AirportInfoActivity.class, intent).setup().get();

		View metars = info.findViewById(R.id.tabMetars);
		View tafs = info.findViewById(R.id.tabTafs);
		assertTrue(TestHost.settleUntil(() -> text(metars).contains("METAR - KRNT") && text(tafs).contains("TAF - KPAE"), 10000));
		String shown = text(metars);
		// The nearest first: Boeing Field itself, then Seattle-Tacoma.
		assertTrue(shown, shown.indexOf("METAR - KBFI") < shown.indexOf("METAR - KSEA"));
		assertTrue(shown, shown.contains("KSEA") && shown.contains("18012G20KT 10SM FEW025 BKN040 OVC070 12/07 A2992"));
		assertTrue(shown, shown.contains("4.9 nm South"));
		shown = text(tafs);
		assertTrue(shown, shown.indexOf("TAF - KBFI") < shown.indexOf("TAF - KSEA"));
		assertTrue(shown, shown.contains("TAF KSEA ") && shown.contains(" 20015G25KT 5SM -RA OVC020 "));
		assertTrue(shown, !shown.contains("TAF - KGEG"));
	}
}
