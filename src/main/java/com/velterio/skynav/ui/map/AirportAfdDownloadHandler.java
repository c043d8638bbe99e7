/*
 * Reacts to the end of an A/FD page download. A successful download opens the file in the airport
 * fragment's image viewer; a failed one shows a short error toast instead.
 */
package com.velterio.skynav.ui.map;

import android.widget.Toast;

import com.velterio.skynav.DownloadFileTask;

import java.io.File;

class AirportAfdDownloadHandler implements DownloadFileTask.OnDownloadCompletedHandler {

    /**
     * The fragment that gets the viewer or the toast.
     */
    final AirportQuickInfoFragment airportFragment;
    /**
     * The path the download was written to; it must match the download's target, or the viewer
     * opens the wrong file.
     */
    final File file;

    AirportAfdDownloadHandler(AirportQuickInfoFragment airportQuickInfoFragment, File file) {
        this.airportFragment = airportQuickInfoFragment;
        this.file = file;
    }

    @Override
    public void OnDownloadCompleted(boolean success) {
        if(success)
            airportFragment.launchImageViewer(file);
        else
            Toast.makeText(airportFragment.getActivity(), "Unable to load the A/FD page", Toast.LENGTH_SHORT).show();
    }
}
