package com.velterio.skynav;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velterio.skynav.data.NavigationSample;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

import standin.AccountService;
import standin.StandIns;

/**
 * The host's part of a run: what Android and the servers would provide, and nothing of the app's.
 */
public final class TestHost {

	private TestHost() {
	}

	/**
	 * Mounted storage, the permissions LauncherActivity asks for granted, the store's billing
	 * service (its stand-in) bound on request, the stand-in servers up.
	 */
	public static void prepare() throws IOException {
		StandIns.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowApplication host = Shadows.shadowOf(Application.getInstance());
		host.grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");
		host.setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new Binder());
	}

	/**
	 * The app as it is after a user signed in with the stand-in's account and accepted the licence,
	 * with the sample navigation database installed as a finished download installs it. A paid
	 * account is the test's own setting on the stand-in.
	 */
	public static Application signedIn(boolean paid) throws Exception {
		prepare();
		AccountService.setPaid(AccountService.EMAIL, paid);
		Application app = NavigationSample.install();
		UserComponent user = new UserComponent();
		app.saveLoginData(user.authenticate(AccountService.EMAIL, AccountService.PASSWORD), AccountService.EMAIL,
				AccountService.PASSWORD);
		user.isUnlocked(true);
		user.getSubscriptionExpiryDate(true);
		EulaUtils.acceptEula(app.getSharedPreferences("eula", Activity.MODE_PRIVATE));
		return app;
	}

	/**
	 * Lets the main looper and the app's worker threads run for about the given time.
	 */
	public static void settle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Starts the activity the given one asked Android to start, as Android would.
	 */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) throws Exception {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup().get();
	}

	/**
	 * Taps the row of a settings screen whose key or title is the given text, as a user would.
	 */
	public static void click(PreferenceActivity activity, String keyOrTitle) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && (keyOrTitle.equals(((Preference) item).getKey())
					|| keyOrTitle.equals(String.valueOf(((Preference) item).getTitle())))) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("No row " + keyOrTitle + " on " + activity.getClass().getSimpleName());
	}

	/**
	 * The class name of the next activity the given one asked Android to start, or null.
	 */
	public static String nextStarted(Activity from) {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
	}
}
