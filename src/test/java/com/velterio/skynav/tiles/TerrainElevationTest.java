package com.velterio.skynav.tiles;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The ground elevation look-up that Application.onLocationChanged makes, answered from a terrain
 * sample in the native library's grid format (stubs/native/spatial_terrain.c): one zoom 10 tile around
 * Seattle whose heights rise 2 m per column and 1 m per row.
 */
@RunWith(AppTestRunner.class)
public class TerrainElevationTest {

	private static void writeSampleTile(File dataDir, int zoom, int x, int y) throws Exception {
		File file = new File(dataDir, "terrain/" + zoom + "/" + x + "/" + y + ".ter");
		file.getParentFile().mkdirs();
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			for (int row = 0; row < 256; row++) {
				for (int col = 0; col < 256; col++) {
					int h = 2 * col + row;
					out.write(h & 0xff);
					out.write(h >> 8);
				}
			}
		}
	}

	@Test
	public void elevationComesFromTheTerrainSample() throws Exception {
		Application app = Application.getInstance();
		app.initApplication();
		double lat = 47.449, lon = -122.309;
		double mx = MercatorProjection.lonToX(lon), my = MercatorProjection.latToY(lat);
		// Tile numbers as TerrainTileServer counts them: y from the south.
		int zoom = 10;
		android.graphics.Point tile = TileUtility.pixelsToTile(TileUtility.metersToPixels(mx, my, zoom).x,
				TileUtility.metersToPixels(mx, my, zoom).y, 256);
		writeSampleTile(app.dataDir, zoom, tile.x, tile.y);

		PointF px = TileUtility.metersToTilePixelsF(mx, my, tile.x, tile.y, zoom);
		String dir = app.dataDir.getPath() + "/";
		assertEquals(2 * px.x + px.y, TerrainTileServer.getElevation(dir, lat, lon), 0.05);
		// No terrain there: the marker the location code checks for.
		assertEquals(-32768.0f, TerrainTileServer.getElevation(dir, -33.9, 151.2), 0);
	}
}
