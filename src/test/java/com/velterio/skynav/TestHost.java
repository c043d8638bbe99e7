package com.velterio.skynav;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.velterio.skynav.data.NavigationSample;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import standin.AccountService;
import standin.StandIns;

/**
 * The host's part of a run: what Android and the servers would provide, and nothing of the app's.
 */
public final class TestHost {

	private TestHost() {
	}

	/**
	 * Mounted storage, the permissions LauncherActivity asks for granted, the stand-in servers up.
	 */
	public static void prepare() throws IOException {
		StandIns.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(Application.getInstance()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");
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
	 * Like settle, but the main looper's clock moves on with the time, so what the app posted with
	 * a delay runs when it is due.
	 */
	public static void elapse(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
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
}
