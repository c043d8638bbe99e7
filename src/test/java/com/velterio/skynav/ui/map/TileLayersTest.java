/*
 * Exercises the map's tile layers against the files they leave on disk. tile() and cached() turn a
 * point into its zoom 11 tile and the file under dataDir where a layer keeps it. drawUntil pumps
 * frames until that file exists, tilesShow checks that the layer draws it, and colourAt reads a
 * pixel back from the saved image. writeTerrain lays down the terrain data that the shading and
 * warning layers read, and the terrain warning test shares it. The single test turns layers on
 * through shared preferences and moves the fix so each layer fetches the tile under it, then
 * repeats with no network.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.TestHost;

import microsoft.mappoint.TileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

/**
 * The map's tile layers: the online base map and weather tiles from their servers (the loopback
 * stand-in), terrain shading made from the terrain data, and the folders the tiles are kept in.
 */
@RunWith(AppTestRunner.class)
public class TileLayersTest {

	private static final double LAT = 47.55, LON = -122.25;

	/** The tile (x, y counted from the north) the given point lies in at zoom 11. */
	private static Point tile(double lat, double lon) {
		Point p = TileSystem.LatLongToPixelXY(lat, lon, 11, null);
		// Pixel coordinates at zoom 11 span 2048 tiles of 256 pixels each, so integer division
		// gives the tile column and the row counted from the north.
		return new Point(p.x / 256, p.y / 256);
	}

	private static File cached(String layer, Point t) {
		// Files are laid out as layer/zoom/x/y.png, for example ".basemap/11/x/y.png" under the
		// app's data folder.
		return new File(Application.getInstance().dataDir, layer + "/11/" + t.x + "/" + t.y + ".png");
	}

	/** Frames and time until the tile file appears (tiles load on the providers' threads). */
	static void drawUntil(MapView2 v, File file) throws Exception {
		// Up to 40 rounds of one frame plus 200 ms gives about 8 s of simulated time for the
		// loading threads to write the file.
		for (int i = 0; i < 40 && !file.exists(); i++) {
			MapHost.frame(v);
			TestHost.elapse(200);
		}
		assertTrue(file.getPath(), file.exists());
		TestHost.elapse(200);
	}

	/** Whether the map's tile layer draws the tile kept in the file, within a few frames. */
	static boolean tilesShow(MapView2 v, File file) throws Exception {
		for (int i = 0; i < 20; i++) {
			// A drawn tile appears in the frame's description with the path of the file it was
			// decoded from. Up to 20 frames, 4 s in all, are tried before this gives up.
			if (MapHost.tiles(v).contains("Bitmap for file:" + file.getPath())) {
				return true;
			}
			MapHost.frame(v);
			TestHost.elapse(200);
		}
		return false;
	}

	/**
	 * The zoom 10 terrain tile around the point in the native library's grid format, with the
	 * height (m) given for each row and column.
	 */
	public static void writeTerrain(double lat, double lon, IntBinaryOperator height) throws Exception {
		Point p = TileSystem.LatLongToPixelXY(lat, lon, 10, null);
		// Terrain files count rows from the south, and zoom 10 has 1024 rows, so north row 0
		// becomes 1023 and row 1023 becomes 0.
		int x = p.x / 256, yFromSouth = (1 << 10) - 1 - p.y / 256;
		File file = new File(Application.getInstance().dataDir, "terrain/10/" + x + "/" + yFromSouth + ".ter");
		file.getParentFile().mkdirs();
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			for (int row = 0; row < 256; row++) {
				for (int col = 0; col < 256; col++) {
					int h = height.applyAsInt(row, col);
					// Each height is written as two bytes, low byte first, for 256 by 256 samples
					// row by row. For example 1500 (0x05DC) is written as 0xDC, then 0x05.
					out.write(h & 0xff);
					out.write(h >> 8);
				}
			}
		}
	}

	private static int colourAt(File png, double lat, double lon) throws Exception {
		BufferedImage img = ImageIO.read(png);
		Point p = TileSystem.LatLongToPixelXY(lat, lon, 11, null);
		// The remainder of the zoom 11 pixel coordinate is the pixel's place within its own tile.
		return img.getRGB(p.x % 256, p.y % 256);
	}

	@Test
	public void tileLayersComeFromTheirServersAndTheTerrainAndStayOnDisk() throws Exception {
		MapFragment f = MapHost.open();
		MapView2 v = f.mapView;
		MapHost.fix(LAT, LON, 0, 0, 100);
		// Heights rising from sea level in the west to 1500 m in the east.
		writeTerrain(LAT, LON, (row, col) -> col * 6 + (row % 16) * 4);
		// Each layer's file for the aircraft's position is found from this one tile.
		Point centre = tile(LAT, LON);

		// The base map comes from the tile server and is kept under the app's data folder.
		File base = cached(".basemap", centre);
		drawUntil(v, base);
		assertTrue(tilesShow(v, base));

		// Radar and infrared satellite tiles from the weather tile server: the sample echo east
		// of the aircraft is red at its heart (47 dBZ), the cloud tops over it a translucent grey.
		PreferenceManager.getDefaultSharedPreferences(f.getActivity()).edit()
				.putBoolean("layer_showNEXRAD", true).putBoolean("layer_showSatIR", true).commit();
		// The radar and cloud tiles are taken at a point east of the aircraft, and the fix moves
		// there so the layers request that tile.
		File radar = cached(".nexrad", tile(47.60, -122.05));
		MapHost.fix(47.60, -122.05, 0, 0, 100);
		drawUntil(v, radar);
		assertEquals(0xE0FF0000, colourAt(radar, 47.60, -122.05));
		File clouds = cached(".satir", tile(47.60, -122.05));
		drawUntil(v, clouds);
		int cloud = colourAt(clouds, 47.60, -122.05);
		// This passes when the alpha byte is non-zero and the blue byte equals the green byte. The
		// >>> shift keeps the alpha unsigned.
		assertTrue(Integer.toHexString(cloud), cloud >>> 24 > 0 && (cloud & 0xFF) == (cloud >> 8 & 0xFF));
		// The fix moves back so the terrain tile requested is the centre one the terrain was
		// written for.
		MapHost.fix(LAT, LON, 0, 0, 100);

		// Terrain shading is made from the terrain data and kept like the others.
		PreferenceManager.getDefaultSharedPreferences(f.getActivity()).edit()
				.putBoolean("layer_showTerrainMap", true).commit();
		File terrain = cached(".terrain", centre);
		drawUntil(v, terrain);
		assertNotEquals(0xFF80AEFF, colourAt(terrain, LAT, LON));

		// Offline, a new map screen still shows the base map from its folder.
		ConnectivityManager cm = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the new screen cannot reach the server, so the base tile must
		// come from the file kept earlier. The other layers are switched off before the new screen
		// opens.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		PreferenceManager.getDefaultSharedPreferences(f.getActivity()).edit()
				.putBoolean("layer_showTerrainMap", false).putBoolean("layer_showNEXRAD", false)
				.putBoolean("layer_showSatIR", false).commit();
		// A fresh MapActivity gets its own map view, which has not drawn the base tile before.
		Activity again = Robolectric.buildActivity(MapActivity.class).setup().get();
		TestHost.elapse(1500);
		MapView2 offline = ((MapFragment) again.getFragmentManager().findFragmentByTag("left")).mapView;
		assertTrue(tilesShow(offline, base));
	}
}
