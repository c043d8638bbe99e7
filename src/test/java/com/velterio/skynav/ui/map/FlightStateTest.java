/*
 * Builds a terminal procedures database for Paine Field holding its diagram and one approach,
 * registers it as download 163, and writes both chart files under the cycle's folder. The first
 * test feeds the map a series of fixes and checks that only a real landing, fast enough before
 * slowing on the field, opens the diagram's PDF. The second sets the picked chart's record id and
 * checks that the map's chart button appears, opens that approach's PDF and hides again on a long
 * press.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.webservices.Downloadable;
import com.velterio.skynav.webservices.DownloadableFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * What the map does with the flight's state: the airport diagram after landing, and the button of
 * the approach chart picked for the flight.
 */
@RunWith(AppTestRunner.class)
public class FlightStateTest {

	/**
	 * Paine Field's point; the fixes are placed on it or south of it, tracking north.
	 */
	private static final double KPAE_LAT = 47.9063, KPAE_LON = -122.2816;

	/**
	 * A terminal procedures download (d-TPP, downloadable 163) with Paine Field's airport diagram
	 * and an approach, installed as a finished download installs it, with the diagram's chart file
	 * already fetched for the cycle.
	 */
	private static File installProcedures() throws Exception {
		Application app = Application.getInstance();
		// The database goes under the external folder while the chart files go under the data
		// folder.
		File db = new File(app.externalDir, "dtpp.db");
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
		d.execSQL("CREATE TABLE cycle_data (cycle_num TEXT, effective_date TEXT, end_date TEXT)");
		// Cycle number 2401 names the folder the chart files are read from, dtpp/2401.
		d.execSQL("INSERT INTO cycle_data VALUES ('2401', '2024-01-25 09:01:00', '2024-02-22 09:01:00')");
		d.execSQL("CREATE TABLE dtpp (_id INTEGER PRIMARY KEY, state_code TEXT, faa_ident TEXT, chart_code TEXT, city_name TEXT, "
				+ "airport_name TEXT, icao_ident TEXT, chart_seq TEXT, volume TEXT, user_action TEXT, pdf_name TEXT, chart_name TEXT, rotation REAL)");
		// Each entry is _id, chart_code, pdf_name and chart_name; _id 2, the approach, is the
		// record the second test picks.
		Object[][] charts = { { 1, "APD", "00145AD.PDF", "AIRPORT DIAGRAM" }, { 2, "IAP", "00145IL16R.PDF", "ILS OR LOC RWY 16R" } };
		for (Object[] chart : charts) {
			ContentValues row = new ContentValues();
			row.put("_id", (Integer) chart[0]);
			row.put("state_code", "WA");
			row.put("faa_ident", "PAE");
			row.put("chart_code", (String) chart[1]);
			row.put("city_name", "EVERETT");
			row.put("airport_name", "SNOHOMISH COUNTY (PAINE FLD)");
			row.put("icao_ident", "KPAE");
			row.put("pdf_name", (String) chart[2]);
			row.put("chart_name", (String) chart[3]);
			row.put("rotation", 0f);
			d.insert("dtpp", null, row);
		}
		d.close();

		Downloadable download = new Downloadable();
		download.DownloadableID = 163;
		download.ProductTypeID = 5;
		download.Title = "Terminal procedures";
		download.Description = "Sample terminal procedures";
		DownloadableFile file = new DownloadableFile();
		file.FileID = 163;
		file.DownloadableID = 163;
		file.Filename = "dtpp.db";
		file.InstallLocation = "dtpp.db";
		file.EffectiveDate = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
		download.Files = new DownloadableFile[] { file };
		DownloadableData.getInstance().addRecord(download, file);

		// The path is the cycle number followed by the row's pdf_name.
		File diagram = new File(app.dataDir, "dtpp/2401/00145AD.PDF");
		diagram.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(diagram)) {
			// The file holds only a PDF header line; the tests check the intent that opens it, not
			// its content.
			out.write("%PDF-1.4 sample airport diagram\n".getBytes("US-ASCII"));
		}
		try (FileOutputStream out = new FileOutputStream(new File(app.dataDir, "dtpp/2401/00145IL16R.PDF"))) {
			out.write("%PDF-1.4 sample approach\n".getBytes("US-ASCII"));
		}
		return diagram;
	}

	private static Intent started(MapFragment f) {
		// The next activity the map's host started, or null if none, which the first check relies
		// on.
		return Shadows.shadowOf(f.getActivity()).getNextStartedActivity();
	}

	@Test
	public void afterLandingTheAirportDiagramOpens() throws Exception {
		MapFragment f = MapHost.open();
		File diagram = installProcedures();
		PreferenceManager.getDefaultSharedPreferences(f.getActivity()).edit().putBoolean("autoShowAptDiagram", true).commit();
		TestHost.elapse(200);

		// Rolling out at 40 kt is no landing: the aircraft never flew.
		MapHost.fix(KPAE_LAT - 0.01, KPAE_LON, 20.6f, 0, 180);
		TestHost.elapse(1200);
		MapHost.fix(KPAE_LAT, KPAE_LON, 5f, 0, 180);
		TestHost.elapse(1200);
		assertNull(started(f));

		// Above 50 kt, then below 30 kt on the runway.
		MapHost.fix(KPAE_LAT - 0.02, KPAE_LON, 36f, 0, 400);
		TestHost.elapse(1200);
		MapHost.fix(KPAE_LAT, KPAE_LON, 8f, 0, 180);
		TestHost.elapse(1200);
		Intent shown = started(f);
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		assertEquals("application/pdf", shown.getType());
		// The intent names the diagram file by path and is typed as a PDF.
		assertEquals(diagram.getPath(), shown.getData().getPath());
	}

	@Test
	public void thePickedApproachChartHasItsButtonOnTheMap() throws Exception {
		MapFragment f = MapHost.open();
		installProcedures();
		View button = f.getView().findViewById(R.id.btnTpp);
		// The button stays hidden until a chart is picked.
		assertEquals(View.INVISIBLE, button.getVisibility());

		// The chart picked on the procedures screen (its record id).
		Application.getInstance().altitudeSource = 2;
		TestHost.elapse(700);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent shown = started(f);
		assertEquals("application/pdf", shown.getType());
		assertTrue(shown.getData().getPath().endsWith("dtpp/2401/00145IL16R.PDF"));

		// A long press puts the chart away.
		button.performLongClick();
		// After the long press the map gets 700 ms to hide the button again.
		TestHost.elapse(700);
		assertEquals(View.INVISIBLE, button.getVisibility());
	}
}
