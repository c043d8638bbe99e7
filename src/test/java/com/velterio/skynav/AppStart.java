/*
 * Walks the app from LauncherActivity through its screens under Robolectric, for at most 16 steps.
 * Each step waits, records the current screen, acts as a user would and then moves to whatever
 * activity opens next. Recording prints the visible text of the screen, and of any dialog still
 * showing, and saves each as a numbered PNG under target/screens. The numbers put the output in
 * screen order. The next activity is the one act builds itself, if any; otherwise it is the one
 * TestHost.follow returns.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velterio.skynav.ui.downloads.DownloadService;
import com.velterio.skynav.ui.downloads.SelectUpdatesActivity;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.usermanagement.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import standin.AccountService;

/**
 * The start: runs the app from its launcher activity under Robolectric, with the stand-in servers
 * up, doing the host's and the user's part and no more. For each screen it prints the visible text
 * and writes a picture of it under target/screens/. Not a test: README's start command runs it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Counts saved pictures across the whole run and numbers the files in the order they are
	 * taken.
	 */
	private int shot = 0;

	@Test
	public void start() throws Exception {
		TestHost.prepare();
		Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// 1L << 30 is 1,073,741,824 bytes, passed after the launcher has been set up.
		TestHost.freeSpace(1L << 30);
		for (int step = 0; screen != null && step < 16; step++) {
			TestHost.settle(1500);
			show(screen);
			Activity opened = act(screen);
			TestHost.settle(1500);
			// An activity that act builds comes first. That is how the walk gets past the download
			// notification, which no view on the screen opens.
			Activity next = opened != null ? opened : TestHost.follow(screen);
			// When nothing opens and the screen is not finishing, it is recorded once more to keep
			// its state after the action. The loop then ends, because next is null.
			if (next == null && !screen.isFinishing()) {
				show(screen);
			}
			screen = next;
		}
	}

	/**
	 * What a user does on each screen of the way in: signs in with the stand-in's account, accepts
	 * the licence and the disclaimer, accepts the prompts to bring the data up to date and, once the
	 * download service is done, taps its notification. Returns the screen that opens, if the
	 * host opens it.
	 */
	private Activity act(Activity screen) throws Exception {
		// The dialog is read once before acting. Each branch checks isShowing itself before using
		// it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (screen instanceof LoginActivity) {
			((EditText) screen.findViewById(R.id.txtEmail)).setText(AccountService.EMAIL);
			((EditText) screen.findViewById(R.id.txtPassword)).setText(AccountService.PASSWORD);
			screen.findViewById(R.id.btnLogin).performClick();
		} else if (screen instanceof MainActivity) {
			// On MainActivity, any open alert is accepted first, and then the screen's own accept
			// button is pressed.
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			screen.findViewById(R.id.btnAccept).performClick();
		} else if (screen instanceof MapActivity && dialog != null && dialog.isShowing()) {
			// On the map screen, the accept button is found in the dialog's layout, not the
			// activity's.
			dialog.findViewById(R.id.btnAccept).performClick();
		} else if (screen instanceof SelectUpdatesActivity && screen.findViewById(R.id.btnDownload) != null) {
			screen.findViewById(R.id.btnDownload).performClick();
			// The service is started by hand and awaited for up to 120000 ms, two minutes. If it
			// has not stopped by then, act returns null and the walk falls back to
			// TestHost.follow.
			ServiceController<DownloadService> service = TestHost.startService(DownloadService.class);
			if (service != null && TestHost.untilStopped(service, 120000)) {
				// The user taps the notification that the updates are installed.
				NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
				// MainActivity is built from the intent saved in the notification's PendingIntent,
				// just as tapping the notification would open it.
				Notification done = Shadows.shadowOf(notifications).getNotification(23);
				return Robolectric.buildActivity(MainActivity.class,
						Shadows.shadowOf(done.contentIntent).getSavedIntent()).setup().get();
			}
		}
		return null;
	}

	private void show(Activity screen) throws Exception {
		String name = screen.getClass().getSimpleName();
		View root = screen.getWindow().getDecorView();
		System.out.println("== " + name);
		System.out.println(text(root, new StringBuilder()));
		save(root, name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogRoot = dialog.getWindow().getDecorView();
			System.out.println("== " + name + " (dialog)");
			System.out.println(text(dialogRoot, new StringBuilder()));
			save(dialogRoot, name + "-dialog");
		}
	}

	/**
	 * Depth-first over the view tree. A subtree that is not shown is skipped whole, and TextViews
	 * with empty text add no line. Buttons and EditTexts are TextViews, so their text is included.
	 */
	private static StringBuilder text(View view, StringBuilder out) {
		if (!view.isShown()) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	private void save(View view, String name) throws Exception {
		// A view that has not been laid out has zero size, and Bitmap.createBitmap rejects a zero
		// width or height. Such a view is skipped without using a shot number.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// ++shot numbers files from 01. The third picture, if it is MapActivity's dialog, is named
		// 03-MapActivity-dialog.png.
		File file = new File(dir, String.format(Locale.US, "%02d-%s.png", ++shot, name));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("(" + file + ")");
	}
}
