/*
 * Runs on the UI thread to put the signal strength text built by LayerUpdateThread into the
 * fragment's signal label.
 */
package com.velterio.skynav.ui.xm;

class SignalTextUpdate implements Runnable {
	
	final LayerUpdateThread updateThread;
	final String signalText;

	SignalTextUpdate(LayerUpdateThread updateThread, String signalText) {
		this.updateThread = updateThread;
		this.signalText = signalText;
	}
	
	public void run() {
		updateThread.fragment.txtSignal.setText(signalText);
	}
	
}
