/*
 * Displays the weather briefing for one flight plan and fetches a fresh one from DUATS when none
 * is stored. The plan id and request arrive through newInstance, which also copies them into the
 * arguments bundle, or through the host activity's intent extras. onActivityCreated checks those
 * two sources in that order, loads any stored briefing from the flight plan database, and calls
 * refreshBriefing if the text view is still empty. refreshBriefing puts up an indeterminate
 * progress dialog and passes it, with this fragment, to a BriefingFetchRunnable started on a new
 * thread, so the server call stays off the UI thread.
 */
package com.velterio.skynav.ui.duats;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.webservices.DuatsBriefingRequest;

public class DuatsBriefingFragment extends Fragment {
	/**
	 * -1 marks no plan, and any negative value is treated as missing.
	 */
	int flightPlanId = -1;
	DuatsBriefingRequest request;
	
	public static DuatsBriefingFragment newInstance(int flightPlanId, DuatsBriefingRequest request) {
		DuatsBriefingFragment fileFaaFragment = new DuatsBriefingFragment();
		fileFaaFragment.flightPlanId = flightPlanId;
		fileFaaFragment.request = request;
		Bundle args = new Bundle();
		// The arguments survive the fragment being recreated, but the fields set above do not, so
		// onActivityCreated falls back to the arguments.
		args.putInt("flightPlanId", flightPlanId);
		args.putSerializable("request", request);
		fileFaaFragment.setArguments(args);
		return fileFaaFragment;
	}
	
	final void refreshBriefing() {
		// Show progress dialog while call processes.
		ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please Wait", "Contacting DUATS server...", true);
		// Send request to server and wait for response.
		new Thread( new BriefingFetchRunnable(this, progressDialog) ).start();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if( ( flightPlanId < 0 || request == null ) && getArguments() != null ) {
			flightPlanId = getArguments().getInt("flightPlanId", -1);
			request = (DuatsBriefingRequest)getArguments().getSerializable("request");
		}
		
		if( flightPlanId < 0 || request == null ) {
			flightPlanId = getActivity().getIntent().getIntExtra("flightPlanId", -1);
			request = (DuatsBriefingRequest)getActivity().getIntent().getSerializableExtra("request");
		}
		
		if( flightPlanId >= 0 ) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/flightplans.db", null, SQLiteDatabase.OPEN_READONLY);
			SQLiteCursor cursor = (SQLiteCursor)db.rawQuery("SELECT briefing FROM flight_plan WHERE _id = " + flightPlanId, null);
			if( cursor.moveToFirst() ) {
				((TextView)getView().findViewById(R.id.txtBriefing)).setText(cursor.getString(0));
			}
			cursor.close();
			db.close();
		}
		
		// Also fires when the plan id is negative or its row holds an empty briefing, so either
		// case leads to a server fetch.
		if( ( (TextView)getView().findViewById(R.id.txtBriefing) ).getText().length() == 0 )
			refreshBriefing();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.duats_briefing_fragment, null);
		view.findViewById(R.id.btnClose).setOnClickListener(new DuatsBriefingCloseListener(this));
		view.findViewById(R.id.btnRefresh).setOnClickListener(new DuatsBriefingRefreshListener(this));
		return view;
	}
}
