/*
 * Checkbox handler that switches terrain warnings on the fragment's GL view and saves the new
 * state under "3d_enableTerrainWarnings" in the supplied preferences, so the view and the stored
 * setting stay matched.
 */
package com.velterio.skynav.ui.synvis;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class TerrainWarningsCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SVFragment fragment;
    final SharedPreferences preferences;

    TerrainWarningsCheckListener(SVFragment fragment, SharedPreferences preferences){
        this.fragment = fragment;
        this.preferences = preferences;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.mGLView.enableTerrainWarnings(isChecked);
        preferences.edit().putBoolean("3d_enableTerrainWarnings", isChecked).commit();
    }
}
