/*
 * Forwards quick-info menu events to a TouchHandlerOverlay: a chosen item goes to its
 * showQuickInfo, and a request for options opens the context menu of the overlay's map view.
 */
package com.velterio.skynav.ui.map.overlays;

import com.velterio.skynav.ui.map.QuickInfoMenuDialogFragment;

class QuickInfoSelectionListener implements QuickInfoMenuDialogFragment.OnSelectedListener
{
    final TouchHandlerOverlay overlay;

    QuickInfoSelectionListener(final TouchHandlerOverlay overlay) {
        this.overlay = overlay;
    }
    
    @Override
    public void onItemSelected(final Object o) {
        overlay.showQuickInfo(o);
    }
    
    @Override
    public void onShowOptions() {
        overlay.mapView.showContextMenu();
    }
}
