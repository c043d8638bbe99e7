/*
 * Checkbox handler that switches obstacle drawing on the fragment's GL view and saves the new
 * state under "3d_enableObstacles" in the supplied preferences, so the view and the stored setting
 * match.
 */
package com.velterio.skynav.ui.synvis;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class ObstaclesCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SVFragment fragment;
    final SharedPreferences preferences;

    ObstaclesCheckListener(SVFragment fragment, SharedPreferences preferences){
        this.fragment = fragment;
        this.preferences = preferences;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.mGLView.enableObstacles(isChecked);
        preferences.edit().putBoolean("3d_enableObstacles", isChecked).commit();
    }
}
