/*
 * Drives the storage location settings screen and checks, on the files themselves, that the app's
 * data moves to a typed folder and back to the device's drive, and that a folder too small for the
 * data is refused. Each test signs in, writes sample files into the current data folder, gives
 * ShadowStatFs free-space figures for the target, acts on the screen, then settles so the app's
 * worker threads finish before the asserts.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/**
 * The storage location screen: the charts, plates, terrain and map cache move where the user
 * chooses.
 */
@RunWith(AppTestRunner.class)
public class SelectStorageDriveTest {

	/**
	 * Creates any missing parent folders first, so a nested relative path such as
	 * charts/seattle.chart can be written in one call; the file is filled with size zero bytes and
	 * returned for later checks.
	 */
	private static File write(File dir, String name, int size) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	/**
	 * Relies on the click having opened the text preference's dialog, so that it is the latest
	 * dialog ShadowDialog knows of when OK is pressed.
	 */
	private static void typeFolder(SelectStorageDriveActivity screen, File folder) {
		TestHost.click(screen, "customStorageLocation");
		((EditTextPreference) screen.findPreference("customStorageLocation")).getEditText().setText(folder.getPath());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void dataMovesToTheChosenFolderAndBack() throws Exception {
		Application app = TestHost.signedIn(true);
		File home = app.dataDir;
		write(home, "charts/seattle.chart", 5000);
		write(home, "dtpp/1701/00123AD.PDF", 3000);
		write(home, "terrain/n47w123.ter", 2000);
		SelectStorageDriveActivity screen = Robolectric.buildActivity(SelectStorageDriveActivity.class).setup().get();
		assertEquals(home.getAbsolutePath(), screen.findPreference("curLocation").getSummary().toString());

		// A folder the user types, on a drive with room (a thousand 4 KB blocks free)
		File custom = new File(app.getFilesDir().getParentFile(), "moved");
		// The StatFs shadow counts 4096-byte blocks, so 1000 free blocks is 4,096,000 bytes, far
		// above the 10,000 bytes written above; the external folder gets figures too because the
		// screen reports free space for it as well.
		ShadowStatFs.registerStats(custom, 2000, 1000, 1000);
		ShadowStatFs.registerStats(app.externalDir, 2000, 1000, 1000);
		typeFolder(screen, custom);
		// The move runs off the main thread, so nothing below holds until the app's threads have
		// had time.
		TestHost.settle(1000);
		assertEquals(5000, new File(custom, "charts/seattle.chart").length());
		assertTrue(new File(custom, "dtpp/1701/00123AD.PDF").exists());
		assertTrue(new File(custom, "terrain/n47w123.ter").exists());
		// The chart is gone from the old folder, so the data was moved rather than copied.
		assertFalse(new File(home, "charts/seattle.chart").exists());
		assertEquals(custom.getAbsolutePath(), app.dataDir.getAbsolutePath());
		// A typed folder is listed under this title, and the summary changes from a path to a
		// free-space figure.
		assertEquals("External Storage", screen.findPreference("curLocation").getTitle().toString());
		assertTrue(screen.findPreference("curLocation").getSummary().toString().startsWith("Free Space: "));

		// Back to the app's own folder on the device's drive
		TestHost.click(screen, "selectedChartLocation");
		AlertDialog drives = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the drive list is the external folder, which is what the click below selects.
		assertEquals(app.externalDir.getPath(), drives.getListView().getAdapter().getItem(0).toString());
		Shadows.shadowOf(drives).clickOnItem(0);
		// The list closes itself through a runnable posted to its window, which the shadow window doesn't run
		drives.dismiss();
		TestHost.settle(1000);
		// The new data folder only has to lie inside the external folder, so the check is a prefix
		// match.
		assertTrue(app.dataDir.getPath().startsWith(app.externalDir.getPath()));
		assertEquals(5000, new File(app.dataDir, "charts/seattle.chart").length());
		assertTrue(new File(app.dataDir, "terrain/n47w123.ter").exists());
		assertFalse(new File(custom, "charts/seattle.chart").exists());
		// Picking a listed drive removes the typed-folder setting, so a later start does not
		// return to the custom folder.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("customStorageLocation"));
		assertEquals("Internal Storage", screen.findPreference("curLocation").getTitle().toString());
	}

	@Test
	public void aFolderWithoutRoomIsRefused() throws Exception {
		Application app = TestHost.signedIn(true);
		File home = app.dataDir;
		File chart = write(home, "charts/seattle.chart", 50000);
		File custom = new File(app.getFilesDir().getParentFile(), "small");
		custom.mkdirs();
		// 5 free blocks of 4096 bytes is 20,480 bytes, less than the 50,000-byte chart, so the
		// move has to be refused before any file is copied.
		ShadowStatFs.registerStats(custom, 100, 5, 5);
		SelectStorageDriveActivity screen = Robolectric.buildActivity(SelectStorageDriveActivity.class).setup().get();
		typeFolder(screen, custom);
		TestHost.settle(1000);
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		// Refusal is shown as a dialog; the asserts after it confirm the chart stayed and nothing
		// reached the small folder.
		assertEquals("Not Enough Space", Shadows.shadowOf(refused).getTitle().toString());
		assertTrue(chart.exists());
		assertFalse(new File(custom, "charts/seattle.chart").exists());
		// The app keeps using the data where it is
		assertEquals(home.getAbsolutePath(), app.dataDir.getAbsolutePath());
	}
}
