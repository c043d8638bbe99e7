/*
 * Asks before clearing the track log: a tap shows a cancelable confirmation dialog on the layer
 * fragment's manager, and the dialog's result goes to a ClearBreadcrumbsDialogListener built
 * around this listener.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.ConfirmDialogFragment;

class ClearTrackLogClickListener implements View.OnClickListener {
    final MapLayerFragment layerFragment;

    ClearTrackLogClickListener(MapLayerFragment layerFragment) {
        this.layerFragment = layerFragment;
    }

    @Override
    public void onClick(final View view) {
        new ConfirmDialogFragment().setTitle("Clear Track Log")
                .setMessage("Are you sure you want to clear the track log?")
                .setOnDialogResultListener(new ClearBreadcrumbsDialogListener(this))
                .setIsCancelable(true)
                .show(layerFragment.getFragmentManager(), null);
    }
}
