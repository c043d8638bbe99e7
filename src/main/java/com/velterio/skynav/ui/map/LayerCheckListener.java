/*
 * Saves the map-layer checkboxes of the fragment to the default SharedPreferences, one boolean key
 * per box. The clicked button is matched by reference against the fragment's checkbox fields. Base
 * map and terrain map exclude each other, and so do the infrared and visible satellite layers:
 * checking one writes false for the other and unchecks its box. Every path ends in a synchronous
 * commit, so the value is on disk before the callback returns.
 */
package com.velterio.skynav.ui.map;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

/**
 * One listener serves every layer checkbox, so a box only takes effect if it is matched by one of
 * the branches below.
 */
class LayerCheckListener implements CompoundButton.OnCheckedChangeListener {

    final MapLayerFragment layerFragment;

    LayerCheckListener(MapLayerFragment layerFragment) {
        this.layerFragment = layerFragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // Preferences are read through the fragment's activity, so this callback needs the
        // fragment to be attached.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(layerFragment.getActivity());
        SharedPreferences.Editor editor = prefs.edit();

        if (compoundButton == layerFragment.chkBaseMap) {

            editor.putBoolean("layer_showBaseMap", isChecked);

            // Only checking enforces the exclusion. Unchecking base map leaves terrain as it is,
            // so both layers can be off at once.
            if (isChecked) {

                // The partner key is written here directly, so the stored value does not depend on
                // the setChecked call firing a listener.
                editor.putBoolean("layer_showTerrainMap", false);
                // If the terrain box uses this listener, this call re-enters onCheckedChanged with
                // false, which writes the same false value again.
                layerFragment.chkTerrainMap.setChecked(false);
            }
        } else if (compoundButton == layerFragment.chkTerrainMap) {

            editor.putBoolean("layer_showTerrainMap", isChecked);

            if (isChecked) {

                editor.putBoolean("layer_showBaseMap", false);
                layerFragment.chkBaseMap.setChecked(false);
            }
        } else if (compoundButton == layerFragment.chkTraffic) {

            editor.putBoolean("layer_showTrafficAlerts", isChecked);
        } else if (compoundButton == layerFragment.chkObstacles) {

            editor.putBoolean("layer_showObstacles", isChecked);
        } else if (compoundButton == layerFragment.chkBreadcrumbs) {

            editor.putBoolean("layer_showBreadcrumbs", isChecked);
        } else if (compoundButton == layerFragment.chkTerrainWarnings) {

            editor.putBoolean("layer_showTerrainWarnings", isChecked);
        } else if (compoundButton == layerFragment.chkAirports) {

            editor.putBoolean("layer_showAirports", isChecked);
        } else if (compoundButton == layerFragment.chkAirspace) {

            editor.putBoolean("layer_showAirspace", isChecked);
        } else if (compoundButton == layerFragment.chkNavaids) {

            editor.putBoolean("layer_showNavaids", isChecked);
        } else if (compoundButton == layerFragment.chkIntersections) {

            editor.putBoolean("layer_showIxns", isChecked);
        } else if (compoundButton == layerFragment.chkCities) {

            editor.putBoolean("layer_showCities", isChecked);
        } else if (compoundButton == layerFragment.chkUserWaypoints) {

            editor.putBoolean("layer_showUserWpts", isChecked);
        } else if (compoundButton == layerFragment.chkNEXRAD) {

            editor.putBoolean("layer_showNEXRAD", isChecked);
        } else if (compoundButton == layerFragment.chkSatIR) {

            editor.putBoolean("layer_showSatIR", isChecked);

            // Same exclusion rule as base and terrain map: checking the infrared layer clears the
            // visible one, but unchecking it clears nothing.
            if (isChecked) {

                editor.putBoolean("layer_showSatVIS", false);
                layerFragment.chkSatVIS.setChecked(false);
            }
        } else if (compoundButton == layerFragment.chkSatVIS) {

            editor.putBoolean("layer_showSatVIS", isChecked);

            if (isChecked) {

                editor.putBoolean("layer_showSatIR", false);
                layerFragment.chkSatIR.setChecked(false);
            }
        } else if (compoundButton == layerFragment.chkMETARs) {

            editor.putBoolean("layer_showMetars", isChecked);
        } else if (compoundButton == layerFragment.chkSierraAIRMETs) {

            editor.putBoolean("layer_showSierraAirmets", isChecked);
        } else if (compoundButton == layerFragment.chkTangoAIRMETs) {

            editor.putBoolean("layer_showTangoAirmets", isChecked);
        } else if (compoundButton == layerFragment.chkZuluAIRMETs) {

            editor.putBoolean("layer_showZuluAirmets", isChecked);
        } else if (compoundButton == layerFragment.chkSIGMETs) {

            editor.putBoolean("layer_showSigmets", isChecked);
        } else if (compoundButton == layerFragment.chkActiveAirsigs) {

            editor.putBoolean("layer_activeAirsigmets", isChecked);
        } else if (compoundButton == layerFragment.chkTFRs) {

            editor.putBoolean("layer_showTFR", isChecked);
        } else if (compoundButton == layerFragment.chkAllTFRs) {

            // The stored value is the inverse of the box. A checked box writes layer_showAllTFR =
            // false, and an unchecked box writes true.
            editor.putBoolean("layer_showAllTFR", !isChecked);

            editor.commit();
            return;
        } else if (compoundButton == layerFragment.chkCapGrid) {

            editor.putBoolean("layer_showCapGrid", isChecked);
        }

        // A button that matches no branch still reaches this commit, with nothing staged.
        editor.commit();
    }
}
