/*
 * Turns on the NEXRAD and infrared satellite layers through preferences, opens the map activity
 * and feeds it a GPS location through the LocationManager shadow. It then redraws the HUD onto an
 * off-screen canvas until the satellite age appears. text() gathers everything drawn, and age()
 * pulls out the minutes shown for each layer so they can be checked against a window.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.ui.map.hud.HudView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ages of the NEXRAD and infrared satellite layers on the HUD, from the times of the latest
 * pictures that the weather service gives.
 */
@RunWith(AppTestRunner.class)
public class NexradSatelliteTest {

	/**
	 * Returns n from the first "LAYER: n MIN OLD" in the text. If there is no match, the assertion
	 * fails with the whole HUD text as its message.
	 */
	private static int age(String hud, String layer) {
		Matcher m = Pattern.compile(layer + ": (\\d+) MIN OLD").matcher(hud);
		assertTrue(hud, m.find());
		return Integer.parseInt(m.group(1));
	}

	/** The text drawn onto the canvas. */
	private static String text(Canvas canvas) {
		// Joins every text draw the canvas shadow recorded, one per line. The history covers all
		// draws on that canvas, not only the latest.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < Shadows.shadowOf(canvas).getTextHistoryCount(); i++) {
			s.append(Shadows.shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
		}
		return s.toString();
	}

	@Test
	public void hudShowsTheAgesOfRadarAndSatellite() throws Exception {
		// The preferences are committed before the activity is built, so the map starts with both
		// layers on.
		Application app = TestHost.signedIn(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("layer_showNEXRAD", true)
				.putBoolean("layer_showSatIR", true).commit();
		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		HudView hud = (HudView) map.findViewById(R.id.hudView);

		// A GPS fix over Seattle, from the location shadow.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.45);
		fix.setLongitude(-122.31);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		// The same canvas is reused on every redraw, so its text history keeps growing. age()
		// still reads the first matching line.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// The HUD is redrawn until "SAT: " appears or 10000 ms pass, and settleUntil must return
		// true for the test to go on.
		assertTrue(TestHost.settleUntil(() -> {
			hud.draw(canvas);
			return text(canvas).contains("SAT: ");
		}, 10000));
		String drawn = text(canvas);
		// Radar pictures every 5 minutes, satellite every 15, each a few minutes on the way.
		assertTrue(drawn, age(drawn, "RADAR") >= 2 && age(drawn, "RADAR") <= 7);
		assertTrue(drawn, age(drawn, "SAT") >= 10 && age(drawn, "SAT") <= 25);
	}
}
