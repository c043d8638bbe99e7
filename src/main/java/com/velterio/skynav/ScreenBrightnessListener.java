/*
 * Stores screen brightness from a seek bar, never below 10.
 */
package com.velterio.skynav;

import android.content.SharedPreferences;
import android.widget.SeekBar;

final class ScreenBrightnessListener implements SeekBar.OnSeekBarChangeListener {

    final SharedPreferences preferences;
    final SeekBar seekBar;

    ScreenBrightnessListener(SharedPreferences preferences, SeekBar seekBar) {
        this.preferences = preferences;
        this.seekBar = seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // A drag to 3 stores 10 and moves the bar to 10; a drag to 60 stores 60.
        int brightness = Math.max(10, i);
        // Only user drags save; the setProgress call below is programmatic, so its callback
        // arrives with b false and writes nothing.
        if (b) {
            preferences.edit().putInt("screenBrightness", brightness).commit();
            this.seekBar.setProgress(brightness);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
