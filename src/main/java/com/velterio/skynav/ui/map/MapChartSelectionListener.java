/*
 * Applies a chart or map-layer choice from the chart selection menu. Each of the three callbacks
 * records the selection in the activity's private preferences. Each then turns every map layer
 * flag off in the map fragment's default preferences and pushes the resulting layer states to the
 * map view's overlay factory. The net effect is that at most one layer or chart is shown at a
 * time. A base-map choice also checks the subscription: VFR and IFR layers fall back to the base
 * map when there is none.
 */
package com.velterio.skynav.ui.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.ui.map.overlays.OverlayFactory;

class MapChartSelectionListener implements SelectChartMenuDialogFragment.OnSelectedListener {

    final MapFragment mapFragment;
    /**
     * Fixed at construction, so a subscription change takes effect only when a new listener is
     * created.
     */
    final boolean hasSubscription;

    MapChartSelectionListener(MapFragment mapFragment, boolean hasSubscription) {
        this.mapFragment = mapFragment;
        this.hasSubscription = hasSubscription;
    }

    @Override
    public void onBaseMapSelected(int whichMap) {
        // A base map replaces any active chart.
        mapFragment.setActiveChart(null);

        // Store selected chart
        SharedPreferences.Editor editor = mapFragment.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        // An ID of -1 and an empty name are the stored form of "no chart selected"; onNoneSelected
        // uses the same pair.
        editor.putInt("selectedChartId", -1);
        editor.putString("selectedChartName", "");
        editor.commit();

        // Clearing every layer first ensures that only the one enabled below stays on.
        mapFragment.defPrefs.edit()
                .putBoolean("layer_showBaseMap", false)
                .putBoolean("layer_showVfr", false)
                .putBoolean("layer_showVfrTac", false)
                .putBoolean("layer_showIfrLo", false)
                .putBoolean("layer_showIfrHi", false)
                .putBoolean("layer_showTerrainMap", false)
                .putBoolean("layer_showAerialMap", false)
                .commit();

        // Indices 0-3 are the VFR and IFR layers, 4 the base map
        if(!hasSubscription && (whichMap == 0 || whichMap == 1
                || whichMap == 2 || whichMap == 3)) {

            // Example: without a subscription, index 2 (IFR low) shows this toast, is rewritten to
            // 4, and the base map is enabled instead.
            Toast.makeText(mapFragment.getActivity(), "Error: VFR and IFR map layers require a valid subscription", Toast.LENGTH_LONG).show();
            // Changing the parameter lets the switch below handle the fallback like an ordinary
            // base-map choice.
            whichMap = 4;
        }

        // An index outside 0–6 matches no case, so every layer is left off.
        switch(whichMap) {
            case 4:
                mapFragment.defPrefs.edit()
                        .putBoolean("layer_showBaseMap", true)
                        .commit();
                break;
            case 0:
                // These subscription checks are redundant after the fallback above, since without
                // a subscription the index can no longer be 0–3.
                if(hasSubscription) {
                    mapFragment.defPrefs.edit()
                            .putBoolean("layer_showVfr", true)
                            .commit();
                }
                break;
            case 1:
                if(hasSubscription) {
                    mapFragment.defPrefs.edit()
                            .putBoolean("layer_showVfrTac", true)
                            .commit();
                }
                break;
            case 2:
                if(hasSubscription) {
                    mapFragment.defPrefs.edit()
                            .putBoolean("layer_showIfrLo", true)
                            .commit();
                }
                break;
            case 3:
                if(hasSubscription) {
                    mapFragment.defPrefs.edit()
                            .putBoolean("layer_showIfrHi", true)
                            .commit();
                }
                break;
            // Terrain and aerial maps need no subscription.
            case 5:
                mapFragment.defPrefs.edit()
                        .putBoolean("layer_showTerrainMap", true)
                        .commit();
                break;
            case 6:
                mapFragment.defPrefs.edit()
                        .putBoolean("layer_showAerialMap", true)
                        .commit();
                break;
        }

        // The overlays are driven from the stored flags rather than from whichMap, so the map view
        // shows exactly what the preferences now record.
        OverlayFactory overlayFactory = mapFragment.mapView.getOverlayFactory();
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.BASE_MAP, mapFragment.defPrefs.getBoolean("layer_showBaseMap", false));
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.VFR, mapFragment.defPrefs.getBoolean("layer_showVfr", false));
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.VFR_TAC, mapFragment.defPrefs.getBoolean("layer_showVfrTac", false));
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.IFR_LO, mapFragment.defPrefs.getBoolean("layer_showIfrLo", false));
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.IFR_HI, mapFragment.defPrefs.getBoolean("layer_showIfrHi", false));
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.TERRAIN_MAP, mapFragment.defPrefs.getBoolean("layer_showTerrainMap", false));
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.AERIAL_MAP, mapFragment.defPrefs.getBoolean("layer_showAerialMap", false));
    }

    @Override
    public void onChartSelected(Chart chart) {
        mapFragment.setActiveChart(chart);

        // Store selected chart
        SharedPreferences.Editor editor = mapFragment.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("selectedChartId", chart.fileId);
        editor.putString("selectedChartName", chart.title);
        editor.commit();

        // Disable the other map layers
        mapFragment.defPrefs.edit()
                .putBoolean("layer_showBaseMap", false)
                .putBoolean("layer_showVfr", false)
                .putBoolean("layer_showVfrTac", false)
                .putBoolean("layer_showIfrLo", false)
                .putBoolean("layer_showIfrHi", false)
                .putBoolean("layer_showTerrainMap", false)
                .putBoolean("layer_showAerialMap", false)
                .commit();

        // Every overlay is switched off directly, matching the flags just cleared.
        OverlayFactory overlayFactory = mapFragment.mapView.getOverlayFactory();
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.BASE_MAP, false);
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.VFR, false);
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.VFR_TAC, false);
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.IFR_LO, false);
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.IFR_HI, false);
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.TERRAIN_MAP, false);
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.AERIAL_MAP, false);
    }

    @Override
    public void onNoneSelected() {
        mapFragment.setActiveChart(null);

        // Store selected chart
        SharedPreferences.Editor editor = mapFragment.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("selectedChartId", -1);
        editor.putString("selectedChartName", "");
        editor.commit();

        // Disable the other map layers
        mapFragment.defPrefs.edit()
                .putBoolean("layer_showBaseMap", false)
                .putBoolean("layer_showVfr", false)
                .putBoolean("layer_showVfrTac", false)
                .putBoolean("layer_showIfrLo", false)
                .putBoolean("layer_showIfrHi", false)
                .putBoolean("layer_showTerrainMap", false)
                .putBoolean("layer_showAerialMap", false)
                .commit();

        OverlayFactory overlayFactory = mapFragment.mapView.getOverlayFactory();
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.BASE_MAP, false);
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.VFR, false);
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.VFR_TAC, false);
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.IFR_LO, false);
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.IFR_HI, false);
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.TERRAIN_MAP, false);
        overlayFactory.setOverlayEnabled(OverlayFactory.MapLayer.AERIAL_MAP, false);
    }
}
