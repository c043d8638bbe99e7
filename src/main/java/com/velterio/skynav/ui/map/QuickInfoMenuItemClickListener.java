/*
 * Handles a row tap in the quick info menu dialog, closing the dialog for every row type except
 * airspace.
 */
package com.velterio.skynav.ui.map;

import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.entities.Airspace;

class QuickInfoMenuItemClickListener implements AdapterView.OnItemClickListener {

    final QuickInfoMenuDialogFragment fragment;

    QuickInfoMenuItemClickListener(QuickInfoMenuDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);

        // A String row opens the options; any other row that is not an Airspace goes to the
        // listener as the selected item.
        if (object instanceof String) {
            fragment.mListener.onShowOptions();
        } else if (object instanceof Airspace) {
            // Airspace rows cannot be selected: returning here skips dismiss, so the dialog stays
            // open.
            return;
        } else {
            fragment.mListener.onItemSelected(object);
        }

        fragment.dismiss();
    }
}
