/*
 * Walks the data catalogue screens and checks how taps change the auto-update set and the
 * installed files. list waits a second and takes the list from the activity's first fragment;
 * titles reads the adapter's items as strings; autoUpdates reads the ids DownloadComponent holds.
 * products opens a product list directly for country 226 and a product type, skipping the screens
 * before it. After the reset and sign-in, product 162 is already set to auto-update and installed,
 * and the tests build on that.
 */
package com.velterio.skynav.ui.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.tiles.BaseMapDownloadActivity;
import com.velterio.skynav.webservices.Downloadable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.DownloadsService;

/**
 * The data catalogue: countries, product types and products, with auto-update turned on and off
 * by a tap, uninstalling from the context menu, and the entries that open the base-map screens.
 */
@RunWith(AppTestRunner.class)
public class SelectDataTest {

	@Before
	public void signIn() throws Exception {
		DownloadsService.resetAutoUpdates();
		TestHost.signedIn(true);
	}

	private static ListView list(Activity activity) throws Exception {
		// The fragment's list fills after the screen starts, so reading it without this wait could
		// find no rows.
		TestHost.settle(1000);
		ListFragment fragment = (ListFragment) activity.getFragmentManager().getFragments().get(0);
		return fragment.getListView();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// String.valueOf turns a null item into "null" instead of throwing.
			titles.add(String.valueOf(adapter.getItem(i)));
		}
		return titles;
	}

	private static List<Integer> autoUpdates() {
		List<Integer> ids = new ArrayList<Integer>();
		for (Downloadable d : new DownloadComponent().getAutoUpdateProducts()) {
			ids.add(d.DownloadableID);
		}
		return ids;
	}

	/** The product list of the product type, opened as the product types screen opens it. */
	private static Activity products(int productTypeId) throws Exception {
		Intent intent = new Intent(Application.getInstance(), ProductListActivity.class);
		intent.putExtra("countryId", 226);
		intent.putExtra("productTypeId", productTypeId);
		return Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
	}

	@Test
	public void aTapOnAProductTurnsItsAutoUpdateOn() throws Exception {
		Activity catalogue = Robolectric.buildActivity(MyDownloadsActivity3.class).setup().get();
		ListView countries = list(catalogue);
		assertEquals("[United States]", titles(countries).toString());
		// Tapping the only country opens its product types.
		Shadows.shadowOf(countries).performItemClick(0);

		Activity types = TestHost.follow(catalogue);
		ListView typeList = list(types);
		assertEquals("[Databases, Sectional Charts, Terminal Procedures, Airport/Facility Directory, Terrain, Base Map, "
				+ "Base Map Tiles]", titles(typeList).toString());
		// Position 2 is Terminal Procedures in the list just checked.
		Shadows.shadowOf(typeList).performItemClick(2);

		Activity plates = TestHost.follow(types);
		assertEquals("Terminal Procedures", plates.getTitle().toString());
		ListView products = list(plates);
		assertEquals("[Terminal Procedures - Washington, Terminal Procedures - Oregon]", titles(products).toString());
		// getChildAt needs the row laid out; position 0 is the Washington row.
		CheckBox washington = (CheckBox) products.getChildAt(0).findViewById(R.id.chkAutoUpdate);
		assertFalse(washington.isChecked());
		Shadows.shadowOf(products).performItemClick(0);
		// The box turns on at once; the 500 ms settle lets the change reach DownloadComponent, so
		// 301 joins 162.
		assertTrue(washington.isChecked());
		TestHost.settle(500);
		assertEquals("[162, 301]", autoUpdates().toString());
	}

	@Test
	public void turningAutoUpdateOffDeletesTheProductsFiles() throws Exception {
		// The database must be installed before the tap so that its removal can be seen.
		assertTrue(Utility.checkDatabaseVersion());
		File navigation = DownloadableData.getInstance().getActiveFile(162);
		ListView products = list(products(2));
		assertTrue(((CheckBox) products.getChildAt(0).findViewById(R.id.chkAutoUpdate)).isChecked());
		// Tapping the checked row turns it off, which empties the auto-update set and deletes the
		// active file.
		Shadows.shadowOf(products).performItemClick(0);
		TestHost.settle(500);

		assertEquals("[]", autoUpdates().toString());
		assertFalse(navigation.exists());
		assertFalse(DownloadableData.getInstance().isDownloadableInstalled(162));
	}

	@Test
	public void uninstallFromTheContextMenuKeepsAutoUpdate() throws Exception {
		File navigation = DownloadableData.getInstance().getActiveFile(162);
		ListView products = list(products(2));
		// A long click opens the context menu; its first entry uninstalls.
		products.getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Uninstall File", String.valueOf(menu.getListView().getAdapter().getItem(0)));
		Shadows.shadowOf(menu.getListView()).performItemClick(0);

		assertFalse(navigation.exists());
		assertFalse(DownloadableData.getInstance().isDownloadableInstalled(162));
		// Uninstalling removes the file and its install record but leaves 162 in the auto-update
		// set.
		assertEquals("[162]", autoUpdates().toString());
	}

	@Test
	public void theBaseMapEntriesOpenTheirScreens() throws Exception {
		Intent intent = new Intent(Application.getInstance(), ProductTypesActivity.class);
		intent.putExtra("countryId", 226);
		Activity types = Robolectric.buildActivity(ProductTypesActivity.class, intent).setup().get();
		// Position 6 is Base Map Tiles, which opens the bulk download screen instead of a product
		// list.
		Shadows.shadowOf(list(types)).performItemClick(6);
		assertEquals(BulkDownloadActivity.class.getName(),
				Shadows.shadowOf(types).getNextStartedActivity().getComponent().getClassName());

		Activity baseMap = products(5);
		// Product type 5's first product opens the base-map screen.
		Shadows.shadowOf(list(baseMap)).performItemClick(0);
		assertEquals(BaseMapDownloadActivity.class.getName(),
				Shadows.shadowOf(baseMap).getNextStartedActivity().getComponent().getClassName());
		TestHost.settle(300);
		// Neither entry adds to the auto-update set.
		assertEquals("[162]", autoUpdates().toString());
	}

	@Test
	public void theInstalledFilesScreenListsTheDatabasesWhenNoChartIsInstalled() throws Exception {
		// The test depends on there being no charts folder.
		assertFalse(new File(Application.getInstance().dataDir, "charts").exists());
		ListView files = Robolectric.buildActivity(InstalledFilesActivity.class).setup().get().getListView();
		List<String> shown = new ArrayList<String>();
		// Only rows laid out as children are read, so an entry beyond them isn't counted.
		for (int i = 0; i < files.getChildCount(); i++) {
			shown.add(((TextView) files.getChildAt(i).findViewById(R.id.downloadTitle)).getText().toString());
		}
		// The title is matched exactly as the screen spells it.
		assertTrue(shown.toString(), shown.contains("NAVIATOR DATABASE"));
	}
}
