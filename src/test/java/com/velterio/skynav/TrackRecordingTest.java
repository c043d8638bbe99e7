/*
 * Checks that GPS fixes fed to the app become a stored flight track, and that the app starts and
 * stops recording at speed limits taken from the preferences. fix builds one platform Location at
 * the shared latitude, hands it to Application.onLocationChanged, then moves that latitude north
 * by the speed in metres, which is one second of travel at that speed. tracks waits, then reads
 * every stored track back through GpsTrackData. Each test resets the latitude first, because the
 * static field keeps its value from test to test.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.preference.PreferenceManager;

import com.velterio.skynav.data.GpsTrackData;
import com.velterio.skynav.entities.GpsTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Flights recorded from the GPS fixes as they come in.
 */
@RunWith(AppTestRunner.class)
public class TrackRecordingTest {

	/**
	 * Shared by fix and the tests; each fix moves it north, so later fixes are both further north
	 * and higher.
	 */
	private static double lat = 47.4490;

	/** A fix as the location service hands it to the app, northbound from KSEA. */
	static void fix(float speed) throws Exception {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(-122.3093);
		// Climbs 10,000 m per degree moved north: at 40 m/s the latitude moves 0.00036° per fix,
		// so the altitude rises by 3.6 m.
		l.setAltitude(130 + (lat - 47.4490) * 10000);
		l.setSpeed(speed);
		l.setBearing(0);
		l.setTime(System.currentTimeMillis());
		Application.getInstance().onLocationChanged(l);
		// 111,000 m is about one degree of latitude, so a fix at 40 m/s moves the next one 40 m
		// north.
		lat += speed / 111000.0;
		// Gives the app time to handle the fix before the next one arrives.
		TestHost.settle(50);
	}

	static List<GpsTrack> tracks() throws Exception {
		// Waits so that recording started by the last fix has been written before the tracks are
		// read.
		TestHost.settle(200);
		return new GpsTrackData().getAllTracks();
	}

	@Test
	public void flightIsRecordedBetweenTheStartAndStopSpeeds() throws Exception {
		TestHost.signedIn(true);
		lat = 47.4490;
		// Taxiing at KSEA; the nearest airport is looked up.
		fix(3);
		// The wait gives the lookup time to finish, so the start and end idents come out as KSEA.
		TestHost.settle(300);
		fix(4);
		// A fix at 4 m/s is below the start speed, so nothing has been recorded yet.
		assertEquals(0, tracks().size());

		for (int i = 0; i < 6; i++) {
			fix(40);
		}
		assertEquals("Recording has started", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 8; i++) {
			fix(0);
		}
		assertEquals("Track recording has stopped", ShadowToast.getTextOfLatestToast());
		// This fix comes after the stop, and the single track asserted below shows it does not
		// open a new one.
		fix(0);

		List<GpsTrack> tracks = tracks();
		assertEquals(1, tracks.size());
		assertEquals("KSEA", tracks.get(0).startIdent);
		assertEquals("KSEA", tracks.get(0).endIdent);
		List<Location> points = new GpsTrackData().getTrackPoints(tracks.get(0).id);
		// From the second fix at 40 m/s (smoothed past 30 kt) to the last before it fell under 15 kt.
		assertEquals(10, points.size());
		assertEquals(40f, points.get(0).getSpeed(), 0f);
		assertEquals(0f, points.get(9).getSpeed(), 0f);
		// The first point is further south than the last, which shows that the points are kept in
		// the order the fixes came.
		assertTrue(points.get(9).getLatitude() > points.get(0).getLatitude());
	}

	@Test
	public void recordingFollowsTheSettings() throws Exception {
		// Chosen in the settings before this start of the app.
		PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit().putInt("recordingStartSpeed", 50)
				.putInt("recordingStopSpeed", 15).putString("timeBetweenPoints", "5").commit();
		// The preferences are written before sign-in, so the app reads the new limits when it
		// starts.
		TestHost.signedIn(true);
		lat = 47.4490;
		for (int i = 0; i < 8; i++) {
			fix(22);
		}
		// 22 m/s is about 42.8 kt, below the 50 kt start speed, so no track has been opened.
		assertEquals(0, tracks().size());

		for (int i = 0; i < 6; i++) {
			fix(30);
		}
		List<GpsTrack> tracks = tracks();
		// 30 m/s is about 58.3 kt, above the 50 kt start speed, so one track is opened.
		assertEquals(1, tracks.size());
		// The fixes came within five seconds of the first recorded one.
		assertEquals(1, new GpsTrackData().getTrackPoints(tracks.get(0).id).size());
	}
}
