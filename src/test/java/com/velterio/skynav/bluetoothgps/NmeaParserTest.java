/*
 * Checks that NmeaParser turns single GGA and RMC sentences into Location objects, and returns
 * null for sentences with no usable fix or of other types.
 */
package com.velterio.skynav.bluetoothgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.velterio.skynav.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class NmeaParserTest {

	@Test
	public void ggaGivesPositionAndAltitude() {
		Location l = NmeaParser.parse("$GPGGA,123519,4807.038,N,01131.000,W,1,08,0.9,545.4,M,46.9,M,,*47");
		// 4807.038 is 48° 7.038′, and 7.038 / 60 = 0.1173; W makes 01131.000 negative, giving
		// -11.5167.
		assertEquals(48.1173, l.getLatitude(), 1e-4);
		assertEquals(-11.5167, l.getLongitude(), 1e-4);
		// The expected altitude is the antenna altitude plus the geoid separation, 545.4 + 46.9 =
		// 592.3, and the accuracy expected from HDOP 0.9 is 4.5.
		assertEquals(592.3, l.getAltitude(), 0.1);
		assertEquals(4.5f, l.getAccuracy(), 0.01f);
	}

	@Test
	public void rmcGivesSpeedAndTrack() {
		Location l = NmeaParser.parse("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
		// 022.4 knots × 0.5144 = 11.52 m/s, and the track 084.4 becomes the bearing.
		assertEquals(11.52f, l.getSpeed(), 0.01f);
		assertEquals(84.4f, l.getBearing(), 0.01f);
	}

	@Test
	public void noFixAndOtherSentencesGiveNothing() {
		// Fix quality 0 in GGA and status V in RMC both mean no fix, and GSV carries no position
		// at all.
		assertNull(NmeaParser.parse("$GPGGA,123519,4807.038,N,01131.000,E,0,00,,,M,,M,,*47"));
		assertNull(NmeaParser.parse("$GPRMC,123519,V,,,,,,,230394,,*6A"));
		assertNull(NmeaParser.parse("$GPGSV,3,1,11,03,03,111,00*74"));
	}
}
