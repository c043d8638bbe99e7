package com.velterio.skynav.ui.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.AppTestRunner;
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
		assertFalse(Utility.checkDatabaseVersion());

		Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		TestHost.settle(300);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("Database Update Available", ((TextView) prompt.findViewById(R.id.txtTitle)).getText().toString());
		prompt.findViewById(R.id.btnAccept).performClick();
		assertTrue(map.isFinishing());

		Activity updates = TestHost.follow(map);
		assertTrue(updates instanceof SelectUpdatesActivity);
		TestHost.settle(1000);
		ListView list = ((SelectUpdatesActivity) updates).getListView();
		assertEquals(1, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("Navigation Database (0 MB)", row.getText().toString());

		updates.findViewById(R.id.btnDownload).performClick();
		assertEquals("Download Started", ShadowToast.getTextOfLatestToast());
		ServiceController<DownloadService> service = TestHost.startService(DownloadService.class);
		assertTrue(TestHost.untilStopped(service, 20000));

		assertTrue(Utility.checkDatabaseVersion());
		NotificationManager notifications = (NotificationManager) updates.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = Shadows.shadowOf(notifications).getNotification(23);
		assertEquals("The selected updates have finished installing", Shadows.shadowOf(done).getContentText());
	}
}
