package com.velterio.skynav;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Geoid heights from the EGM96.dat asset (made at build time from proj-data's EGM96 15' grid),
 * against the published EGM96 values of NGA's test points for its interpolation program.
 */
@RunWith(AppTestRunner.class)
public class EGM96Test {

	@Test
	public void geoidHeightMatchesPublishedValues() throws Exception {
		Application.getInstance().initApplication();

		// 38.6281550 N, 269.7791550 E (near St. Louis): -31.628 m
		assertEquals(-31.628, EGM96.getGeoidHeight(38.6281550, 269.7791550), 0.15);
		// 46.8743190 N, 102.4487290 E (Mongolia): -43.575 m
		assertEquals(-43.575, EGM96.getGeoidHeight(46.8743190, 102.4487290), 0.15);
		// The same place given as a western longitude, as GPS fixes come.
		assertEquals(-31.628, EGM96.getGeoidHeight(38.6281550, 269.7791550 - 360), 0.15);
	}
}
