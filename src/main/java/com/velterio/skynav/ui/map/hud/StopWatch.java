/*
 * A timer field: a tap starts or pauses it, and a double-tap while paused resets it. The state is
 * static, so every TIMER item shows and controls one shared timer.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

public class StopWatch implements IHUDItem {
    private static boolean running = false;
    private static long startTime = 0;
    private static long stopTime = 0;

    public String getLabel() {
        return "TIMER";
    }

    public String getSubValue() {
        return "";
    }

    public String getValue() {
        // A startTime of 0 means reset. Elapsed time is now minus start while running, and stays
        // frozen at stop minus start while paused.
        if (startTime > 0) {
            int ms = 0;
            if (running) {
                ms = (int) (System.currentTimeMillis() - startTime);
            } else {
                ms = (int) (stopTime - startTime);
            }

            int seconds = ms / 1000;
            int minutes = seconds / 60;
            int hours = minutes / 60;
            minutes = minutes % 60;
            seconds = seconds % 60;

            // For example, 3725000 ms gives 3725 s and 62 min, which formats as "01:02:05".
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return "00:00:00";
        }
    }

    public boolean onDoubleTapped(Context context) {
        // Resets only when paused, so a double-tap cannot clear a running timer.
        if (!running && startTime > 0) {
            startTime = 0;
            stopTime = 0;
        }

        return true;
    }

    public boolean onTapped(Context context) {
        if (!running && startTime == 0) {
            Toast.makeText(context, "Tap to start/stop. Double-tap to reset.", Toast.LENGTH_SHORT).show();
        }

        if (running) {
            running = false;
            stopTime = System.currentTimeMillis();
        } else {
            running = true;
            // Shifts the start back by the time already counted. A timer stopped after 5 s and
            // resumed at 10000 gets start 5000, so it continues from 5 s. From reset both values
            // are 0, so start becomes now.
            startTime = System.currentTimeMillis() - (stopTime - startTime);
            stopTime = 0;
        }

        return true;
    }
}
