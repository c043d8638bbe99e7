/*
 * Checks what the recorded flights list and its long-press menu do with a track. recorded writes a
 * synthetic flight straight into GpsTrackData, and open reaches the list from the recording
 * settings and waits for its adapter. TrackList.pick long-presses a row and chooses a menu entry
 * by title prefix. Each test then checks one outcome: row text, a GPX file, a KML tour passed to
 * the earth app, a map intent with breadcrumbs, a deletion, or an upload whose share page is
 * fetched over HTTP. The id field carries oneFlight's track into aFlightIsDeleted.
 */
package com.velterio.skynav.ui.gpstracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.RecordingPreferencesActivity;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.GpsTrackData;
import com.velterio.skynav.entities.GpsTrack;
import com.velterio.skynav.ui.map.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.AccountService;

/**
 * The recorded flights: the list and what its menu does with a flight.
 */
@RunWith(AppTestRunner.class)
public class RecordedFlightsTest {

	/** 15:00Z on 1 June 2031. */
	static final long START = 1938092400000L;

	/** A flight of 21 fixes a minute apart, as the recorder writes it. */
	static int recorded(String from, String to, double lat0, double lat1, long start) throws Exception {
		// Latitude moves in 20 equal steps from lat0 to lat1. Longitude is -122.30 on even fixes
		// and shifted 0.001 × i on odd ones, so the first and last fixes sit exactly on -122.30.
		// Altitude climbs 50 m per fix from 150 to 1150, and times span 20 minutes from start.
		GpsTrackData data = new GpsTrackData();
		int id = data.insertTrack(from);
		for (int i = 0; i <= 20; i++) {
			Location l = new Location("gps");
			l.setLatitude(lat0 + (lat1 - lat0) * i / 20);
			l.setLongitude(-122.30 + 0.001 * i * (i % 2));
			l.setAltitude(150 + 50 * i);
			l.setSpeed(50);
			l.setTime(start + i * 60000L);
			// Every fix except the last carries the departure name; the last carries the arrival.
			data.insertTrackPoint(id, l, i < 20 ? from : to);
		}
		return id;
	}

	static TrackList open() throws Exception {
		// The list is opened through the settings' gpsTracks row. Its adapter appears only after
		// loading, so the test waits up to 3 s, then settles so the rows are laid out.
		PreferenceActivity settings = Robolectric.buildActivity(RecordingPreferencesActivity.class).setup().get();
		TestHost.click(settings, "gpsTracks");
		ListGpsTracksActivity list = (ListGpsTracksActivity) TestHost.follow(settings);
		assertTrue(TestHost.settleUntil(() -> list.getListAdapter() != null, 3000));
		TestHost.settle(100);
		return new TrackList(list);
	}

	/** The list screen and its rows. */
	static final class TrackList {
		final ListGpsTracksActivity activity;

		TrackList(ListGpsTracksActivity activity) {
			this.activity = activity;
		}

		ListView rows() {
			return activity.getListView();
		}

		/** Long-presses the row and picks the menu item whose title starts so. */
		void pick(int row, String titleStart) {
			// The long press opens the row's menu as an AlertDialog. Entries are matched by prefix
			// because some titles continue past the part the tests name.
			View view = rows().getChildAt(row);
			view.performLongClick();
			ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			for (int i = 0; i < items.getAdapter().getCount(); i++) {
				if (items.getAdapter().getItem(i).toString().startsWith(titleStart)) {
					items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
					return;
				}
			}
			// Reaching here means the menu has no such entry, which fails the test.
			throw new AssertionError("No menu item " + titleStart);
		}
	}

	static boolean toastStarts(String text) {
		// Null is checked first because settleUntil may poll before any toast has been shown.
		return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(text);
	}

