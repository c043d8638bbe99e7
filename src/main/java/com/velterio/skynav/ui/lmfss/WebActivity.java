/*
 * Hosts the flight-plan filing website in a WebView and bridges it to native UI. onCreate checks
 * connectivity and a pilot profile, shows a disclaimer until it is accepted, then loads a page
 * built from the base URL, the app uid and, optionally, the active route. Page script calls
 * JsObject, exposed as naviator, to open URLs, create pilot profiles or pick durations and UTC
 * date-times; the picker listeners send results back through setFormValue, which runs
 * SetValueRunnable on the UI thread to call the page's setValue. BACK needs two presses within
 * three seconds to leave.
 */
package com.velterio.skynav.ui.lmfss;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.CustomTitleActivity;
import com.velterio.skynav.FileAndBriefComponent;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Pilot;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.duats.EditPilotActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class WebActivity extends CustomTitleActivity {

	/**
	 * Every page URL in onCreate is this base plus a Pilots/List path.
	 */
	final private String baseUrl = "https://afss.flightplan.example/";
	
	/**
	 * Created in onCreate only after all checks pass, so it is unset when onCreate finishes early.
	 */
	WebView webView;
	/**
	 * Shown while the first page loads; AfssWebViewClient dismisses it when loading finishes, and
	 * cancelling it closes the activity.
	 */
	ProgressDialog loadingDialog;
	
	/**
	 * Time of the last BACK press that showed the exit prompt; zero, so the first press always
	 * prompts.
	 */
	private long lastBackPressTime = 0;

	/**
	 * A thin wrapper providing methods to allow client-side JavaScript code to
	 * communicate with Java code on Android.
	 * 
	 */
	protected class JsObject {

		// Owning activity, used by the dialog listeners
		final WebActivity webActivity = WebActivity.this;

		/**
		 * Text the page sees if it converts the bridge object to a string.
		 */
		@Override
		public String toString() {
			return "Naviator API";
		}
		
		/**
		 * Opens any URL the page supplies in whatever app handles ACTION_VIEW for it.
		 */
		@JavascriptInterface
		public void launchExternalUrl(String url) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
		
		/**
		 * Lets the page send the user to create a pilot profile without leaving this activity.
		 */
		@JavascriptInterface
		public void createPilotProfile() {
			startActivity(new Intent(WebActivity.this, EditPilotActivity.class));
		}
		
		/**
		 * Shows a 24-hour picker for a duration field; currentValue is the field's current text in
		 * HHMM form.
		 */
		@JavascriptInterface
		public void showDurationDialog(final String fieldName, final String currentValue) {
			// Page script calls this on the WebView's bridge thread; dialogs are built and shown on
			// the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
					LayoutInflater inflater = WebActivity.this.getLayoutInflater();
					builder.setView(inflater.inflate(R.layout.duration_picker, null));
					
					builder.setTitle("Duration");
					AlertDialog dialog = builder.create();
					// Buttons are added after create so the OK listener can hold this dialog and
					// find its picker.
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DurationConfirmListener(JsObject.this, dialog, fieldName));
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DurationCancelListener(JsObject.this));
					dialog.show();
					
					// The pickers are looked up after show(), once the dialog's content view
					// exists.
					TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker1);
					timePicker.setIs24HourView(true);
					int hour = 0;
					int minute = 0;
					// The picker starts at 00:00 when the field has no usable value.
					timePicker.setCurrentHour(hour);
					timePicker.setCurrentMinute(minute);
					
					// Only a four-character value is parsed, as two-digit hours then two-digit
					// minutes; e.g. "0130" sets 01:30.
					if (currentValue.length() == 4) {
						hour = Integer.parseInt(currentValue.substring(0,2));
						minute = Integer.parseInt(currentValue.substring(2,4));
						
						timePicker.setCurrentHour(hour);
						timePicker.setCurrentMinute(minute);
					}
				}
			});
		}
		
		/**
		 * Shows date and time pickers for a UTC date-time field; currentValue is empty or in
		 * yyyy-MM-dd HH:mm form.
		 */
		@JavascriptInterface
		public void showDateTimeDialog(final String fieldName, final String currentValue) {
			// Page script calls this on the WebView's bridge thread; dialogs are built and shown on
			// the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
					LayoutInflater inflater = WebActivity.this.getLayoutInflater();
					builder.setView(inflater.inflate(R.layout.date_time_picker, null));
					
					builder.setTitle("Date & Time (UTC)");
					AlertDialog dialog = builder.create();
					// requestFeature must come before the dialog's content is set up, so it is
					// called ahead of show().
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
					}
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DateTimeConfirmListener(JsObject.this, dialog, fieldName));
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DateTimeCancelListener(JsObject.this));
					dialog.show();
					
					TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker1);
					DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker1);
					timePicker.setIs24HourView(true);
					// Empty fields start at the current time in UTC.
					DateTime date = new DateTime(DateTimeZone.UTC);
					if (!currentValue.equals("")) {
						// Parses the same pattern DateTimeConfirmListener writes, in UTC, so the
						// picker shows the field's own value.
						date = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withZone(DateTimeZone.UTC).parseDateTime(currentValue);
						timePicker.setCurrentHour(date.getHourOfDay());
						timePicker.setCurrentMinute(date.getMinuteOfHour());
						// DatePicker months are 0-based, hence -1; no change listener is attached.
						datePicker.init(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth(), null);
					} else {
						timePicker.setCurrentHour(date.getHourOfDay());
						timePicker.setCurrentMinute(date.getMinuteOfHour());
						datePicker.init(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth(), null);
					}
				}
			});
		}
	}
	
	/**
	 * Dialog listeners call this; posting to the UI thread keeps the WebView call on the thread it
	 * requires.
	 */
	final void setFormValue(String field, String value) {
		runOnUiThread(new SetValueRunnable(this, field, value));
	}

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);

		// Rebuilds the menu after a rotation so onPrepareOptionsMenu applies the landscape rule
		// again.
		if (Utility.isHoneycomb()) {
			invalidateOptionsMenu();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a connection the activity closes before any WebView or dialog is created.
		if (!Application.getInstance().isNetworkConnected()
				|| !Application.getInstance().isInternetReachable()) {
			Toast.makeText(this,
					"File & Brief functionality requires an internet connection", Toast.LENGTH_LONG)
					.show();
			this.finish();
			return;
		}
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(WebActivity.this);
		// The disclaimer is non-cancelable and loading continues behind it; rejecting it finishes
		// the activity.
		if (prefs.getBoolean("showAFSSDisclaimer", true)) {
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.setIsCancelable(false);
			dialog.setTitle("IMPORTANT NOTICE");
			dialog.setMessage("The actions you take using this function will be processed through the National Airspace System. Unauthorized use of this system is prohibited and may result in revocation of access, disciplinary action and/or legal action.");
			dialog.setOnDialogResultListener(new DisclaimerResultListener(this, prefs));
			dialog.show(this.getFragmentManager(), null);
		}

		FileAndBriefComponent fab = new FileAndBriefComponent();
		boolean pilotCreated = false;

		// A failure reading pilots counts the same as having none.
		try {
			ArrayList<Pilot> pilots = fab.getPilots();
			pilotCreated = pilots != null && pilots.size() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A profile is required, so the user is sent to create one and this activity closes.
		if (!pilotCreated) {
			Toast.makeText(this,
					"A pilot profile is required in order to use this feature.",
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, EditPilotActivity.class);
			startActivity(intent);
			this.finish();
			return;
		}
		
		boolean useActiveRoute = getIntent().getBooleanExtra("useActiveRoute", false);

		webView = new WebView(this);
		setContentView(webView);
		WebViewClient client = new AfssWebViewClient(this);
		WebChromeClient cClient = new AfssChromeClient(this);
		webView.setWebViewClient(client);
		webView.setWebChromeClient(cClient);
		// JavaScript must be on for the naviator bridge and the setValue and showFiledPlans calls.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Page script reaches JsObject's annotated methods as naviator.
		webView.addJavascriptInterface(new JsObject(), "naviator");
		// Indeterminate and cancelable, so BACK or a tap outside can cancel it and close the
		// activity.
		loadingDialog = ProgressDialog.show(this, "Loading",
				"Contacting server, please wait...", true, true);
		loadingDialog.setOnCancelListener(new LoadingCancelListener(this));
		if (!useActiveRoute)
			webView.loadUrl(baseUrl + "Pilots/List/" + Application.getInstance().uid);
		else {
			// The first waypoint is the departure, the last the destination and those between form
			// the route; e.g. A, B, C, D gives from A, to D and route B%20C, while just A and D
			// gives DCT.
			Waypoint[] wpts = Application.getInstance().getActiveRoute().getWaypoints();
			if (wpts.length > 1) {
				String from = wpts[0].getShortName().toUpperCase(Locale.US);
				String to = wpts[wpts.length - 1].getShortName().toUpperCase(Locale.US);
				String route = "";
				for (int x = 1; x < wpts.length - 1; x++) {
					route += wpts[x].getShortName().toUpperCase(Locale.US) + " ";
				}
				route = route.trim();
				if (route.equals(""))
					route = "DCT";
				// Spaces are percent-encoded because the route is a path segment of the URL.
				route = route.replace(" ", "%20");
				
				webView.loadUrl(baseUrl + "Pilots/List/" + Application.getInstance().uid + "/ICAO/" + from + "/" + route + "/" + to);
			} else {
				// With fewer than two waypoints no route can be built, so the activity closes.
				this.finish();
				return;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.lmfss_menu, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Prompt the user to redo the back button press (prevents
			// accidentally
			// tapping the back button and closing)
			if (System.currentTimeMillis() - 3000 > lastBackPressTime) {
				Toast.makeText(this, "Press 'BACK' again to exit flight planning mode",
						Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuShowFiledPlans:
			// Runs the page's showFiledPlans script function.
			webView.loadUrl("javascript:showFiledPlans();");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and reinflated each time so a removed item comes back once the
		// landscape large-screen condition no longer holds.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.lmfss_menu, menu);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& Utility.isLargeScreen(false)) {
			menu.removeItem(R.id.mnuShowFiledPlans);
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
