/*
 * Handles a pick in the chart dialog's list and then dismisses the dialog, whichever row was
 * tapped.
 */
package com.velterio.skynav.ui.map;

import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.entities.Chart;

class ChartListItemClickListener implements AdapterView.OnItemClickListener {

    final SelectChartMenuDialogFragment fragment;

    ChartListItemClickListener(SelectChartMenuDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 stands for no chart: every base map checkbox is cleared and the listener is told
        // nothing is selected.
        if (position == 0) {
            fragment.mBtnVfr.setChecked(false);
            fragment.mBtnIfrLo.setChecked(false);
            fragment.mBtnIfrHi.setChecked(false);
            fragment.mBtnBaseMap.setChecked(false);
            fragment.mBtnTerrainMap.setChecked(false);
            fragment.mBtnAerialMap.setChecked(false);
            fragment.mListener.onNoneSelected();
        } else {
            Object object = parent.getItemAtPosition(position);
            // Other rows reach the listener only when they hold a Chart; any other object is
            // ignored, but the dialog still closes.
            if (object instanceof Chart) {
                fragment.mListener.onChartSelected((Chart) object);
            }
        }

        fragment.dismiss();
    }
}
