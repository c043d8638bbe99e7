/*
 * Screen for choosing which XM weather tile layers are shown. onCreateView binds the checkboxes
 * and time labels, and all of them share one LayerCheckChangeListener. That listener keeps
 * conflicting layers exclusive and pushes the checked set to XMManager through setSelectedLayers.
 * onResume starts a fresh background thread running LayerUpdateThread, which reads the
 * package-private widget fields, and onPause clears running to end that loop.
 */
package com.velterio.skynav.ui.xm;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.xm.XMManager;
import com.velterio.skynav.xm.XMManager.XMProductType;

import java.util.ArrayList;
import java.util.List;

public class TileLayerFragment extends Fragment {
	/**
	 * Volatile because the update thread reads it on every loop while onPause and onResume write
	 * it on the UI thread.
	 */
	volatile boolean running;
	/**
	 * Set at the end of onCreateView; the update loop posts nothing while it is null.
	 */
	View view;
	TextView txtSignal;
	CheckBox chkUSRadar;
	CheckBox chkCanRadar;
	CheckBox chkPRRadar;
	CheckBox chkEchoTops;
	CheckBox chkSatellite;
	CheckBox chkLightning;
	CheckBox chkPrecipType;
	CheckBox chkUSCoverage;
	CheckBox chkCanCoverage;
	
	TextView txtUSRadarTime;
	TextView txtCanRadarTime;
	TextView txtPRRadarTime;
	TextView txtEchoTopsTime;
	TextView txtSatelliteTime;
	TextView txtLightningTime;
	TextView txtPrecipTypeTime;
	TextView txtUSCoverageTime;
	TextView txtCanCoverageTime;
	private CheckBox chkWind;
	private TextView txtWindTime;
	
	/**
	 * The thread currently running updateRunnable; it is replaced on each onResume.
	 */
	Thread updateThread;
	
	/**
	 * Time in ms of the update loop's last full refresh; the starting 0 makes its first pass
	 * refresh at once.
	 */
	long lastUpdate = 0;
	
	/**
	 * One runnable instance is reused by every thread that onResume starts.
	 */
	private Runnable updateRunnable = new LayerUpdateThread(this);
	/**
	 * A single listener instance shared by all nine layer checkboxes.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckChanged = new LayerCheckChangeListener(this);
	
	/**
	 * The intent is not read; each call returns a new fragment with no arguments.
	 */
	public static Fragment newInstance(Intent intent) {
        Fragment myFragment = new TileLayerFragment();

        return myFragment;
    }
	
	/**
	 * Rebuilds the whole selection from the checkbox states in a fixed order, satellite first and
	 * Canada coverage last, and replaces XMManager's selection with it. With nothing checked, it
	 * passes an empty list.
	 */
	final void setSelectedLayers() {
		List<XMProductType> tileLayers = new ArrayList<XMProductType>();
		
		if (chkSatellite.isChecked()) {
			tileLayers.add(XMProductType.SATELLITE_MOSAIC);
		}
		
		if (chkEchoTops.isChecked()) {
			tileLayers.add(XMProductType.ECHO_TOPS);
		}
		
		if (chkUSRadar.isChecked()) {
			tileLayers.add(XMProductType.RADAR);
		}
		
		if (chkCanRadar.isChecked()) {
			tileLayers.add(XMProductType.CANADA_RADAR);
		}
		
		if (chkPRRadar.isChecked()) {
			tileLayers.add(XMProductType.PUERTO_RICO_RADAR);
		}
		
		if (chkLightning.isChecked()) {
			tileLayers.add(XMProductType.LIGHTNING);
		}
		
		if (chkPrecipType.isChecked()) {
			tileLayers.add(XMProductType.PRECIP_TYPE);
		}
		
		if (chkUSCoverage.isChecked()) {
			tileLayers.add(XMProductType.USA_COVERAGE);
		}
		
		if (chkCanCoverage.isChecked()) {
			tileLayers.add(XMProductType.CANADA_COVERAGE);
		}
		
		XMManager.getInstance().setSelectedTileLayers(tileLayers);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching it to container; the fragment returns the view itself.
		View view = inflater.inflate(R.layout.xm_overlays_fragment, null);
		
		txtSignal = (TextView) view.findViewById(R.id.txtSignalStrength);
		chkUSRadar = (CheckBox) view.findViewById(R.id.chkUSRadar);
		chkCanRadar = (CheckBox) view.findViewById(R.id.chkCanadaRadar);
		chkPRRadar = (CheckBox) view.findViewById(R.id.chkPuertoRicoRadar);
		chkEchoTops = (CheckBox) view.findViewById(R.id.chkEchoTops);
		chkSatellite = (CheckBox) view.findViewById(R.id.chkSatellite);
		chkLightning = (CheckBox) view.findViewById(R.id.chkLightning);
		chkPrecipType = (CheckBox) view.findViewById(R.id.chkPrecipType);
		chkUSCoverage = (CheckBox) view.findViewById(R.id.chkUSCoverage);
		chkCanCoverage = (CheckBox) view.findViewById(R.id.chkCanadaCoverage);
		txtUSRadarTime = (TextView) view.findViewById(R.id.txtUSRadarTime);
		txtCanRadarTime = (TextView) view.findViewById(R.id.txtCanadaRadarTime);
		txtPRRadarTime = (TextView) view.findViewById(R.id.txtPuertoRicoRadarTime);
		txtEchoTopsTime = (TextView) view.findViewById(R.id.txtEchoTopsTime);
		txtSatelliteTime = (TextView) view.findViewById(R.id.txtSatelliteTime);
		txtLightningTime = (TextView) view.findViewById(R.id.txtLightningTime);
		txtPrecipTypeTime = (TextView) view.findViewById(R.id.txtPrecipTypeTime);
		txtUSCoverageTime = (TextView) view.findViewById(R.id.txtUSCoverageTime);
		txtCanCoverageTime = (TextView) view.findViewById(R.id.txtCanadaCoverageTime);
		
		// Listeners are attached only after every field is bound, because the listener reads all
		// the checkbox fields when it fires.
		chkUSRadar.setOnCheckedChangeListener(onCheckChanged);
		chkCanRadar.setOnCheckedChangeListener(onCheckChanged);
		chkPRRadar.setOnCheckedChangeListener(onCheckChanged);
		chkEchoTops.setOnCheckedChangeListener(onCheckChanged);
		chkSatellite.setOnCheckedChangeListener(onCheckChanged);
		chkLightning.setOnCheckedChangeListener(onCheckChanged);
		chkPrecipType.setOnCheckedChangeListener(onCheckChanged);
		chkUSCoverage.setOnCheckedChangeListener(onCheckChanged);
		chkCanCoverage.setOnCheckedChangeListener(onCheckChanged);
		
		// Stored last, so the update loop starts posting only once every widget field is set.
		this.view = view;
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Clearing running and then notifying the thread's monitor wakes it from its one-second
		// wait, so the loop sees the flag promptly.
		running = false;
		
		synchronized (updateThread) {
			updateThread.notify();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Wakes any earlier update thread from its wait before a new one is started.
		if (updateThread != null) {
			updateThread.interrupt();
		}
		
		running = true;
		
		// A new Thread is made each time because a finished thread cannot be restarted. running is
		// set just before this, so the new loop does not exit on its first check.
		updateThread = new Thread(updateRunnable);
		updateThread.start();
	}
}
