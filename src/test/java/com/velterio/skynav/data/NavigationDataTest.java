/*
 * Checks look-ups in the sample navigation database installed before each test. It covers airports
 * by radius and ident with their runways and frequencies, VORs, NDBs and intersections, and
 * airways between waypoints. Radius searches take longitude, then latitude, then a radius. Most
 * results are compared as sorted sets of identifiers, so their order does not matter; only the
 * airway points are compared as an ordered list.
 */
package com.velterio.skynav.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Runway;
import com.velterio.skynav.entities.Waypoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Look-ups in the sample navigation database, through the data classes as the screens call them.
 */
@RunWith(AppTestRunner.class)
public class NavigationDataTest {

	@Before
	public void installSample() throws Exception {
		// Runs before every test, so each starts from a freshly copied database file and a new
		// downloadables record.
		NavigationSample.install();
	}

	private static Set<String> idents(List<? extends Waypoint> waypoints) {
		// A TreeSet drops duplicates and sorts, so the comparison ignores the order the query
		// returns.
		Set<String> idents = new TreeSet<>();
		for (Waypoint w : waypoints) {
			idents.add(w.getShortName());
		}
		return idents;
	}

	@Test
	public void airportsAroundSeattleAndByIdent() throws Exception {
		assertTrue(Utility.checkDatabaseVersion());

		AirportData data = new AirportData();
		// The nearest-airport screens pass longitude first.
		ArrayList<Airport> near = data.getAirportsWithinRadius(-122.3, 47.5, 0.1);
		Set<String> found = new TreeSet<>();
		for (Airport a : near) {
			found.add(a.location_id);
		}
		assertEquals(new TreeSet<>(Arrays.asList("BFI", "RNT", "SEA")), found);

		// The ICAO ident KSEA finds the airport whose location ID is SEA, and exactly one match is
		// expected.
		ArrayList<Airport> sea = data.lookupAirports("KSEA");
		assertEquals(1, sea.size());
		Airport airport = sea.get(0);
		assertEquals("SEATTLE-TACOMA INTL", airport.getName());
		assertEquals("UNITED STATES", airport.country);
		assertEquals(AirportData.SIZE_LARGE, airport.size);
		assertEquals("100LL JET A", airport.fuel_types_avail);
		assertEquals(47.449, airport.getCoordinates().y, 1e-6);

		Set<String> runways = new TreeSet<>();
		// Runways and frequencies are asked for with both identifiers; each runway is reduced to
		// its two end IDs and length, e.g. 16L/34R 11901.
		for (Runway r : data.getRunways("KSEA", "SEA")) {
			runways.add(r.baseEndId + "/" + r.recipEndId + " " + r.length);
		}
		assertEquals(new TreeSet<>(Arrays.asList("16C/34C 9426", "16L/34R 11901", "16R/34L 8500")), runways);

		HashMap<String, String> comm = data.getCommFrequencies("KSEA", "SEA");
		assertEquals("119.90", comm.get("SEATTLE TOWER"));
	}

	@Test
	public void navaidsIntersectionsAndTheAirway() throws Exception {
		NavaidData navaids = new NavaidData();
		// The NDB search uses a radius of 0.5, twice the 0.25 used for VORs around the same point.
		assertEquals(new TreeSet<>(Arrays.asList("SEA", "TCM")), idents(navaids.getVORsWithinRadius(-122.4, 47.3, 0.25)));
		assertEquals(new TreeSet<>(Arrays.asList("PWT")), idents(navaids.getNDBsWithinRadius(-122.4, 47.3, 0.5)));

		Navaid sea = navaids.getNavaidByIdent("SEA");
		assertEquals("VORTAC", sea.facility_type);
		assertEquals("116.80", sea.navaid_channel);
		assertEquals("HIGH", sea.protected_freq_altitude);
		assertEquals(1, sea.remarks.size());

		Intersection summa = navaids.getIntersectionByIdent("SUMMA");
		// Coordinates hold longitude in x and latitude in y, as with the airport's y of 47.449.
		assertEquals(-122.605, summa.getCoordinates().x, 1e-6);
		// Numeric (coordinate) fixes are not shown.
		assertEquals(new TreeSet<>(Arrays.asList("HAWKZ")), idents(navaids.getIntersectionsWithinRadius(-121.9, 47.3, 0.3)));

		AirwayData airways = new AirwayData();
		Navaid paine = navaids.getNavaidByIdent("PAE");
		// getAirwayIdents lists the airways joining two navaids, and areWaypointsOnAirway also
		// accepts an intersection paired with a navaid.
		assertEquals(Arrays.asList("V23"), airways.getAirwayIdents(sea, paine));
		assertTrue(airways.areWaypointsOnAirway(summa, paine));
		// Between the two ends, in the order flown: from PAE south to OLM.
		assertEquals(Arrays.asList("ALKIA", "SEA", "SUMMA"), shortNames(airways.getAirwayPoints("V23", "PAE", "OLM", false)));
	}

	/**
	 * Keeps order and duplicates, unlike idents, because here the airway's sequence is what is
	 * checked.
	 */
	private static List<String> shortNames(List<Waypoint> waypoints) {
		List<String> names = new ArrayList<>();
		for (Waypoint w : waypoints) {
			names.add(w.getShortName());
		}
		return names;
	}
}
