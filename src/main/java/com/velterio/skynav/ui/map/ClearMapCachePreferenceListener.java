/*
 * Empties the cached base-map data when the preference it is attached to is tapped, using the
 * owning MapPreferencesActivity as the context.
 */
package com.velterio.skynav.ui.map;

import android.preference.Preference;

import com.velterio.skynav.Utility;

class ClearMapCachePreferenceListener implements
        Preference.OnPreferenceClickListener {
    final MapPreferencesActivity activity;
    ClearMapCachePreferenceListener(MapPreferencesActivity activity){
        this.activity = activity;
    }
    @Override
    public boolean onPreferenceClick(Preference arg0) {

        Utility.clearBaseMapCache(activity);

        // Returning true marks the click as handled.
        return true;
    }
}
