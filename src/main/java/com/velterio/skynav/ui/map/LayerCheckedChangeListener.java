/*
 * Keeps the map overlay checkboxes of a MapLayerFragment in allowed combinations, then has the
 * fragment re-read its selected layers. Checking a radar, echo tops, satellite or lightning layer
 * clears both coverage layers. Satellite and echo tops exclude each other. Checking precipitation
 * type or either coverage layer clears all six of those layers. US and Canadian coverage exclude
 * each other.
 */
package com.velterio.skynav.ui.map;

import android.widget.CompoundButton;

class LayerCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final MapLayerFragment fragment;
    LayerCheckedChangeListener(MapLayerFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked
                && (buttonView == fragment.chkUSRadar
                || buttonView == fragment.chkCanRadar
                || buttonView == fragment.chkPRRadar
                || buttonView == fragment.chkEchoTops
                || buttonView == fragment.chkSatellite
                || buttonView == fragment.chkLightning)){
            // Each setChecked(false) that changes a box calls this listener again with isChecked
            // false. Every rule here needs isChecked, so those nested calls only rerun
            // setSelectedLayers.
            fragment.chkUSCoverage.setChecked(false);
            fragment.chkCanCoverage.setChecked(false);
        }

        if (isChecked && buttonView == fragment.chkSatellite) {
            fragment.chkEchoTops.setChecked(false);
        }

        if (isChecked && buttonView == fragment.chkEchoTops) {
            fragment.chkSatellite.setChecked(false);
        }

        if (isChecked
                && (buttonView == fragment.chkPrecipType
                || buttonView == fragment.chkUSCoverage
                || buttonView == fragment.chkCanCoverage)){
            fragment.chkUSRadar.setChecked(false);
            fragment.chkCanRadar.setChecked(false);
            fragment.chkPRRadar.setChecked(false);
            fragment.chkEchoTops.setChecked(false);
            fragment.chkSatellite.setChecked(false);
            fragment.chkLightning.setChecked(false);
        }

        // Checking precipitation type also clears both coverage layers. Checking a coverage layer
        // does not clear precipitation type.
        if (isChecked && buttonView == fragment.chkPrecipType) {
            fragment.chkUSCoverage.setChecked(false);
            fragment.chkCanCoverage.setChecked(false);
        }

        if (isChecked && buttonView == fragment.chkUSCoverage) {
            fragment.chkCanCoverage.setChecked(false);
        }

        if (isChecked && buttonView == fragment.chkCanCoverage) {
            fragment.chkUSCoverage.setChecked(false);
        }

        // This runs on every state change, unchecks included, so the fragment's layer set follows
        // each box.
        fragment.setSelectedLayers();

    }

}