	static EditText editText(View view) {
		// Depth-first search for the first EditText under a view, used to reach the nickname
		// dialog's input. Returns null when there is none.
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String get(String url) throws Exception {
		// Fails unless the status is 200, then decodes the whole body as UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		c.disconnect();
		return page;
	}

	/**
	 * Track id set by oneFlight and read back by aFlightIsDeleted.
	 */
	private int id;

	/** The list with one recorded flight, KSEA to KPAE. */
	private TrackList oneFlight() throws Exception {
		TestHost.signedIn(true);
		id = recorded("KSEA", "KPAE", 47.4490, 47.9063, START);
		return open();
	}

	/**
	 * The row shows start and end in UTC. The 21 fixes a minute apart span 20 minutes, printed as
	 * 0.3 hours (20/60 to one decimal).
	 */
	@Test
	public void aFlightIsListed() throws Exception {
		TrackList list = oneFlight();
		assertEquals(1, list.rows().getAdapter().getCount());
		assertEquals("KSEA --> KPAE\n01/06/31 15:00 UTC TO 01/06/31 15:20 UTC\n0.3 HOURS\n", TestHost.texts(list.rows().getChildAt(0)));
	}

	/**
	 * The toast ends with the export folder, and the file name comes from the start time. All 21
	 * fixes become trkpt elements, and the first has six-decimal coordinates, its elevation and an
	 * ISO time in UTC.
	 */
	@Test
	public void aFlightIsExportedToGpx() throws Exception {
		oneFlight().pick(0, "Export to GPX");
		assertTrue(TestHost.settleUntil(() -> toastStarts("Flight exported to "), 3000));
		File gpx = new File(ShadowToast.getTextOfLatestToast().substring("Flight exported to ".length()), "2031_Jun_01_15_00.gpx");
		String doc = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
		assertTrue(doc, doc.contains("<name><![CDATA[KSEA --> KPAE]]></name>"));
		assertEquals(21, doc.split("<trkpt ").length - 1);
		assertTrue(doc, doc.contains("<trkpt lat=\"47.449000\" lon=\"-122.300000\">\n\t\t<ele>150.000000</ele>\n\t\t<time>2031-06-01T15:00:00.000Z</time>"));
	}

	/**
	 * Picks flight path, first-person view and 4x speed. Play writes a KML tour, starts the earth
	 * app with it and closes the options screen.
	 */
	@Test
	public void aFlightIsPlayedInTheEarthApp() throws Exception {
		TrackList list = oneFlight();
		list.pick(0, "Play in Google Earth");
		Activity options = TestHost.follow(list.activity);
		((CheckBox) options.findViewById(R.id.chkShowFlightPath)).setChecked(true);
		((RadioButton) options.findViewById(R.id.rbFirstPerson)).setChecked(true);
		((RadioButton) options.findViewById(R.id.rb4x)).setChecked(true);
		options.findViewById(R.id.btnPlay).performClick();
		assertTrue(TestHost.settleUntil(() -> Shadows.shadowOf(options).peekNextStartedActivity() != null, 3000));
		Intent earth = Shadows.shadowOf(options).getNextStartedActivity();
		assertEquals("com.google.earth.EarthActivity", earth.getComponent().getClassName());
		assertEquals("application/vnd.google-earth.kml+xml", earth.getType());
		assertTrue(earth.hasExtra("com.google.earth.EXTRA.tour_feature_id"));
		assertTrue(options.isFinishing());
		String kml = new String(Files.readAllBytes(new File(earth.getData().getPath()).toPath()), StandardCharsets.UTF_8);
		assertTrue(kml, kml.contains("<gx:Tour>") && kml.contains("<name>Flight Path</name>"));
		// A turn at every fix, each played four times as fast: 60 s in 15 s.
		assertEquals(21, kml.split("<gx:FlyTo>").length - 1);
		assertTrue(kml, kml.contains("<gx:duration>15.000000</gx:duration>"));
	}

	/**
	 * Show on Map moves the map to the first fix, sets the breadcrumbs layer preference and loads
	 * all 21 fixes as breadcrumbs.
	 */
	@Test
	public void aFlightIsShownOnTheMap() throws Exception {
		TrackList list = oneFlight();
		list.pick(0, "Show on Map");
		assertTrue(TestHost.settleUntil(() -> Shadows.shadowOf(list.activity).peekNextStartedActivity() != null, 3000));
		Intent map = Shadows.shadowOf(list.activity).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("com.velterio.skynav.ACTION_MOVE_TO", map.getAction());
		assertEquals(47.4490, map.getDoubleExtra("latitude", 0), 1e-6);
		assertEquals(-122.30, map.getDoubleExtra("longitude", 0), 1e-6);
		Application app = Application.getInstance();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("layer_showBreadcrumbs", false));
		assertEquals(21, app.getBreadcrumbs().getBreadcrumbs().length);
	}

