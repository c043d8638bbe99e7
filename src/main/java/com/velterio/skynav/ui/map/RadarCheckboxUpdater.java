/*
 * Ticks the map fragment's weather-layer checkboxes for each XM product type in a list, one
 * checkbox for each type it recognises.
 */
package com.velterio.skynav.ui.map;

import android.widget.CheckBox;

import com.velterio.skynav.xm.XMManager;

import java.util.List;

class RadarCheckboxUpdater implements Runnable {
    final MapStatusUpdater owner;
    /**
     * Raw list whose elements must be XMManager.XMProductType; run casts each element, and any
     * other kind throws ClassCastException in the loop.
     */
    final List types;

    RadarCheckboxUpdater(MapStatusUpdater owner, List types) {
        this.owner = owner;
        this.types = types;
    }


    /**
     * It changes views, so Android requires it to run on the UI thread.
     */
    public void run() {
        for (XMManager.XMProductType type : (List<XMManager.XMProductType>) types) {
            CheckBox chk = null;
            if (type == XMManager.XMProductType.RADAR) {
                chk = owner.fragment.chkUSRadar;
            }
            else if (type == XMManager.XMProductType.CANADA_RADAR) {
                chk = owner.fragment.chkCanRadar;
            }
            else if (type == XMManager.XMProductType.PUERTO_RICO_RADAR) {
                chk = owner.fragment.chkPRRadar;
            }
            else if (type == XMManager.XMProductType.ECHO_TOPS) {
                chk = owner.fragment.chkEchoTops;
            }
            else if (type == XMManager.XMProductType.SATELLITE_MOSAIC) {
                chk = owner.fragment.chkSatellite;
            }
            else if (type == XMManager.XMProductType.LIGHTNING) {
                chk = owner.fragment.chkLightning;
            }
            else if (type == XMManager.XMProductType.USA_COVERAGE) {
                chk = owner.fragment.chkUSCoverage;
            }
            else if (type == XMManager.XMProductType.CANADA_COVERAGE) {
                chk = owner.fragment.chkCanCoverage;
            }
            // Unrecognised types leave chk null and are skipped; boxes are only checked here and
            // never cleared, so a type missing from the list keeps its box as it was.
            if (chk != null) {
                chk.setChecked(true);
            }
        }
    }
}
