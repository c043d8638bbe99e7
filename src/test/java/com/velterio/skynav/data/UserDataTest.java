/*
 * Checks storing and finding the user's own waypoints and airspace. A waypoint is inserted through
 * UserWaypointData and found again by name and by a longitude-first radius search. An OpenAir text
 * is parsed into Airspace objects, added through UserData, and queried by map rectangle and zoom.
 * initApplication runs before each test so the user databases are in place.
 */
package com.velterio.skynav.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.data.userimport.ParserFactory;
import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.entities.UserWaypoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The user's own waypoints and airspace, kept in userwp.db and userdata.db that the app copies
 * from its assets at start.
 */
@RunWith(AppTestRunner.class)
public class UserDataTest {

	/**
	 * One class R area from the surface to 3500 ft MSL, its four corners given as
	 * degrees:minutes:seconds points.
	 */
	private static final String OPENAIR =
			"* sample OpenAir file\n"
			+ "AC R\n"
			+ "AN LAKE TEST AREA\n"
			+ "AL SFC\n"
			+ "AH 3500 MSL\n"
			+ "DP 47:36:00 N 122:10:00 W\n"
			+ "DP 47:36:00 N 122:00:00 W\n"
			+ "DP 47:30:00 N 122:00:00 W\n"
			+ "DP 47:30:00 N 122:10:00 W\n";

	@Before
	public void startApp() {
		Application.getInstance().initApplication();
	}

	@Test
	public void userWaypointIsStoredAndFound() throws Exception {
		UserWaypoint wp = new UserWaypoint();
		wp.setName("My Field");
		wp.setNotes("Grass strip, call ahead");
		wp.setCoordinates(new Coordinate(-121.95, 47.55));

		UserWaypointData data = new UserWaypointData();
		data.insertUserWaypoint(wp);

		// The route and search screens type the name without spaces.
		List<UserWaypoint> found = data.lookupUserWaypoints("myfield");
		// The lowercase, space-free query still finds the waypoint named My Field.
		assertEquals(1, found.size());
		assertEquals("Grass strip, call ahead", found.get(0).getNotes());
		assertEquals(47.55, found.get(0).getCoordinates().y, 1e-6);

		// The map passes longitude first.
		assertEquals(1, data.getUserWaypointsWithinRadius(-122.0, 47.5, 0.1).size());
		// The waypoint at -121.95, 47.55 is 0.05 from -122.0, 47.5 in each coordinate, so inside
		// 0.1; from -122.3 it is 0.35 off in longitude.
		assertEquals(0, data.getUserWaypointsWithinRadius(-122.3, 47.5, 0.1).size());
	}

	@Test
	public void openAirAirspaceIsStoredAndFoundByArea() throws Exception {
		List<Airspace> parsed = ParserFactory.getParser(ParserFactory.FileType.OPENAIR)
				.parse(new ByteArrayInputStream(OPENAIR.getBytes(StandardCharsets.US_ASCII)));
		UserData data = new UserData();
		data.addAirspace(parsed);

		// The rectangle spans -122.2 to -121.9 in longitude and 47.4 to 47.7 in latitude,
		// enclosing the area's 122°10′ to 122°00′ W and 47°30′ to 47°36′ N.
		List<Airspace> inView = data.getAirspacePolygons(new RectD(-122.2, 47.7, -121.9, 47.4), 10);
		assertEquals(1, inView.size());
		Airspace area = inView.get(0);
		assertEquals("LAKE TEST AREA", area.name);
		assertEquals(3500, area.ceiling);
		assertTrue(area.custom);
		// The four DP points come back as a closed ring of five, with the first point repeated at
		// the end.
		assertEquals(5, area.geometry.getNumPoints());

		// This rectangle ends at -122.3, west of the area's -122.167 edge, so nothing is found.
		assertEquals(0, data.getAirspacePolygons(new RectD(-122.5, 47.7, -122.3, 47.4), 10).size());
		// Below zoom 9 only class B and C airspace is drawn.
		assertEquals(0, data.getAirspacePolygons(new RectD(-122.2, 47.7, -121.9, 47.4), 8).size());
	}
}
