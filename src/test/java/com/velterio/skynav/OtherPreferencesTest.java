/*
 * Clicks the account and reset items of OtherPreferencesActivity by key and checks their effect on
 * stored state. Log-out must remove the licence keys from the Authorization preferences. Master
 * reset must ask first and delete the chart and databases only on the positive answer. It must
 * then kill the process and leave an alarm that reopens MainActivity.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.velterio.skynav.ui.usermanagement.ChangePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/**
 * The account and reset settings: change password, log out, master reset.
 */
@RunWith(AppTestRunner.class)
public class OtherPreferencesTest {

	@Test
	public void changePasswordAndLogOut() throws Exception {
		Application app = TestHost.signedIn(true);
		OtherPreferencesActivity settings = Robolectric.buildActivity(OtherPreferencesActivity.class).setup().get();
		TestHost.click(settings, "changePassword");
		assertEquals(ChangePasswordActivity.class.getName(), TestHost.nextStarted(settings));

		SharedPreferences authorization = app.getSharedPreferences("Authorization", Context.MODE_PRIVATE);
		// Signing in writes this key, so its absence below proves log-out removed it.
		assertTrue(authorization.contains("_unlocked"));
		TestHost.click(settings, "logout");
		assertTrue(settings.isFinishing());
		assertFalse(app.isLoggedIn());
		// The next user starts without this account's licence answers
		for (String key : new String[] { "_expiry", "_lastChecked", "_unlocked", "_lastCheckedUnlocked" }) {
			assertFalse(key, authorization.contains(key));
		}
	}

	@Test
	public void masterResetDeletesTheDataAndRestarts() throws Exception {
		Application app = TestHost.signedIn(true);
		// A chart file under the data directory gives the reset something to delete.
		File chart = new File(app.dataDir, "charts/seattle.chart");
		chart.getParentFile().mkdirs();
		chart.createNewFile();
		OtherPreferencesActivity settings = Robolectric.buildActivity(OtherPreferencesActivity.class).setup().get();

		// "No!" keeps everything
		TestHost.click(settings, "masterReset");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to delete ALL data? This action cannot be undone!",
				Shadows.shadowOf(confirm).getMessage().toString());
		// The negative button must leave both the chart and the screen as they were.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestHost.settle(500);
		assertTrue(chart.exists());
		assertFalse(settings.isFinishing());

		TestHost.click(settings, "masterReset");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deletion is given 1000 of settle time before the files are checked.
		TestHost.settle(1000);
		assertFalse(chart.exists());
		// Besides the chart, the navdata and downloadables databases in the external directory
		// must be gone.
		assertFalse(new File(app.externalDir, "navdata.db").exists());
		assertFalse(new File(app.externalDir, "downloadables.db").exists());

		// The app is restarted: the process ends and an alarm opens the app again
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(settings.isFinishing());
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The alarm's PendingIntent is unwrapped through its shadow to read which activity it will
		// start.
		ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
		assertEquals(MainActivity.class.getName(),
				Shadows.shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
	}
}
