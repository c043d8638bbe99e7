/*
 * Clicks fly menu items by preference key and checks which screen each one starts, after TestHost
 * sets the sign-in state. The approach plate item is tried twice. With no database it shows a
 * dialog and starts nothing. Once a plates file and a matching download record exist, it opens the
 * states list. A second test shows that with sign-in false every item only toasts the
 * expired-trial message and opens no dialog.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.DialogFragment;
import android.widget.TextView;

import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.ui.dtpp.DTPPStatesActivity;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;
import com.velterio.skynav.ui.routes.ListRoutesTabActivity;
import com.velterio.skynav.webservices.Downloadable;
import com.velterio.skynav.webservices.DownloadableFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

/**
 * The fly menu that the map's drawer opens.
 */
@RunWith(AppTestRunner.class)
public class FlyMenuTest {

	@Test
	public void itemsOpenTheirScreens() throws Exception {
		TestHost.signedIn(true);
		// Screens not declared in the manifest would not start
		Shadows.shadowOf(Application.getInstance()).checkActivities(true);
		FlyMenuActivity menu = Robolectric.buildActivity(FlyMenuActivity.class).setup().get();

		TestHost.click(menu, "activeRoute");
		assertEquals(ActiveRouteActivity.class.getName(), TestHost.nextStarted(menu));
		TestHost.click(menu, "routes");
		assertEquals(ListRoutesTabActivity.class.getName(), TestHost.nextStarted(menu));

		// No approach plate database yet
		TestHost.click(menu, "tpp");
		// The dialog is added through a fragment transaction, which only reaches the manager's
		// fragment list after this call.
		menu.getFragmentManager().executePendingTransactions();
		DialogFragment dialog = (DialogFragment) menu.getFragmentManager().getFragments().get(0);
		assertEquals("Database Not Found", ((TextView) dialog.getDialog().findViewById(R.id.txtTitle)).getText().toString());
		// A null here also proves the tap did not start a screen behind the dialog.
		assertNull(TestHost.nextStarted(menu));

		// Installed as a finished download installs it
		File plates = new File(com.velterio.skynav.Application.getInstance().externalDir, "dtpp.db");
		// An empty file is created in the external directory, and then a download record naming it
		// as its install location is added.
		plates.createNewFile();
		Downloadable download = new Downloadable();
		download.DownloadableID = 163;
		DownloadableFile file = new DownloadableFile();
		file.FileID = 2;
		file.DownloadableID = 163;
		file.Filename = "dtpp.db";
		file.InstallLocation = "dtpp.db";
		// 3600 * 1000 ms is one hour, so the file's effective date lies in the past.
		file.EffectiveDate = new Date(System.currentTimeMillis() - 3600 * 1000);
		DownloadableData.getInstance().addRecord(download, file);
		TestHost.click(menu, "tpp");
		assertEquals(DTPPStatesActivity.class.getName(), TestHost.nextStarted(menu));
	}

	@Test
	public void anExpiredTrialKeepsTheItemsShut() throws Exception {
		TestHost.signedIn(false);
		FlyMenuActivity menu = Robolectric.buildActivity(FlyMenuActivity.class).setup().get();
		for (String item : new String[] { "activeRoute", "routes", "tpp", "search" }) {
			// Reset on each pass so that the toast read below is the one this item raised, not one
			// left over from the previous item.
			ShadowToast.reset();
			TestHost.click(menu, item);
			assertNull(TestHost.nextStarted(menu));
			assertEquals(menu.getString(R.string.your_trial_period_has_expired), ShadowToast.getTextOfLatestToast());
		}
		// No item left a dialog fragment behind.
		assertEquals(0, menu.getFragmentManager().getFragments().size());
	}
}
