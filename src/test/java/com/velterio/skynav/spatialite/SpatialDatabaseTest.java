package com.velterio.skynav.spatialite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velterio.skynav.AppTestRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A database built from src/main/sql, written and read through the app's SpatiaLite classes: text
 * keeps its characters, and SQL errors come back as text from execNonQuery and as an exception
 * from query, as the data classes expect.
 */
@RunWith(AppTestRunner.class)
public class SpatialDatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesGoThroughAndErrorsComeBackAsText() throws Exception {
		File file = folder.newFile("userwp.db");
		Files.copy(new File("target/aapt/assets/userwp.db").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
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
