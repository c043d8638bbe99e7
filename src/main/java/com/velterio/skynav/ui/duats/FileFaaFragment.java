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
import com.velterio.skynav.FileAndBriefComponent;
import com.velterio.skynav.R;
import com.velterio.skynav.webservices.FileFaaRequest;

/**
 * Shows the DUATS response for filing one flight plan. It reuses a stored response if one exists
 * and otherwise submits the request.
 */
public class FileFaaFragment extends Fragment
{
	// Properties
	int flightPlanId;			// The flight plan primary key in the flight plans DB
	FileFaaRequest request;		// The request

    /**
     * Default constructor
     */
    public FileFaaFragment()
    {
        // -1 means no flight plan key, which makes onActivityCreated fall back to the intent
        // extras.
        flightPlanId = -1;
    }

    /**
     * Factory constructor
     *
     * @param flightPlanPk (int) The primary key in the flight plans DB we'll want to populate with the response
     * @param request (FileFaaRequest) The request we'll want to submit
     */
    public static FileFaaFragment newInstance(int flightPlanPk, FileFaaRequest request)
    {
        FileFaaFragment f = new FileFaaFragment();
        f.flightPlanId = flightPlanPk;
        f.request = request;

        return f;
    }

    /**
     * Refiles our flight plan with the FAA
     */
    final void refile()
	{
        // Show our progress dialog
        ProgressDialog dialog = ProgressDialog.show(getActivity(), "Please Wait", "Contacting DUATS server...", true);

		// Spawn a thread to fetch the data
		Thread t = new Thread(new FileFaaRunnable(this, dialog));
		// The server call runs on a worker thread rather than the UI thread, and the progress
		// dialog is passed along with it.
		t.start();
	}

    /**
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Pull in the request
        if(flightPlanId < 0 || request == null)
        {
            // A framework-created instance has no factory values. If either value is missing, both
            // are reloaded from the extras.
            flightPlanId = getActivity().getIntent().getIntExtra("flightPlanId", -1);
            request = (FileFaaRequest)getActivity().getIntent().getSerializableExtra("request");
        }

        // Do we have a response for this flight plan already?
        FileAndBriefComponent component = new FileAndBriefComponent();
        // A negative key skips the lookup, so the plan is always refiled.
        boolean responseExists = flightPlanId >= 0 && component.alreadyFiled(flightPlanId);

        if(responseExists)
        {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/flightplans.db", null, SQLiteDatabase.OPEN_READONLY);
            SQLiteCursor cursor = (SQLiteCursor) db.rawQuery("SELECT duats_response FROM flight_plan WHERE _id = " + flightPlanId, null);

            // Only the first row is read. A null duats_response leaves the text view unchanged.
            if(cursor.moveToFirst() && !cursor.isNull(0))
                ((TextView)getView().findViewById(R.id.txtResponse)).setText(cursor.getString(0));

            cursor.close();
            db.close();
        }
        else
            refile();
    }

    /**
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.file_faa_fragment, null);
		v.findViewById(R.id.btnClose).setOnClickListener(new FileFaaCloseListener(this));
        v.findViewById(R.id.btnRefresh).setOnClickListener(new ResubmitClickListener(this));
		return v;
	}
}
