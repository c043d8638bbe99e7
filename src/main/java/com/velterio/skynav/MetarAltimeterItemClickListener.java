/*
 * Applies a tapped METAR's altimeter value as the current setting by scaling it by 33.8639,
 * storing it on the Application and in preferences, and then closing the nearest-METAR dialog.
 */
package com.velterio.skynav;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.entities.Metar;

class MetarAltimeterItemClickListener implements AdapterView.OnItemClickListener {
    final NearestMetarLoadTask nearestTask;

    MetarAltimeterItemClickListener(NearestMetarLoadTask task) {
        nearestTask = task;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Metar metar = (Metar)adapterView.getItemAtPosition(i);

        // For example, 30.00 gives about 1015.9. Listed entries have a non-null altimeter because
        // the load task drops the rest.
        float altimeterSetting = metar.altimeter * 33.8639f;
        Application.getInstance().altimeterSetting = altimeterSetting;

        @SuppressLint("CommitPrefEdits")
        SharedPreferences.Editor editor = nearestTask.preferences.edit();
        // Only the setting is written; altimeterUseInches keeps its stored value.
        editor.putFloat("altimeterSetting", altimeterSetting);
        editor.apply();

        nearestTask.dialog.dismiss();
    }
}
