/*
 * Settings screen for a SkyGuard ADS-B device: squawk code, ICAO address and callsign. Values load
 * from shared preferences, and the keypad builds a four-digit squawk through appendSquawkDigit.
 * SyncClickListener validates the values, saves them and pushes them to ADSBDataManager. The
 * handler carries two delayed tasks: one reverts a half-typed squawk and one polls after a sync.
 */
package com.velterio.skynav.adsb;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velterio.skynav.NaviatorBaseActivity;
import com.velterio.skynav.R;

public class SkyGuardConfigActivity extends NaviatorBaseActivity {
	SharedPreferences prefs;

	/**
	 * transponderCode is the accepted code. squawkInput is what shows on screen while the user is
	 * typing.
	 */
	String transponderCode;
	String squawkInput;
	String icaoAddress;
	String callsign;

	ProgressDialog syncDialog = null;

	Handler handler = new Handler();
	Runnable squawkRevertTask = new SquawkRevertRunnable(this);
	Runnable syncTimeoutTask = new SyncCompletionPoller(this);

	/**
	 * One shared listener serves keys 0 to 7 only, since transponder codes use octal digits.
	 */
	private View.OnClickListener digitClickListener = new DigitClickListener(this);

	final void appendSquawkDigit(int digit) {
		// A fifth digit starts a new code. For example, with "1200" shown, pressing 7 gives "7".
		if (squawkInput.length() == 4) squawkInput = "";

		squawkInput += String.format("%d", digit);

		((TextView) findViewById(R.id.lblSquawkCode)).setText(squawkInput);

		// Each key press cancels the pending revert, so the 3 s pause counts from the last digit.
		handler.removeCallbacks(squawkRevertTask);

		// an incomplete code reverts to the saved one after a pause
		if (squawkInput.length() != 4)
			handler.postDelayed(squawkRevertTask, 3000L);
		else
			transponderCode = squawkInput;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Defaults to squawk 1200, with an empty ICAO address and callsign.
		transponderCode = prefs.getString("skyguard_squawk", "1200");
		squawkInput = transponderCode;
		icaoAddress = prefs.getString("skyguard_icao", "");
		callsign = prefs.getString("skyguard_callsign", "");

		setContentView(R.layout.skyguard_config);

		TextView lblSquawkCode = (TextView) findViewById(R.id.lblSquawkCode);
		lblSquawkCode.setText(squawkInput);

		((EditText) findViewById(R.id.txtIcaoAddress)).setText(icaoAddress);
		((EditText) findViewById(R.id.txtNNumber)).setText(callsign);

		findViewById(R.id.btn0).setOnClickListener(digitClickListener);
		findViewById(R.id.btn1).setOnClickListener(digitClickListener);
		findViewById(R.id.btn2).setOnClickListener(digitClickListener);
		findViewById(R.id.btn3).setOnClickListener(digitClickListener);
		findViewById(R.id.btn4).setOnClickListener(digitClickListener);
		findViewById(R.id.btn5).setOnClickListener(digitClickListener);
		findViewById(R.id.btn6).setOnClickListener(digitClickListener);
		findViewById(R.id.btn7).setOnClickListener(digitClickListener);

		findViewById(R.id.btnIdent).setOnClickListener(new IdentClickListener(this));
		findViewById(R.id.btnVFR).setOnClickListener(new VfrClickListener(this, lblSquawkCode));
		((Button) findViewById(R.id.btnSync)).setOnClickListener(new SyncClickListener(this));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-down outside the content view bounds closes the activity. Every touch-down is
		// consumed either way.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = findViewById(android.R.id.content);

			float x = event.getX();
			float y = event.getY();

			if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom() ) finish();

			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

}
