/*
 * Responds to the download confirmation dialog by opening MyDownloadsActivity3 and finishing the
 * host activity, whichever answer the user gives.
 */
package com.velterio.skynav.ui.map;

import android.content.Intent;

import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.ui.downloads.MyDownloadsActivity3;

class ConfirmDownloadsListener implements ConfirmDialogFragment.OnDialogResultListener {
    final MapFragment mapFragment;

    ConfirmDownloadsListener(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    //Visit download screen
    public void onAccept() {
        Intent intent = new Intent(mapFragment.getActivity(), MyDownloadsActivity3.class);
        // The new screen is started before finish() while the fragment is still attached;
        // getActivity() is dereferenced directly, so it must be non-null when this runs.
        mapFragment.startActivity(intent);
        mapFragment.getActivity().finish();
    }

    //Also visits the download screen
    public void onReject() {
        // Takes the same steps as onAccept, so declining still leaves the map for the downloads
        // screen.
        Intent intent = new Intent(mapFragment.getActivity(), MyDownloadsActivity3.class);
        mapFragment.startActivity(intent);
        mapFragment.getActivity().finish();
    }
}
