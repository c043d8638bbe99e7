/*
 * Taps each launcher shortcut row in the settings and checks the install broadcast it sends. It
 * then plays the home screen's part: it resolves the shortcut's inner intent, builds that activity
 * with it and searches its view tree for the expected instrument view. The rows table links each
 * preference title to a shortcut name, a target activity and a view type to find.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;

import com.velterio.skynav.ui.duats.FileAndBriefActivity;
import com.velterio.skynav.ui.hsi.HsiActivity;
import com.velterio.skynav.ui.hsi.HsiView;
import com.velterio.skynav.ui.pfd.PfdActivity;
import com.velterio.skynav.ui.pfd.PfdView;
import com.velterio.skynav.ui.waypoints.QuickPlanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The launcher shortcuts screen of the settings: each row asks the home screen for a shortcut, and
 * the shortcut, tapped on the home screen, opens its screen (the PFD and HSI screens with their
 * instrument).
 */
@RunWith(AppTestRunner.class)
public class LauncherShortcutsTest {

	/**
	 * Depth-first search that returns true as soon as the view or any descendant is an instance of
	 * the type; with View.class any non-null root matches, while a null root returns false.
	 */
	private static boolean holds(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (holds(((ViewGroup) view).getChildAt(i), type)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void eachShortcutOpensItsScreen() throws Exception {
		Application app = TestHost.signedIn(true);
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		TestHost.click(settings, "Launcher Shortcuts");
		PreferenceActivity shortcuts = (PreferenceActivity) TestHost.follow(settings);

		// Each row holds a preference title, the expected shortcut name, the target activity and
		// the view class that must appear; for the first two rows View.class only asks that the
		// screen has content.
		Object[][] rows = { { "Quick Plan", "Quick Plan", QuickPlanActivity.class, View.class },
				{ "File Flight Plan", "File & Brief", FileAndBriefActivity.class, View.class },
				{ "PFD", "PFD", PfdActivity.class, PfdView.class }, { "HSI", "HSI", HsiActivity.class, HsiView.class } };
		for (Object[] row : rows) {
			TestHost.click(shortcuts, (String) row[0]);
			assertEquals("Created shortcut '" + row[1] + "'", ShadowToast.getTextOfLatestToast());
			List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
			// Each click adds a broadcast, so the last one sent belongs to the current row.
			Intent install = sent.get(sent.size() - 1);
			assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
			assertEquals(row[1], install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

			// The home screen starts what the shortcut names.
			Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			ResolveInfo target = app.getPackageManager().resolveActivity(shortcut, 0);
			// The component is the failure message, so a shortcut that no declared activity
			// handles names its target.
			assertNotNull(shortcut.getComponent().toString(), target);
			assertEquals(((Class<?>) row[2]).getName(), target.activityInfo.name);
			// The activity is built with the shortcut's own intent, so any extras it carries
			// arrive as the launcher would deliver them.
			Activity screen = Robolectric.buildActivity(((Class<?>) row[2]).asSubclass(Activity.class), shortcut).setup().get();
			// A screen that rejected its intent would already be finishing after setup.
			assertFalse(screen.isFinishing());
			assertTrue(holds(screen.findViewById(android.R.id.content), (Class<?>) row[3]));
		}
	}
}
