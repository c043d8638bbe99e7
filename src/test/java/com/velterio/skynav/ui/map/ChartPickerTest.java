/*
 * Builds chart databases on disk as a finished download would leave them and registers them with
 * the downloads data. The tests then open the picker from the map's menu and check the list it
 * offers, the layers each button turns on and off, and that chart tiles reach the map's tile
 * layer. A picked chart is kept by title in preferences and restored by a new map screen. A
 * subscription that lapsed after sign-in leaves the list with one entry and refuses the chart
 * layers with a toast.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.ui.map.overlays.OverlayFactory.MapLayer;
import com.velterio.skynav.ui.map.tileserver.TileServerFactory;
import com.velterio.skynav.webservices.Downloadable;
import com.velterio.skynav.webservices.DownloadableFile;

import microsoft.mappoint.TileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

import standin.AccountService;

/**
 * The chart picker of the map's menu: base maps and the downloaded charts under the view, the
 * chart layers drawn from the chart databases, the choice kept and restored, and charts only with
 * a subscription.
 */
@RunWith(AppTestRunner.class)
public class ChartPickerTest {

	/**
	 * The map is fixed here, and the Seattle sectional and en route chart are built around this
	 * point.
	 */
	private static final double LAT = 47.55, LON = -122.25;

	private static byte[] png(int argb) throws Exception {
		// One colour over a 256 x 256 tile, written as real PNG bytes so the tile layer has an
		// image to decode and report as "Bitmap for N bytes".
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 256; x++) {
				img.setRGB(x, y, argb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * A chart database (.chart2; product 3 sectional, 6 IFR en route) of 3 x 3 zoom 11 tiles around the point, installed as a
	 * finished chart download installs it: the file under the data folder, its row in the
	 * downloads database, and the chart layers told to read it again.
	 */
	private static void installChart(int fileId, String title, int productType, double lat, double lon) throws Exception {
		// Column is pixel x / 256. Rows are stored counted from the bottom of the 2^11 = 2048
		// rows, so a top-counted row r becomes 2047 − r; pixel y 180000 is row 703 from the top
		// and is stored as 1344.
		Point p = TileSystem.LatLongToPixelXY(lat, lon, 11, null);
		int cx = p.x / 256, cy = (1 << 11) - 1 - p.y / 256;
		String location = "charts/" + title + ".chart2";
		File file = new File(Application.getInstance().dataDir, location);
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The tiles and bounds tables the chart readers query; tile_collar_data stays null for
		// every row.
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB, tile_collar_data BLOB)");
		db.execSQL("CREATE TABLE bounds (zoom INTEGER, minX INTEGER, maxX INTEGER, minY INTEGER, maxY INTEGER, collared INTEGER)");
		byte[] tile = png(0xFF9CC89C);
		for (int x = cx - 1; x <= cx + 1; x++) {
			for (int y = cy - 1; y <= cy + 1; y++) {
				ContentValues row = new ContentValues();
				row.put("zoom_level", 11);
				row.put("tile_column", x);
				row.put("tile_row", y);
				row.put("tile_data", tile);
				db.insert("tiles", null, row);
			}
		}
		// Bounds give the same 3 x 3 block at zoom 11, with collared set to 0.
		db.execSQL("INSERT INTO bounds VALUES (11, ?, ?, ?, ?, 0)", new Object[] { cx - 1, cx + 1, cy - 1, cy + 1 });
		db.close();

		Downloadable download = new Downloadable();
		// File 71 becomes downloadable 571, so each chart gets its own download record.
		download.DownloadableID = 500 + fileId;
		download.ProductTypeID = productType;
		download.Title = title;
		download.Description = "Sample sectional chart";
		DownloadableFile f = new DownloadableFile();
		f.FileID = fileId;
		f.DownloadableID = download.DownloadableID;
		f.Filename = title + ".chart2";
		f.InstallLocation = location;
		// Effective from one day before now.
		f.EffectiveDate = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
		download.Files = new DownloadableFile[] { f };
		DownloadableData.getInstance().addRecord(download, f);
		TileServerFactory.initializeTileData();
	}

	private static SelectChartMenuDialogFragment openPicker(MapFragment f) throws Exception {
		// Waits 300 ms for the dialog fragment to be added, then finds it among the fragments.
		Shadows.shadowOf(f.getActivity()).clickMenuItem(R.id.mnuSelectChart);
		TestHost.elapse(300);
		for (android.app.Fragment shown : f.getFragmentManager().getFragments()) {
			if (shown instanceof SelectChartMenuDialogFragment) {
				return (SelectChartMenuDialogFragment) shown;
			}
		}
		throw new AssertionError("no chart picker");
	}

	private static ListView charts(SelectChartMenuDialogFragment picker) {
		ListView list = (ListView) picker.getView().findViewById(R.id.listView);
		// A ListView creates its child views only once measured and laid out; getChildAt(1) in the
		// item click below needs them.
		list.measure(0, 0);
		list.layout(0, 0, 400, 2000);
		return list;
	}

	/** Frames until the map's tile layer draws tiles decoded from a chart database. */
	private static boolean chartTilesShow(MapView2 v) throws Exception {
		// Up to 20 frames 200 ms apart, 4 s in all; (?s) lets the pattern span the description's
		// many lines.
		for (int i = 0; i < 20; i++) {
			if (MapHost.tiles(v).matches("(?s).*Bitmap for \\d+ bytes.*")) {
				return true;
			}
			MapHost.frame(v);
			TestHost.elapse(200);
		}
		return false;
	}

	@Test
	public void thePickerOffersChartsUnderTheViewAndKeepsTheChoice() throws Exception {
		MapFragment f = MapHost.open();
		installChart(71, "Seattle SEC", 3, LAT, LON);
		// Klamath Falls lies far south of the view, so the list leaves it out: "None", then the
		// sectional, then the en route chart.
		installChart(72, "Klamath Falls SEC", 3, 42.2, -121.7);
		installChart(73, "L-01", 6, LAT, LON);
		MapHost.fix(LAT, LON, 0, 0, 100);
		MapHost.frame(f.mapView);

		SelectChartMenuDialogFragment picker = openPicker(f);
		assertTrue(picker.mBtnBaseMap.isChecked());
		ListView list = charts(picker);
		assertEquals(3, list.getCount());
		assertEquals("None", list.getItemAtPosition(0));
		assertEquals("Seattle SEC", ((Chart) list.getItemAtPosition(1)).title);
		assertEquals("L-01", ((Chart) list.getItemAtPosition(2)).title);

		// VFR charts: the seamless layer draws the sectional's tiles.
		picker.mBtnVfr.performClick();
		// The VFR choice is kept under layer_showVfrTac and replaces the base map with VFR_TAC.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(f.getActivity()).getBoolean("layer_showVfrTac", false));
		assertTrue(f.mapView.getOverlayFactory().isOverlayEnabled(MapLayer.VFR_TAC));
		assertFalse(f.mapView.getOverlayFactory().isOverlayEnabled(MapLayer.BASE_MAP));
		assertTrue(chartTilesShow(f.mapView));

		// IFR low: the en route chart's tiles.
		picker.mBtnIfrLo.performClick();
		// Choosing IFR low turns VFR off, so only one chart layer is on at a time.
		assertTrue(f.mapView.getOverlayFactory().isOverlayEnabled(MapLayer.IFR_LO));
		assertFalse(f.mapView.getOverlayFactory().isOverlayEnabled(MapLayer.VFR_TAC));
		assertTrue(chartTilesShow(f.mapView));
		picker.dismiss();

		// The single chart replaces the layers, and is kept by its title.
		picker = openPicker(f);
		list = charts(picker);
		// Position 1 is the Seattle sectional, since "None" holds position 0.
		list.performItemClick(list.getChildAt(1), 1, 1);
		TestHost.elapse(300);
		assertEquals("Seattle SEC", PreferenceManager.getDefaultSharedPreferences(f.getActivity()).getString("activeChart", null));
		assertFalse(f.mapView.getOverlayFactory().isOverlayEnabled(MapLayer.VFR_TAC));
		assertTrue(chartTilesShow(f.mapView));

		// A new map screen shows the same chart again.
		Activity again = Robolectric.buildActivity(MapActivity.class).setup().get();
		// Gives the new screen 1500 ms to build its map fragment and restore the kept chart before
		// its tiles are checked.
		TestHost.elapse(1500);
		MapFragment restored = (MapFragment) again.getFragmentManager().findFragmentByTag("left");
		assertTrue(chartTilesShow(restored.mapView));
		SelectChartMenuDialogFragment shown = openPicker(restored);
		assertEquals("Seattle SEC", shown.mActiveChart.title);
	}

	@Test
	public void aerialShowsTheImageryTilesOfTheView() throws Exception {
		MapFragment f = MapHost.open();
		MapHost.fix(LAT, LON, 0, 0, 100);
		openPicker(f).mBtnAerialMap.performClick();
		assertTrue(f.mapView.getOverlayFactory().isOverlayEnabled(MapLayer.AERIAL_MAP));
		// Aerial tiles are read from .aerial/zoom/x/y.jpeg, with rows counted from the top, unlike
		// the chart databases above.
		int z = f.mapView.getZoomLevel();
		Point p = TileSystem.LatLongToPixelXY(LAT, LON, z, null);
		File tile = new File(Application.getInstance().dataDir, ".aerial/" + z + "/" + p.x / 256 + "/" + p.y / 256 + ".jpeg");
		TileLayersTest.drawUntil(f.mapView, tile);
		assertTrue(TileLayersTest.tilesShow(f.mapView, tile));
	}

	@Test
	public void withoutASubscriptionThePickerOffersNoChartsAndRefusesTheChartLayers() throws Exception {
		TestHost.signedIn(true);
		// The chart is installed while the account is paid; the account's answer then changes and
		// the expiry is fetched again before the map opens.
		installChart(71, "Seattle SEC", 3, LAT, LON);
		// The subscription has lapsed since sign-in: the account's answer says so.
		AccountService.setPaid(AccountService.EMAIL, false);
		new UserComponent().getSubscriptionExpiryDate(true);
		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		TestHost.elapse(1500);
		MapFragment f = (MapFragment) map.getFragmentManager().findFragmentByTag("left");
		MapHost.fix(LAT, LON, 0, 0, 100);

		SelectChartMenuDialogFragment picker = openPicker(f);
		// A single entry: the installed chart is not offered.
		assertEquals(1, charts(picker).getCount());
		picker.mBtnIfrLo.performClick();
		assertEquals("Error: VFR and IFR map layers require a valid subscription", ShadowToast.getTextOfLatestToast());
		// The refused layer leaves the base map on and stores no chart.
		assertTrue(f.mapView.getOverlayFactory().isOverlayEnabled(MapLayer.BASE_MAP));
		assertFalse(f.mapView.getOverlayFactory().isOverlayEnabled(MapLayer.IFR_LO));
		assertNull(PreferenceManager.getDefaultSharedPreferences(map).getString("activeChart", null));
	}
}
