/*
 * Writes terrain with a repeating ramp through TileLayersTest.writeTerrain, switches the warning
 * layer on, sets a fix at 600 m and draws frames. It then finds the TerrainWarningOverlay among
 * the map's overlays and asks its terrain server for the zoom 11 warning tile at the aircraft. One
 * row of that tile must hold exactly the three tint levels.
 */
package com.velterio.skynav.ui.map.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.R;
import com.velterio.skynav.ui.map.MapFragment;
import com.velterio.skynav.ui.map.MapHost;
import com.velterio.skynav.ui.map.MapView2;
import com.velterio.skynav.ui.map.TileLayersTest;

import microsoft.mappoint.TileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;

import java.util.HashSet;
import java.util.Set;

/**
 * The terrain warning layer: terrain near or above the aircraft's altitude tinted red, terrain a
 * little below it yellow, the rest left clear.
 */
@RunWith(AppTestRunner.class)
public class TerrainWarningTest {

	private static final double LAT = 47.55, LON = -122.25;

	@Test
	public void terrainNearTheAircraftsAltitudeIsTinted() throws Exception {
		MapFragment f = MapHost.open();
		// Heights rising from 0 to 945 m in every band of 64 columns.
		TileLayersTest.writeTerrain(LAT, LON, (row, col) -> (col % 64) * 15);
		PreferenceManager.getDefaultSharedPreferences(f.getActivity()).edit().putBoolean("layer_showTerrainWarnings", true).commit();
		MapView2 v = (MapView2) f.getView().findViewById(R.id.mapView);
		// 600 m: terrain from 570 m up is red, from 300 m yellow.
		MapHost.fix(LAT, LON, 40, 0, 600);
		MapHost.frame(v);
		String drawn = org.robolectric.Shadows.shadowOf(MapHost.frame(v)).getDescription();
		assertTrue(drawn, drawn.contains("Bitmap (256, 256)"));

		TerrainWarningOverlay warnings = null;
		for (Overlay o : v.getOverlays()) {
			// The loop keeps the last TerrainWarningOverlay found among the overlays.
			warnings = o instanceof TerrainWarningOverlay ? (TerrainWarningOverlay) o : warnings;
		}
		Point p = TileSystem.LatLongToPixelXY(LAT, LON, 11, null);
		// Warning tiles also count rows from the south, so at zoom 11, with 2048 rows, north row r
		// becomes 2047 - r.
		int x = p.x / 256, yFromSouth = (1 << 11) - 1 - p.y / 256;
		Bitmap tile = warnings.terrainServer.getWarningBitmap(x, yFromSouth, 11, warnings.altitude, true);
		Set<Integer> colours = new HashSet<Integer>();
		for (int i = 0; i < 256; i++) {
			// A row of the tile crosses the ramp's bands, so it holds all three levels. With 15 m
			// per column, terrain from column 38 (570 m) is red, from column 20 (300 m) yellow,
			// and below that clear as zero.
			colours.add(tile.getPixel(i, 128));
		}
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0xB0FF0000, 0x90FFFF00, 0)), colours);
	}
}
