/*
 * When a dialog item is picked, shows quick info on the map view for the list entry at that index,
 * then dismisses the dialog.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

import java.util.List;

class MapViewItemSelectListener implements DialogInterface.OnClickListener {
    final MapView view;
    final List list;
    MapViewItemSelectListener(MapView view, List list) {
        this.view = view;
        this.list = list;
    }
    public void onClick(DialogInterface dialog, int which) {
        view.showQuickInfo(list.get(which));
        try { dialog.dismiss(); }
        catch (Exception e) { e.printStackTrace(); }
    }
}
