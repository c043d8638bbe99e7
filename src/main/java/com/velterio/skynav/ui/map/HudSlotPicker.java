package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

import com.velterio.skynav.R;
import com.velterio.skynav.ui.map.hud.HUDItemFactory;

/**
 * Slots 0 to 3 are top-left, top-right, bottom-left and bottom-right. Any other slot changes
 * nothing, but loadingFlag is still cleared.
 */
class HudSlotPicker implements DialogInterface.OnClickListener {
    final int slot;
    final MapView mapView;

    HudSlotPicker(MapView mapView, int slot) {
        this.mapView = mapView;
        this.slot = slot;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A failed dismiss is only logged, so the chosen item is still applied.
        try {
            dialogInterface.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // i is the picked list position. hudItemValues turns it into an ItemType ordinal, so the
        // array must stay in step with both the dialog entries and the enum order, or the wrong
        // item is set or indexing throws.
        final int[] values = mapView.getResources().getIntArray(R.array.hudItemValues);
        switch (slot) {
            case 0:
                mapView.hudRenderer.setTopLeft(HUDItemFactory.ItemType.values()[values[i]]);
                break;
            case 1:
                mapView.hudRenderer.setTopRight(HUDItemFactory.ItemType.values()[values[i]]);
                break;
            case 2:
                mapView.hudRenderer.setBottomLeft(HUDItemFactory.ItemType.values()[values[i]]);
                break;
            case 3:
                mapView.hudRenderer.setBottomRight(HUDItemFactory.ItemType.values()[values[i]]);
                break;
        }

        mapView.loadingFlag = false;
    }
}
