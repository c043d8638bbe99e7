/*
 * Turns taps on the squawk keypad's digit keys into calls to
 * SkyGuardConfigActivity.appendSquawkDigit, so one shared listener serves all eight keys. A view
 * with any other id matches no case and the tap does nothing.
 */
package com.velterio.skynav.adsb;

import android.view.View;

import com.velterio.skynav.R;

class DigitClickListener implements View.OnClickListener {

	final SkyGuardConfigActivity activity;

	DigitClickListener(SkyGuardConfigActivity configActivity) {
		activity = configActivity;
	}

	@Override
	public void onClick(View view) {
		// One listener serves the keys 0 to 7; the key's id tells the digit.
		switch(view.getId()) {
		case R.id.btn0: activity.appendSquawkDigit(0); break;
		case R.id.btn1: activity.appendSquawkDigit(1); break;
		case R.id.btn2: activity.appendSquawkDigit(2); break;
		case R.id.btn3: activity.appendSquawkDigit(3); break;
		case R.id.btn4: activity.appendSquawkDigit(4); break;
		case R.id.btn5: activity.appendSquawkDigit(5); break;
		case R.id.btn6: activity.appendSquawkDigit(6); break;
		case R.id.btn7: activity.appendSquawkDigit(7); break;
		}
	}

}
