/*
 * Lists the flight plans stored in flightplans.db, newest _id first, and opens the flight plan
 * form for a tapped row or for a new plan. bindData opens the database, sets a SimpleCursorAdapter
 * with FlightPlanViewBinder and closes the database again. onResume, refresh and a delete all call
 * bindData again. A long-press has FlightPlanContextMenuListener store the row cursor in
 * selectedRow, which context item 0 uses to delete that plan.
 */
package com.velterio.skynav.ui.duats;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;

public class ListFlightPlansFragment extends ListFragment
{
	// Properties
    Cursor selectedRow;

    /**
     * Default constructor
     */
    public ListFlightPlansFragment()
    {
        super();

        selectedRow = null;
    }

    /**
     * Re-binds data to our list adapter
     */
    private void bindData()
    {
        // These names are matched by position to colIds: filed_date goes to txtDate, from_to to
        // txtFromTo, and so on, so both arrays must keep the same length and order.
        String[] cols = {"filed_date", "from_to", "pilot_name", "tail_number", "route", "altitude", "tas"};

        SQLiteDatabase db = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/flightplans.db", null, SQLiteDatabase.OPEN_READONLY);
        // _id comes first because the adapter needs a column of that name, and the delete reads it
        // as column 0. filed_date holds Unix seconds and is shown as a date, so 0 gives
        // 1970-01-01. from_to joins the two points as "A to B".
        Cursor cursor = db.rawQuery("SELECT _id, date(filed_date, 'unixepoch') AS filed_date, departure_point || ' to ' || destination_point AS from_to, pilot_name, tail_number, route, altitude, tas FROM flight_plan ORDER BY _id DESC", null);
        int[] colIds = new int[] { R.id.txtDate, R.id.txtFromTo, R.id.txtPilotName, R.id.txtAcftIdent, R.id.txtRoute, R.id.txtAltitude, R.id.txtSpeed };

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.list_flightplan_fragment_row, cursor, cols, colIds);
        adapter.setViewBinder(new FlightPlanViewBinder(this));
        setListAdapter(adapter);

        // Fill the cursor window while the database is still open.
        cursor.getCount();
        db.close();
    }

    /**
     * A negative pk means a new plan: NewFlightPlanClickListener passes -1, while list taps pass
     * the row's _id.
     */
    final void showFlightPlanForm(int pk)
    {
        // Start the activity
        if(!Utility.isLargeScreen(false))
        {
            Intent activity = new Intent(getActivity(), FAAFlightPlanActivity.class);
            // readonly is true for pk 0 or more and false for -1.
            activity.putExtra("readonly", pk < 0 ? false : true);
            activity.putExtra("flightPlanId", pk);
            startActivity(activity);
        }
        else
        {
            // Lay it in a fragment
            FAAFlightPlanFragment frag = FAAFlightPlanFragment.newInstance(false, pk);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // replace removes any form already in the pane before adding this one.
            transaction.replace(R.id.flightPlanForm, frag, "flightPlanForm");
            transaction.commit();
        }
    }

	/**
	 * @see android.app.ListFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle state)
	{
		super.onActivityCreated(state);

		// Register the context menu
        getListView().setCacheColorHint(0);
		getListView().setOnCreateContextMenuListener(new FlightPlanContextMenuListener(this));
	}

    /**
     * @see android.app.Activity#onContextItemSelected(MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem mi)
    {
        if(mi.getItemId() == 0)
        {
            try
            {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/flightplans.db", null, SQLiteDatabase.OPEN_READWRITE);
                // Column 0 of the query is _id, read at whichever row the stored cursor points to.
                db.execSQL("DELETE FROM flight_plan WHERE _id = " + selectedRow.getLong(0));
                db.close();
                // Rebinding drops the deleted row and is skipped when the delete throws. True is
                // returned for any item.
                bindData();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
	 * @see android.app.Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.list_flightplan_fragment, null);

		// Show the flight plan form when new flight plan button is clicked
		Button btn = (Button)v.findViewById(R.id.btnNewFlightPlan);
		btn.setOnClickListener(new NewFlightPlanClickListener(this));

		return v;
	}

    /**
     * @see android.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // For a cursor adapter, the id is the row's _id, narrowed to int for the form's key.
        showFlightPlanForm((int)id);
    }

    /**
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Rebinding on each resume picks up rows written while the list was hidden.
        bindData();
    }

    /**
     * Refreshes the list data
     */
    public void refresh()
    {
        // FileAndBriefActivity.refreshFlightPlans calls this to rebind.
        bindData();
    }
}
