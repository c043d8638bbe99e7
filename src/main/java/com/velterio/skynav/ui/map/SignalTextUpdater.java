/*
 * Sets the map fragment's signal text view to a string captured at construction; it changes a
 * view, so it must run on the UI thread.
 */
package com.velterio.skynav.ui.map;

class SignalTextUpdater implements Runnable {

    final MapStatusUpdater owner;
    final String signalText;

    SignalTextUpdater(MapStatusUpdater owner, String signalText) {
        this.owner = owner;
        this.signalText = signalText;
    }


    public void run() {
        owner.fragment.txtSignal.setText(signalText);
    }
}
