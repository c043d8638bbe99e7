/*
 * Switches between base map 0 and 1 as a checkbox changes, telling the dialog's listener and
 * recording the choice in mActiveBaseMap.
 */
package com.velterio.skynav.ui.map;

import android.widget.CompoundButton;

class BaseMapCheckListener implements CompoundButton.OnCheckedChangeListener {

    final SelectChartMenuDialogFragment fragment;

    BaseMapCheckListener(SelectChartMenuDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Acts only on a real change: checking while 1 is active, or unchecking while anything
        // other than 1 is active, does nothing.
        if (isChecked && fragment.mActiveBaseMap == 0) {
            fragment.mListener.onBaseMapSelected(1);
            fragment.mActiveBaseMap = 1;
        } else if (!isChecked && fragment.mActiveBaseMap == 1) {
            fragment.mListener.onBaseMapSelected(0);
            fragment.mActiveBaseMap = 0;
        }
    }
}
