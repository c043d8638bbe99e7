/*
 * Refreshes the VNAV panel every 250 ms. It shows the vertical speed required in feet per minute
 * and the time until the VNAV profile is reached, with dashes when the data are not usable. The
 * task reposts itself on the fragment's handler, so the loop continues until it is removed from
 * that handler.
 */
package com.velterio.skynav;

import java.util.Locale;

class VnavDisplayUpdater implements Runnable {

    final VnavPreferencesFragment fragment;

    VnavDisplayUpdater(VnavPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        float groundSpeed = Application.getInstance().getLastLocation().speedMetersPerSecond;
        float vsr = Application.getInstance().getActiveRoute().getVerticalSpeedRequired();
        // Float.MIN_VALUE is treated as no value. The rate is shown only above 18 m/s ground speed
        // and when its magnitude is below 10000.
        if (vsr != Float.MIN_VALUE && groundSpeed > 18f && Math.abs(vsr) < 10000f) {
            // meters to feet
            fragment.txtVSR.setText(String.format("%dfpm", (int)(vsr * 3.28084f)));
        } else {
            fragment.txtVSR.setText("---fpm");
        }

        fragment.txtTime.setText("--:--");

        // 152.4 m is 500 ft. The timer is considered only when the altitude gap is larger than
        // that.
        if (Math.abs(Application.getInstance().getActiveRoute().getVnavAltitudeDifference()) > 152.4f) {
            long time = Application.getInstance().getActiveRoute().getTimeTillVnavProfile();
            if (time < Long.MAX_VALUE && time > 0 && !Application.getInstance().getActiveRoute().isVnavCaptured() && Application.getInstance().getLastLocation().speedMetersPerSecond > 5f) {
                // The time is in milliseconds. For example, 150000 ms gives 2.5 minutes, which
                // becomes 2 minutes and 30 seconds and is shown as "02:30".
                float minutes = time / 60000f;
                int seconds = (int) ((minutes - Math.floor(minutes)) * 60);

                fragment.txtTime.setText(String.format(Locale.US, "%02d:%02d", (int)minutes, seconds));
            }
        }

        fragment.handler.postDelayed(this, 250);
    }

}
