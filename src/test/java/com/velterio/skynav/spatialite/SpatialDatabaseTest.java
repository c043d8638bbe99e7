package com.velterio.skynav.spatialite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velterio.skynav.AppTestRunner;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.io.WKBReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

/**
 * The databases built from src/main/sql, opened and queried through the app's SpatiaLite classes
 * as the data classes do.
 */
@RunWith(AppTestRunner.class)
public class SpatialDatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void navigationSampleAnswersSpatialQueries() throws Exception {
		SpatialDatabase db = SpatialDatabase.openEncryptedDatabase("target/downloads/navdata.db");
		assertNotNull(db);

		SpatialCursor c = db.query("SELECT *, X(lat_lon) AS lon, Y(lat_lon) AS lat FROM airport WHERE "
				+ "ROWID IN (SELECT pkid FROM idx_airport_lat_lon WHERE xmin > -122.35 AND xmax < -122.25 "
				+ "AND ymin > 47.40 AND ymax < 47.50)");
		assertTrue(c.moveToNext());
		assertEquals("KSEA", c.getString(1));
		assertEquals("", c.getString(3));		// NULL site_num
		assertNull(c.getInt(24));				// NULL pattern altitude
		assertTrue(c.getBool(13));				// open_to_public 1
		assertEquals(-122.3093, c.getDouble(c.getColumnIndex("lon")), 1e-9);
		assertEquals(47.449, c.getDouble("lat"), 1e-9);
		assertFalse(c.moveToNext());
		c.close();

		c = db.query("SELECT AsBinary(geometry) FROM airspace WHERE ROWID IN (SELECT pkid FROM idx_airspace_geometry "
				+ "WHERE MBRIntersects(BuildMBR(-122.5, 47.6, -122.0, 47.3), BuildMBR(xmin, ymin, xmax, ymax)))");
		assertTrue(c.moveToNext());
		MultiPolygon area = (MultiPolygon) new WKBReader().read(c.getBlob(0));
		assertEquals(7, area.getNumPoints());
		c.close();
		db.close();
	}

	@Test
	public void writesGoThroughAndErrorsComeBackAsText() throws Exception {
		File file = folder.newFile("userwp.db");
		Files.copy(new File("target/aapt/assets/userwp.db").toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		SpatialDatabase db = SpatialDatabase.openDatabase(file.getPath());

		assertNull(db.execNonQuery("INSERT INTO userwp (name, notes, lat_lon) VALUES ('Home', 'Café', GeomFromText('POINT(-122.1 47.6)', 4326));"));
		assertNotNull(db.execNonQuery("INSERT INTO nowhere VALUES (1)"));

		SpatialCursor c = db.query("SELECT name, notes FROM userwp WHERE ROWID IN (SELECT pkid FROM idx_userwp_lat_lon "
				+ "WHERE xmin > -122.2 AND xmax < -122.0 AND ymin > 47.5 AND ymax < 47.7)");
		assertTrue(c.moveToNext());
		assertEquals("Home", c.getString(0));
		assertEquals("Café", c.getString(1));
		c.close();

		try {
			db.query("SELECT no_such_column FROM userwp");
			throw new AssertionError("a bad query must throw");
		} catch (Exception expected) {
		}
		db.close();
	}
}
