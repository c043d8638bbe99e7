/*
 * Makes the chart-type checkboxes of the chart dialog act as a radio group that may be all off.
 * Checking one unchecks the rest and picks its base map id, while unchecking gives -1. It then
 * clears the active chart, rebuilds the chart list and reports the id to the listener.
 */
package com.velterio.skynav.ui.map;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.velterio.skynav.R;

class ChartBaseMapCheckListener implements CompoundButton.OnCheckedChangeListener {

    final SelectChartMenuDialogFragment fragment;

    /**
     * Set while this listener changes checkbox states itself, so the onCheckedChanged calls those
     * changes cause return at once instead of recursing.
     */
    private boolean mUpdating;

    ChartBaseMapCheckListener(SelectChartMenuDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (mUpdating)
            return;

        CheckBox btn = null;

        int baseMapId = -1;

        mUpdating = true;
        // All six are cleared first, including the one just tapped; it is checked again below when
        // isChecked is true.
        fragment.mBtnVfr.setChecked(false);
        fragment.mBtnIfrLo.setChecked(false);
        fragment.mBtnIfrHi.setChecked(false);
        fragment.mBtnBaseMap.setChecked(false);
        fragment.mBtnTerrainMap.setChecked(false);
        fragment.mBtnAerialMap.setChecked(false);

        if (isChecked) {
            if (buttonView == fragment.mBtnVfr) {
                // VFR gives 1 when the TAC box is checked, else 0; with TAC unchecked, tapping VFR
                // reports base map 0.
                baseMapId = fragment.mChkTAC.isChecked() ? 1 : 0;
                btn = fragment.mBtnVfr;
            } else if (buttonView == fragment.mBtnIfrHi) {
                baseMapId = 3;
                btn = fragment.mBtnIfrHi;
            } else if (buttonView == fragment.mBtnIfrLo) {
                baseMapId = 2;
                btn = fragment.mBtnIfrLo;
            } else if (buttonView == fragment.mBtnBaseMap) {
                baseMapId = 4;
                btn = fragment.mBtnBaseMap;
            } else if (buttonView == fragment.mBtnTerrainMap) {
                baseMapId = 5;
                btn = fragment.mBtnTerrainMap;
            } else if (buttonView == fragment.mBtnAerialMap) {
                baseMapId = 6;
                btn = fragment.mBtnAerialMap;
            }

            if (btn != null)
                btn.setChecked(true);
        } else {
            // Unchecking the active box leaves all six off and reports no base map.
            baseMapId = -1;
        }
        mUpdating = false;

        fragment.mActiveChart = null;
        fragment.mActiveBaseMap = baseMapId;

        // Setting a fresh adapter over mCharts makes the list redraw now that mActiveChart is
        // cleared.
        ListView lv = (ListView) fragment.getView().findViewById(R.id.listView);
        lv.setAdapter(fragment.new MyAdapter(fragment.getActivity(), android.R.layout.simple_list_item_1, fragment.mCharts));

        // Here a null listener is tolerated, so the checkbox and list updates still happen without
        // one.
        if (fragment.mListener != null) {
            fragment.mListener.onBaseMapSelected(baseMapId);
        }
    }
}
