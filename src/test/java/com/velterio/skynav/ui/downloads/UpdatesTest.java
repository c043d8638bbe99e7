/*
 * Checks how the app offers updates and starts the download service. A new install without the
 * navigation database gets a prompt on the map, and accepting it leads through Select Updates to
 * an installed database and a finished notification. Leaving the catalogue offers updates only
 * when an auto-update product has one. Select Updates lists the products, downloads only the
 * checked ones and refuses when free space is short; downloadRequest finds the service request the
 * app sent.
 */
package com.velterio.skynav.ui.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.Utility;
import com.velterio.skynav.ui.map.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DownloadsService;

/**
 * Finding and starting updates: the map's prompt on a new install, the check on leaving the
 * catalogue and the list of updates to pick from.
 */
@RunWith(AppTestRunner.class)
public class UpdatesTest {

	@Test
	public void aNewInstallGetsTheNavigationDatabaseFromTheMapsPrompt() throws Exception {
		DownloadsService.resetAutoUpdates();
		TestHost.newInstall(true);
		TestHost.freeSpace(1L << 30);
		// A new install has no current database, and that makes the map show its prompt.
		assertFalse(Utility.checkDatabaseVersion());

		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		TestHost.settle(300);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("Database Update Available", ((TextView) prompt.findViewById(R.id.txtTitle)).getText().toString());
		// Accepting finishes the map and starts Select Updates.
		prompt.findViewById(R.id.btnAccept).performClick();
		assertTrue(map.isFinishing());

		Activity updates = TestHost.follow(map);
		assertTrue(updates instanceof SelectUpdatesActivity);
		TestHost.settle(1000);
		ListView list = ((SelectUpdatesActivity) updates).getListView();
		// Only the navigation database is listed; its size rounds to 0 MB.
		assertEquals(1, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("Navigation Database (0 MB)", row.getText().toString());

		updates.findViewById(R.id.btnDownload).performClick();
		// The toast shows before the service runs; TestHost then runs it with a 20 s limit.
		assertEquals("Download Started", ShadowToast.getTextOfLatestToast());
		ServiceController<DownloadService> service = TestHost.startService(DownloadService.class);
		assertTrue(TestHost.untilStopped(service, 20000));

		// Once the run ends, the database version check passes.
		assertTrue(Utility.checkDatabaseVersion());
		NotificationManager notifications = (NotificationManager) updates.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = Shadows.shadowOf(notifications).getNotification(23);
		assertEquals("The selected updates have finished installing", Shadows.shadowOf(done).getContentText());
	}

	@Test
	public void leavingTheCatalogueOffersTheUpdates() throws Exception {
		DownloadsService.resetAutoUpdates();
		TestHost.signedIn(true);
		Activity catalogue = Robolectric.buildActivity(MyDownloadsActivity3.class).setup().get();
		TestHost.settle(500);
		// Back is pressed only after the catalogue has settled.
		catalogue.onBackPressed();
		TestHost.settle(1000);

		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("Data Updates", ((TextView) prompt.findViewById(R.id.txtTitle)).getText().toString());
		prompt.findViewById(R.id.btnAccept).performClick();
		assertTrue(catalogue.isFinishing());
		assertTrue(TestHost.follow(catalogue) instanceof SelectUpdatesActivity);
	}

	@Test
	public void leavingTheCatalogueWithNothingNewJustCloses() throws Exception {
		DownloadsService.resetAutoUpdates();
		TestHost.signedIn(true);
		// With 162 off, nothing set to auto-update has an update, so back only closes the screen.
		new DownloadComponent().setAutoUpdate(162, false);
		Activity catalogue = Robolectric.buildActivity(MyDownloadsActivity3.class).setup().get();
		TestHost.settle(500);
		catalogue.onBackPressed();
		TestHost.settle(1000);

		assertTrue(catalogue.isFinishing());
		assertNull(Shadows.shadowOf(catalogue).getNextStartedActivity());
	}

	/** The request to start the download service among the services the app asked for. */
	private static Intent downloadRequest() {
		Intent intent;
		// getNextStartedService removes each intent it returns, so this drains the queue up to the
		// first download request; skipped intents are lost to later calls, and null means none was
		// sent.
		while ((intent = Shadows.shadowOf(Application.getInstance()).getNextStartedService()) != null) {
			if ("com.velterio.skynav.ui.downloads.DOWNLOAD_SERVICE".equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private static ListView updates(Activity updates) throws Exception {
		TestHost.settle(1000);
		return ((SelectUpdatesActivity) updates).getListView();
	}

	@Test
	public void selectUpdatesListsTheUpdatesAndDownloadsTheCheckedOnes() throws Exception {
		DownloadsService.resetAutoUpdates();
		TestHost.signedIn(true);
		TestHost.freeSpace(1L << 30);
		// 301 joins 162, so two rows are listed.
		new DownloadComponent().setAutoUpdate(301, true);
		Activity updates = Robolectric.buildActivity(SelectUpdatesActivity.class).setup().get();
		ListView list = updates(updates);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the plates product, checked by default; the tap unchecks it.
		CheckedTextView plates = (CheckedTextView) list.getChildAt(1);
		assertEquals("Terminal Procedures - Washington (0 MB)", plates.getText().toString());
		assertTrue(plates.isChecked());
		Shadows.shadowOf(list).performItemClick(1);
		assertFalse(plates.isChecked());

		updates.findViewById(R.id.btnDownload).performClick();
		// Download finishes the screen and sends only the still-checked id 162.
		assertTrue(updates.isFinishing());
		assertEquals("[162]", downloadRequest().getIntegerArrayListExtra("selectedIds").toString());
	}

	@Test
	public void selectUpdatesRefusesWhenTheStorageIsShort() throws Exception {
		DownloadsService.resetAutoUpdates();
		TestHost.signedIn(true);
		// 100 * 1024 is 102,400 bytes, about 0.098 MB, shown as 0.1 MB; the selection needs 0.4
		// MB.
		TestHost.freeSpace(100 * 1024);
		Activity updates = Robolectric.buildActivity(SelectUpdatesActivity.class).setup().get();
		updates(updates);
		updates.findViewById(R.id.btnDownload).performClick();

		assertEquals("Not enough space: Need 0.4 MB but only 0.1 MB is available", ShadowToast.getTextOfLatestToast());
		// The screen stays open and no download request is sent.
		assertFalse(updates.isFinishing());
		assertNull(downloadRequest());
	}
}
