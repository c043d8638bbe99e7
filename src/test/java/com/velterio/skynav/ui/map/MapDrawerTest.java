/*
 * Opens the map activity in its phone layout, drives the navigation drawer's ListView by item
 * title and reads back the intent each click started. Two status lines in the drawer are checked
 * against the subscription expiry and the downloads state, formatted with the same MMM dd yyyy
 * pattern. The updates alert is then followed to the screen it opens.
 */
package com.velterio.skynav.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.FlyMenuActivity;
import com.velterio.skynav.PlanMenuActivity;
import com.velterio.skynav.PreferencesActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.alerts.AlertManager;
import com.velterio.skynav.alerts.AlertsTest;
import com.velterio.skynav.billing.SelectProductActivity;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.ui.downloads.MyDownloadsActivity3;
import com.velterio.skynav.ui.downloads.SelectUpdatesActivity;
import com.velterio.skynav.ui.gpstracks.ListGpsTracksActivity;
import com.velterio.skynav.webservices.Downloadable;
import com.velterio.skynav.webservices.DownloadableFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import standin.DownloadsService;

/**
 * The map's navigation drawer: its items and its two status lines.
 */
@RunWith(AppTestRunner.class)
public class MapDrawerTest {

	@After
	public void leaveTheScreens() {
		// Leaves the map screens after every test, so the next one starts from a new activity.
		MapScreen.leave();
	}

	private static void click(MapActivity map, String item) throws Exception {
		ListView items = (ListView) map.findViewById(R.id.lvMenu);
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by equals against the title, so the adapter's items must be the
			// title strings themselves.
			if (items.getItemAtPosition(i).equals(item)) {
				Shadows.shadowOf(items).performItemClick(i);
				// 200 ms lets the click's work finish before the caller reads the started
				// activities.
				TestHost.elapse(200);
				return;
			}
		}
		// A missing title fails the test and names the title that was not found.
		throw new AssertionError("No drawer item " + item);
	}

	/** Taps the drawer item and gives what it asked Android to start. */
	private static Intent pick(MapActivity map, String item) throws Exception {
		// The next started intent is removed as it is read, so each pick sees only its own click;
		// if the click started nothing it is null, and screen then throws.
		click(map, item);
		return Shadows.shadowOf(map).getNextStartedActivity();
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void eachItemOpensItsScreen() throws Exception {
		DownloadsService.resetAutoUpdates();
		MapActivity map = MapScreen.phone().get();
		assertEquals(FlyMenuActivity.class.getName(), screen(pick(map, "Fly")));
		assertEquals(PlanMenuActivity.class.getName(), screen(pick(map, "Plan")));
		assertEquals(MyDownloadsActivity3.class.getName(), screen(pick(map, "Select Data")));
		assertEquals(SelectUpdatesActivity.class.getName(), screen(pick(map, "Download Updates")));
		assertEquals(SelectProductActivity.class.getName(), screen(pick(map, "Renew Subscription")));
		assertEquals(ListGpsTracksActivity.class.getName(), screen(pick(map, "Recorded Flights")));
		// The hangar item opens a web link with ACTION_VIEW rather than a screen in the app.
		Intent hangar = pick(map, "Naviator Hangar");
		assertEquals(Intent.ACTION_VIEW, hangar.getAction());
		assertEquals("http://hangar.example/", hangar.getDataString());
		assertEquals(PreferencesActivity.class.getName(), screen(pick(map, "Settings")));
		Intent help = pick(map, "Help");
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https://www.manual.example/help/UserManual.pdf", help.getDataString());
	}

	@Test
	public void theStatusLinesTellTheExpiryAndTheUpdatesWhoseAlertOpensThem() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		// The alert manager is destroyed first, so an alert left by an earlier test cannot be the
		// one found below.
		AlertManager.getInstance().destroy();
		DownloadsService.resetAutoUpdates();
		MapActivity map = MapScreen.phone().get();
		TestHost.elapse(1000);
		TextView expiry = (TextView) map.findViewById(R.id.txtSubStatus);
		// Formatted with the same pattern and Locale.US, so the expected text matches whatever
		// expiry UserComponent reports.
		assertEquals("Subscription expires " + new SimpleDateFormat("MMM dd yyyy", Locale.US)
				.format(new UserComponent().getSubscriptionExpiryDate(false)), expiry.getText().toString());
		TextView updates = (TextView) map.findViewById(R.id.txtUpdatesAvailable);
		assertEquals("Updates Available", updates.getText().toString());
		assertEquals(Color.RED, updates.getCurrentTextColor());

		View alert = AlertsTest.shownAlert("Data Updates Available");
		assertNotNull(alert);
		// Tapping the alert starts the updates screen directly, without going through the drawer.
		alert.performClick();
		TestHost.elapse(1000);
		assertEquals(SelectUpdatesActivity.class.getName(), screen(Shadows.shadowOf(map).getNextStartedActivity()));
	}

	@Test
	public void withCurrentDataTheDrawerTellsUntilWhenItIsValid() throws Exception {
		DownloadsService.resetAutoUpdates();
		TestHost.signedIn(true);
		DownloadComponent downloads = new DownloadComponent();
		downloads.setAutoUpdate(163, true);
		String validUntil = null;
		// Every file of each auto-updated product is recorded as held, and the last non-null
		// EndDate becomes the expected date; with none, validUntil stays null and the text would
		// have to read Data valid until null.
		for (Downloadable product : downloads.getAutoUpdateProducts()) {
			for (DownloadableFile file : product.Files) {
				DownloadableData.getInstance().addRecord(product, file);
				if (file.EndDate != null) {
					validUntil = new SimpleDateFormat("MMM dd yyyy", Locale.US).format(file.EndDate);
				}
			}
		}
		MapActivity map = MapScreen.start().get();
		TestHost.elapse(1000);
		DownloadsService.resetAutoUpdates();
		assertEquals("Data valid until " + validUntil, ((TextView) map.findViewById(R.id.txtUpdatesAvailable)).getText().toString());
		pick(map, "Download Updates");
		// With all data current, Download Updates shows this toast.
		assertEquals("No updates are available", ShadowToast.getTextOfLatestToast());
	}
}
