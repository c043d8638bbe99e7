/*
 * Dialog that lets the user pick a base map by check box or a chart from a list. The caller
 * configures it through chained setters and addCharts before it is shown. onViewCreated reads
 * those values to pre-check the matching box and highlight the active chart row. The list always
 * starts with a "None" entry ahead of any added charts. Check changes and list clicks go to
 * separate listener classes, each given this fragment.
 */
package com.velterio.skynav.ui.map;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.entities.Chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectChartMenuDialogFragment extends DialogFragment {
	
	/**
	 * Base map codes used by setActiveBaseMap and the check box setup; MAP_VFR and MAP_VFR_TAC
	 * share the VFR box and are told apart by the TAC check box.
	 */
	public static final int MAP_VFR = 0;
	public static final int MAP_VFR_TAC = 1;
	public static final int MAP_IFR_LO = 2;
	public static final int MAP_IFR_HI = 3;
	public static final int MAP_BASE = 4;
	public static final int MAP_TERRAIN = 5;
	public static final int MAP_AERIAL = 6;
	
	Chart mActiveChart = null;
	/**
	 * -1 matches none of the codes, so no map box is pre-checked while the TAC box still starts
	 * checked.
	 */
	int mActiveBaseMap = -1;
	OnSelectedListener mListener = null;
	CheckBox mBtnAerialMap;
	CheckBox mBtnTerrainMap;
	CheckBox mBtnBaseMap;
	CheckBox mBtnVfr;
	CheckBox mBtnIfrLo;
	CheckBox mBtnIfrHi;
	CheckBox mChkTAC;
	
	/**
	 * One listener instance is shared by all six map check boxes.
	 */
	private CompoundButton.OnCheckedChangeListener mMapOnCheckedChangedListener = 
			new ChartBaseMapCheckListener(this);
	
	/**
	 * Holds both String and Chart items; index 0 is the "None" string added by the constructor,
	 * and addCharts appends after it.
	 */
	List<Object> mCharts = new ArrayList<Object>();
	
	public SelectChartMenuDialogFragment() {
		mCharts.addAll(Arrays.asList("None"));
	}
	
	public SelectChartMenuDialogFragment addCharts(List<Chart> charts) {
		mCharts.addAll(charts);
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(DialogFragment.STYLE_NORMAL, R.style.Naviator_Dialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_chart_menu, container, false);
        getDialog().setTitle("");
        
        return view;
    }
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		mBtnAerialMap = (CheckBox)(getView().findViewById(R.id.btnAerialMap));
		mBtnTerrainMap = (CheckBox)(getView().findViewById(R.id.btnTerrainMap));
		mBtnBaseMap = (CheckBox)(getView().findViewById(R.id.btnBaseMap));
		mBtnVfr = (CheckBox)(getView().findViewById(R.id.btnVfr));
		mBtnIfrLo = (CheckBox)(getView().findViewById(R.id.btnIfrLo));
		mBtnIfrHi = (CheckBox)(getView().findViewById(R.id.btnIfrHi));
		mChkTAC = (CheckBox)(getView().findViewById(R.id.chkTAC));
		
		// The TAC box is checked for MAP_VFR_TAC and for any code other than the two VFR ones:
		// MAP_IFR_LO gives checked, MAP_VFR gives unchecked. It runs before any listener is
		// attached, so it fires no callback.
		mChkTAC.setChecked(mActiveBaseMap == MAP_VFR_TAC || !((mActiveBaseMap == MAP_VFR || mActiveBaseMap == MAP_VFR_TAC)));
		
		mChkTAC.setOnCheckedChangeListener(new BaseMapCheckListener(this));
		
		// Listeners are attached before the switch below, so its setChecked calls reach them
		// whenever a box actually changes state.
		mBtnAerialMap.setOnCheckedChangeListener(mMapOnCheckedChangedListener);
		mBtnTerrainMap.setOnCheckedChangeListener(mMapOnCheckedChangedListener);
		mBtnBaseMap.setOnCheckedChangeListener(mMapOnCheckedChangedListener);
		mBtnVfr.setOnCheckedChangeListener(mMapOnCheckedChangedListener);
		mBtnIfrLo.setOnCheckedChangeListener(mMapOnCheckedChangedListener);
		mBtnIfrHi.setOnCheckedChangeListener(mMapOnCheckedChangedListener);
		
		switch (mActiveBaseMap) {
		case MAP_VFR:
			mBtnVfr.setChecked(true);
			mChkTAC.setChecked(false);
			break;
		case MAP_VFR_TAC:
			mBtnVfr.setChecked(true);
			mChkTAC.setChecked(true);
			break;
		case MAP_IFR_LO:
			mBtnIfrLo.setChecked(true);
			break;
		case MAP_IFR_HI:
			mBtnIfrHi.setChecked(true);
			break;
		case MAP_BASE:
			mBtnBaseMap.setChecked(true);
			break;
		case MAP_TERRAIN:
			mBtnTerrainMap.setChecked(true);
			break;
		case MAP_AERIAL:
			mBtnAerialMap.setChecked(true);
			break;
		}
		
        ListView listView = (ListView) getView().findViewById(R.id.listView);
        // Rows are drawn by MyAdapter over mCharts, and item clicks go to
        // ChartListItemClickListener with this fragment.
        listView.setAdapter(new MyAdapter(getActivity(), android.R.layout.simple_list_item_1, mCharts));
        listView.setOnItemClickListener(new ChartListItemClickListener(this));
	}
	
	public SelectChartMenuDialogFragment setActiveBaseMap(int baseMap) {
		mActiveBaseMap = baseMap;
		return this;
	}
	
	public SelectChartMenuDialogFragment setActiveChart(Chart chart) {
		mActiveChart = chart;
		return this;
	}
	
	public SelectChartMenuDialogFragment setOnSelectedListener(OnSelectedListener listener) {
		mListener = listener;
		return this;
	}
	
	/**
	 * Renders String items as plain text and Chart items by title, highlighting the chart whose
	 * title equals the active chart's.
	 */
	public class MyAdapter extends ArrayAdapter<Object> {

        public MyAdapter(Context context, int textViewResourceId, List<Object> objects) {
            super(context, textViewResourceId, objects);
        }

        @TargetApi(21)
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            Object item = getItem(position);
            TextView tv = (TextView)(convertView.findViewById(android.R.id.text1));
            boolean selected = false;
            
            // Background and elevation are reset on every call, because a recycled row may still
            // carry the highlight from an earlier position.
            convertView.setBackgroundDrawable(null);
    		if (Build.VERSION.SDK_INT >= 21) {
                convertView.setElevation(0);
    		}
            
            if (item instanceof String) {
            	tv.setText((String)item);
            } else if (item instanceof Chart) {
            	Chart chart = (Chart)item;
            	tv.setText(chart.title);
                // Charts are matched by title string, not identity, so any chart with the active
                // chart's title is highlighted.
                if (mActiveChart != null && (mActiveChart.title.equals(chart.title))) {
                	convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.Naviator_Color_BlueGray100));
                	selected = true;
                }
            }
            
    		// Selected rows get an 8 dp elevation, converted to pixels, on API 21 and later only.
    		if (selected && Build.VERSION.SDK_INT >= 21) {
				convertView.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						8, getResources().getDisplayMetrics()));
			}
            return convertView;
        }
    }
	
	/**
	 * Selection callbacks for a chart, for the None entry, or for a base map code from the
	 * constants above.
	 */
	public interface OnSelectedListener {
		void onChartSelected(Chart chart);
		void onNoneSelected();
		void onBaseMapSelected(int map);
	}
}
