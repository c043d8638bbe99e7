/*
 * Runs the download service end to end for sets of catalogue products and checks what each product
 * type leaves on disk, the notifications posted and the cancel path. Each test starts from reset
 * auto-update choices, a signed-in user and 1 GiB free. download marks the products for
 * auto-update, opens Select Updates so it lists them, taps Download and then runs the service
 * through TestHost. While it runs, notification 17 shows progress; when it finishes, 17 is removed
 * and 23 reports the install.
 */
package com.velterio.skynav.ui.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.data.DTPPData;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.tiles.TerrainTileServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import standin.DownloadsService;

/**
 * The download service: each selected product's files fetched, recorded and installed by type,
 * with its notifications, and the dialog that cancels it.
 */
@RunWith(AppTestRunner.class)
public class DownloadServiceTest {

	private Application app;

	@Before
	public void signIn() throws Exception {
		DownloadsService.resetAutoUpdates();
		app = TestHost.signedIn(true);
		// 1L << 30 is 1,073,741,824 bytes, so the storage check has room for every product these
		// tests select.
		TestHost.freeSpace(1L << 30);
	}

	/** Turns auto-update on for the products and starts their download from Select Updates. */
	private ServiceController<DownloadService> download(int... downloadableIds) throws Exception {
		DownloadComponent downloads = new DownloadComponent();
		for (int id : downloadableIds) {
			downloads.setAutoUpdate(id, true);
		}
		// Select Updates reads the auto-update set as it starts, so it must open after the loop;
		// the 1 s settle lets its list fill before the tap.
		Activity updates = Robolectric.buildActivity(SelectUpdatesActivity.class).setup().get();
		TestHost.settle(1000);
		updates.findViewById(R.id.btnDownload).performClick();
		return TestHost.startService(DownloadService.class);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void eachProductIsDownloadedAndInstalledByItsType() throws Exception {
		ServiceController<DownloadService> service = download(163, 266, 301, 311, 321, 331);
		Notification progress = Shadows.shadowOf(notifications()).getNotification(17);
		assertEquals("Updates are downloading", Shadows.shadowOf(progress).getContentText());
		// The whole set must finish within 30 seconds.
		assertTrue(TestHost.untilStopped(service, 30000));

		// databases under externalDir, the plate and directory packages unpacked by cycle
		assertEquals("2501", DTPPData.getInstance().getCycle());
		assertTrue(new File(app.dataDir, "dtpp/2501/00582AD.png").exists());
		assertTrue(new File(app.dataDir, "dtpp/2501/NW1TO.PDF").exists());
		assertFalse(new File(app.dataDir, "dtpp_wa.2501.tpp").exists());
		assertTrue(new File(app.dataDir, "dcs/20250123/NW_SEA.png").exists());
		assertTrue(DownloadableData.getInstance().getActiveFile(266).exists());
		// terrain unzipped where the terrain reader looks
		assertFalse(new File(app.dataDir, "terrain_wa.zip").exists());
		String dataDir = app.dataDir.getPath() + "/";
		assertTrue(TerrainTileServer.getElevation(dataDir, 46.853, -121.760) > 4000);
		assertEquals(0, TerrainTileServer.getElevation(dataDir, 47.6, -122.6), 0);
		// the chart file placed for the map's chart list
		List<Chart> charts = DownloadableData.getInstance().getCharts();
		assertEquals(1, charts.size());
		assertTrue(new File(app.dataDir, charts.get(0).installLocation).exists());

		// Finishing replaces notification 17 with 23 and leaves the service flag off.
		assertNull(Shadows.shadowOf(notifications()).getNotification(17));
		Notification done = Shadows.shadowOf(notifications()).getNotification(23);
		assertEquals("The selected updates have finished installing", Shadows.shadowOf(done).getContentText());
		assertFalse(DownloadService.isServiceRunning());
	}

	@Test
	public void theProgressNotificationLeadsToTheDialogThatCancels() throws Exception {
		ServiceController<DownloadService> service = download(163, 266, 301, 302, 311, 321, 331);
		Notification progress = Shadows.shadowOf(notifications()).getNotification(17);
		// The content intent is what a tap on the notification fires; the activity is built from
		// its saved intent.
		Intent tapped = Shadows.shadowOf(progress.contentIntent).getSavedIntent();
		Activity dialogScreen = Robolectric.buildActivity(UpdateNotificationActivity.class, tapped).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please wait for the download to finish...",
				Shadows.shadowOf(dialog).getMessage().toString());
		// The dialog's negative button cancels the running download.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		assertTrue(TestHost.untilStopped(service, 5000));
		assertTrue(dialogScreen.isFinishing());
		assertFalse(DownloadService.isServiceRunning());
		assertNull(Shadows.shadowOf(notifications()).getNotification(17));
		// The controller still holds the service object after it has stopped.
		assertNotNull(service.get());
	}

	@Test
	public void aDownloadWithNothingCheckedStopsAtOnce() throws Exception {
		Activity updates = Robolectric.buildActivity(SelectUpdatesActivity.class).setup().get();
		TestHost.settle(1000);
		ListView list = ((SelectUpdatesActivity) updates).getListView();
		// Tapping the first row unchecks it, leaving nothing selected.
		Shadows.shadowOf(list).performItemClick(0);
		updates.findViewById(R.id.btnDownload).performClick();
		ServiceController<DownloadService> service = TestHost.startService(DownloadService.class);

		assertTrue(TestHost.untilStopped(service, 5000));
		assertFalse(DownloadService.isServiceRunning());
		// The service stops within 5 s and installs nothing.
		assertFalse(DownloadableData.getInstance().isFileInstalled(16201));
	}
}
