/*
 * Sets up a two-waypoint route and one GPS position, draws the HUD view into an off-screen bitmap
 * and reads back the strings the shadow canvas recorded. A long press on the top-left corner then
 * opens a list dialog. The chosen item is stored as an enum ordinal in the default shared
 * preferences, and the corner is drawn again to see it change.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.hud.HUDItemFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * The HUD over the map: the corner fields, the picker a long press on a corner opens, and the
 * status line of the weather images' ages.
 */
@RunWith(AppTestRunner.class)
public class HudTest {

	/**
	 * Each call draws once onto a fresh canvas sized to the view, so the list holds only that
	 * draw's strings, in drawing order.
	 */
	private static List<String> texts(MapFragment f) {
		Canvas c = new Canvas(Bitmap.createBitmap(f.hudView.getWidth(), f.hudView.getHeight(), Bitmap.Config.ARGB_8888));
		f.hudView.draw(c);
		ShadowCanvas drawn = Shadows.shadowOf(c);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			texts.add(drawn.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	@Test
	public void theCornersShowFlightDataAndAFieldPickedForACorner() throws Exception {
		MapFragment f = MapHost.open();
		// Turning the radar layer on is what puts the radar-age status line among the drawn texts.
		PreferenceManager.getDefaultSharedPreferences(f.getActivity()).edit().putBoolean("layer_showNEXRAD", true).commit();
		AirportData airports = new AirportData();
		Route route = Application.getInstance().getActiveRoute();
		route.addWaypoint(airports.lookupAirports("KRNT").get(0));
		Waypoint bfi = airports.lookupAirports("KBFI").get(0);
		route.addWaypoint(bfi);
		// With KBFI as the next waypoint, DIST NEXT and ETE NEXT are measured to it: about 0.05°
		// of latitude (3 nm) north of the position at 47.48 N.
		route.setNextWaypoint(bfi);
		// 100 kt due north, 3 nm south of Boeing Field.
		MapHost.fix(47.48, -122.302, 51.444f, 0, 300);
		TestHost.elapse(500);

		List<String> shown = texts(f);
		// The position's 51.444 is 100 kt in metres per second (51.444 × 1.94384 ≈ 100.0), shown
		// with one decimal.
		assertTrue(shown.toString(), shown.contains("SPEED") && shown.contains("100.0kts"));
		assertTrue(shown.contains("TRACK") && shown.contains("DIST NEXT") && shown.contains("ETE NEXT"));
		assertTrue(shown.toString(), shown.contains("3.0nm"));
		// The pattern allows one digit only, so a radar image ten or more minutes old fails this
		// check.
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("RADAR: [0-9] MIN OLD")));

		// A long press on the top-left corner offers the fields; vertical speed goes there.
		MapHost.longPress(f.hudView, 10, 10);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = picker.getListView();
		// Stays -1 if no item is titled Vertical Speed; with duplicates the last match wins.
		int vs = -1;
		for (int i = 0; i < items.getCount(); i++) {
			vs = "Vertical Speed".equals(items.getItemAtPosition(i)) ? i : vs;
		}
		Shadows.shadowOf(picker).clickOnItem(vs);
		// The pick is kept as the ItemType ordinal under tlItem, so reordering that enum changes
		// what stored values mean.
		assertEquals(HUDItemFactory.ItemType.VerticalSpeed.ordinal(),
				PreferenceManager.getDefaultSharedPreferences(f.getActivity()).getInt("tlItem", -1));
		shown = texts(f);
		// SPEED disappearing shows it was the top-left field that the pick replaced.
		assertTrue(shown.toString(), shown.contains("VS") && !shown.contains("SPEED"));
	}
}
