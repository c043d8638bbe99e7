/*
 * Sets the map activity's backPressedOnce flag back to false each time it runs.
 */
package com.velterio.skynav.ui.map;

class ClearNavFlagRunnable implements Runnable {
    final MapActivity activity;
    ClearNavFlagRunnable(MapActivity activity) { this.activity = activity; }
    public void run() { activity.backPressedOnce = false; }
}
