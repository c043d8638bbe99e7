/*
 * Exercises the web flight-plan screen opened from the route screen and from the Plan menu. The
 * helpers find the WebView, read the script bridge object out of Robolectric's shadow by
 * reflection, and call the bridge from a separate thread so the dialogs it posts appear once the
 * UI thread runs. The main test follows one session: the loaded page address, the one-time notice,
 * and the duration and date-time pickers whose results return to the page as javascript: URLs. It
 * then covers external links, profile creation, the filed-plans menu item and the two-press back
 * exit. Without a pilot profile the screen closes at once and opens the pilot editor.
 */
package com.velterio.skynav.ui.lmfss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.velterio.skynav.AppTestRunner;
import com.velterio.skynav.Application;
import com.velterio.skynav.PlanMenuActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.TestHost;
import com.velterio.skynav.ui.duats.EditPilotActivity;
import com.velterio.skynav.ui.duats.FileAndBriefTest;
import com.velterio.skynav.ui.duats.ProfilesTest;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Web flight-plan filing: the flight service's pages in a WebView, with the app's script bridge.
 */
@RunWith(AppTestRunner.class)
public class WebFilingTest {

	static WebView webView(Activity activity) {
		// The activity's content view holds the WebView as its first child.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The bridge object the activity handed the WebView for the page's script. */
	static WebActivity.JsObject bridge(WebView view) throws Exception {
		// ShadowWebView keeps the objects passed to addJavascriptInterface in this private map,
		// and reflection is how the test reaches the activity's JsObject; the first JsObject value
		// found is returned.
		Field interfaces = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
		interfaces.setAccessible(true);
		for (Object o : ((Map<?, ?>) interfaces.get(Shadows.shadowOf(view))).values()) {
			if (o instanceof WebActivity.JsObject) {
				return (WebActivity.JsObject) o;
			}
		}
		throw new AssertionError("No bridge");
	}

	/** Makes the call as the WebView does, on its own bridge thread, and lets the UI thread run. */
	static void onBridgeThread(Runnable call) throws Exception {
		FutureTask<Void> task = new FutureTask<Void>(call, null);
		// The call runs on a new thread, not the test thread; get waits up to 10 s and rethrows
		// any failure of the call wrapped in an ExecutionException, and settle(50) then lets the
		// UI thread show what the call posted.
		new Thread(task).start();
		task.get(10, TimeUnit.SECONDS);
		TestHost.settle(50);
	}

	static void back(Activity activity) {
		// Both halves of a key press are sent, down then up, as a hardware key would send them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void withoutAPilotTheEditorOpensInstead() throws Exception {
		ProfilesTest.signedInWithoutProfiles();
		PreferenceActivity menu = Robolectric.buildActivity(PlanMenuActivity.class).setup().get();
		TestHost.click(menu, "fileAndBriefLM");
		Activity web = TestHost.follow(menu);
		// With no pilot profile, the web screen finishes itself at once instead of loading a page.
		assertTrue(web.isFinishing());
		assertEquals("A pilot profile is required in order to use this feature.", ShadowToast.getTextOfLatestToast());
		assertEquals(EditPilotActivity.class.getName(), Shadows.shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pagesOfTheActiveRouteWithTheBridgesPickers() throws Exception {
		Application app = ProfilesTest.signedInWithoutProfiles();
		FileAndBriefTest.profiles("");
		app.setActiveRoute(FileAndBriefTest.route());
		Activity routeScreen = Robolectric.buildActivity(ActiveRouteActivity.class).setup().get();
		Shadows.shadowOf(routeScreen).clickMenuItem(R.id.mnuFileAFSS);
		Activity web = TestHost.follow(routeScreen);
		assertFalse(web.isFinishing());
		WebView view = webView(web);
		// The address is built from the account's uid, followed by the active route's waypoints as
		// the last path segments.
		assertEquals("https://afss.flightplan.example/Pilots/List/" + app.uid + "/ICAO/KSEA/SEA/KPAE",
				Shadows.shadowOf(view).getLastLoadedUrl());

		// The notice, once.
		TestHost.settle(100);
		// Accepting the notice stores false under showAFSSDisclaimer, which is why the second
		// visit below shows no dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(web).getBoolean("showAFSSDisclaimer", true));

		WebActivity.JsObject bridge = bridge(view);
		// The bridge parses "0130" as 1 h 30 min for the picker.
		onBridgeThread(() -> bridge.showDurationDialog("ete", "0130"));
		AlertDialog duration = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker time = (TimePicker) duration.findViewById(R.id.timePicker1);
		assertEquals(1, (int) time.getCurrentHour());
		assertEquals(30, (int) time.getCurrentMinute());
		time.setCurrentHour(2);
		// Setting the hour to 2 and confirming sends '0230' back: the page's setValue is called by
		// loading a javascript: URL with the field name and the new value.
		duration.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle(50);
		assertEquals("javascript:setValue('ete', '0230')", Shadows.shadowOf(view).getLastLoadedUrl());

		// The time part, 14:30, is read into the picker and written back unchanged; only the day
		// changes.
		onBridgeThread(() -> bridge.showDateTimeDialog("departureTime", "2031-06-01 14:30"));
		AlertDialog dateTime = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(14, (int) ((TimePicker) dateTime.findViewById(R.id.timePicker1)).getCurrentHour());
		((DatePicker) dateTime.findViewById(R.id.datePicker1)).updateDate(2031, 5, 2);
		// DatePicker months count from zero, so month 5 is the sixth month, the same month as in
		// the value passed in, and only the day moves from 1 to 2.
		dateTime.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle(50);
		assertEquals("javascript:setValue('departureTime', '2031-06-02 14:30')", Shadows.shadowOf(view).getLastLoadedUrl());

		// Called on the test thread; it starts an ACTION_VIEW intent carrying the address as its
		// data.
		bridge.launchExternalUrl("https://afss.flightplan.example/Help");
		Intent help = Shadows.shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https://afss.flightplan.example/Help", help.getDataString());
		bridge.createPilotProfile();
		assertEquals(EditPilotActivity.class.getName(), Shadows.shadowOf(web).getNextStartedActivity().getComponent().getClassName());

		Shadows.shadowOf(web).clickMenuItem(R.id.mnuShowFiledPlans);
		assertEquals("javascript:showFiledPlans();", Shadows.shadowOf(view).getLastLoadedUrl());

		// The first back press only warns with a toast; a second one finishes the screen.
		back(web);
		assertEquals("Press 'BACK' again to exit flight planning mode", ShadowToast.getTextOfLatestToast());
		assertFalse(web.isFinishing());
		back(web);
		assertTrue(web.isFinishing());

		// From the Plan menu: the account's list, and no notice again.
		PreferenceActivity menu = Robolectric.buildActivity(PlanMenuActivity.class).setup().get();
		TestHost.click(menu, "fileAndBriefLM");
		Activity again = TestHost.follow(menu);
		TestHost.settle(100);
		// Opened without a route, the address ends at the account's list, and the stored notice
		// flag means no dialog fragment is added.
		assertEquals("https://afss.flightplan.example/Pilots/List/" + app.uid, Shadows.shadowOf(webView(again)).getLastLoadedUrl());
		assertTrue(again.getFragmentManager().getFragments().isEmpty());
	}
}