	/**
	 * Deleting asks for confirmation. Afterwards the row disappears and the track's points are
	 * gone from the database.
	 */
	@Test
	public void aFlightIsDeleted() throws Exception {
		TrackList list = oneFlight();
		list.pick(0, "Delete Flight");
		TestHost.settle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
		assertEquals("Flight Deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(TestHost.settleUntil(() -> list.rows().getAdapter().getCount() == 0, 3000));
		assertEquals(0, new GpsTrackData().getTrackPoints(id).size());
	}

	/**
	 * Covers the nickname prompt, upload, view and share with two flights. The later one, 86400000
	 * ms (a day) after the first, is listed first, so row 1 is the KSEA flight.
	 */
	@Test
	public void flightIsUploadedUnderANicknameSharedAndViewed() throws Exception {
		TestHost.signedIn(true);
		// An empty nickname makes the first upload ask for one.
		AccountService.setNickname(AccountService.EMAIL, "");
		int first = recorded("KSEA", "KPAE", 47.4490, 47.9063, START);
		int second = recorded("KBFI", "KRNT", 47.5300, 47.4931, START + 86400000L);
		TrackList list = open();
		assertEquals("KBFI --> KRNT", TestHost.texts(list.rows().getChildAt(0)).split("\n")[0]);

		// Uploading asks for a nickname first.
		list.pick(1, "Upload to ");
		// Choosing the second entry of the upload dialog gives a page that reads Hidden; the Share
		// path below gives Public.
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertTrue(TestHost.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Pick a Nickname".equals(String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 3000));
		AlertDialog nickname = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(nickname.getWindow().getDecorView()).setText("abc");
		nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle(50);
		// abc has only three characters and is refused, and the dialog stays up for another try.
		assertEquals("The nickname must be at least 4 characters long.", ShadowToast.getTextOfLatestToast());
		nickname = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(nickname.getWindow().getDecorView()).setText(" SkyWriter ");
		// The spaces around SkyWriter are dropped, as the page's Flown by line shows.
		nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle(500);

		// The first pick ended at the nickname prompt, so upload is chosen again. This time it
		// completes and stores a share URL on the track.
		list.pick(1, "Upload to ");
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertTrue(TestHost.settleUntil(() -> toastStarts("Upload completed."), 5000));
		GpsTrack uploaded = new GpsTrackData().getTrackById(first);
		assertTrue(uploaded.shareUrl, uploaded.shareUrl.startsWith("http://services.flightapp.example/api2_0_0/Tracks/View/"));
		// The fetched page must name the route and the nickname, count 21 points with first and
		// last position, and state the visibility.
		String page = get(uploaded.shareUrl);
		assertTrue(page, page.contains("<h1>KSEA to KPAE</h1>") && page.contains("Flown by SkyWriter")
				&& page.contains("21 points from 47.449,-122.3 to 47.9063,-122.3") && page.contains("Hidden"));

		TestHost.settle(300);
		// View on opens the stored share URL with ACTION_VIEW.
		list.pick(1, "View on ");
		Intent view = Shadows.shadowOf(list.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(uploaded.shareUrl, view.getDataString());

		// Sharing a flight not uploaded yet uploads it for everyone first.
		list.pick(0, "Share");
		// Share on row 0, the KBFI flight, which has no share URL yet, uploads it first. It then
		// starts a chooser wrapping a send intent whose text holds the link.
		assertTrue(TestHost.settleUntil(() -> Shadows.shadowOf(list.activity).peekNextStartedActivity() != null, 5000));
		Intent chooser = Shadows.shadowOf(list.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String shareUrl = new GpsTrackData().getTrackById(second).shareUrl;
		assertEquals("I flew from KBFI to KRNT. Check out my flight path here: " + shareUrl, send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(get(shareUrl).contains("Public"));
	}
}
