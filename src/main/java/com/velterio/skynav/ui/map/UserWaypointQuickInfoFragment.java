/*
 * Dialog form of the user waypoint quick info: a table with the name, coordinates and any notes,
 * plus a title and a distance/bearing line. When the waypoint passed to newInstance has an id of
 * zero or more, it is reloaded by that id in onViewCreated, so the dialog shows the stored copy. A
 * negative id keeps the passed object unchanged. A fragment recreated by the system without a
 * waypoint closes itself. The add-to-route, direct-to and edit buttons get listeners that hold
 * this fragment.
 */
package com.velterio.skynav.ui.map;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.ContentTableBuilder;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.UserWaypoint;

public class UserWaypointQuickInfoFragment extends QuickInfoBaseFragment
{
    // --------------------------------------------------------------------
    // Members

    UserWaypoint mWaypoint = null;

    // --------------------------------------------------------------------
    // Public methods

    public static UserWaypointQuickInfoFragment newInstance(UserWaypoint wpt)
    {
        UserWaypointQuickInfoFragment frag = new UserWaypointQuickInfoFragment();
        frag.mWaypoint = wpt;

        // The same object is kept both in mWaypoint and through setWaypoint.
        frag.setWaypoint(wpt);

        return frag;
    }

    // --------------------------------------------------------------------
    // Starting points

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, which is why this happens here,
        // before the layout is inflated.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Recreated by the system (process restore), the fragment has no waypoint: it closes.
        if (mWaypoint == null) return closeRecreatedWithoutData();

        getDialog().setTitle(mWaypoint.getName());
        return inflater.inflate(R.layout.fragment_quick_info_user_waypoint, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (mWaypoint.getId() >= 0)
        {
            UserWaypointData data = new UserWaypointData();

            try
            {
                // If loading throws, the dialog is dismissed but the method carries on. mWaypoint
                // still holds the passed-in object, so the table is filled from it.
                mWaypoint = data.getUserWaypointById(mWaypoint.getId());
            }
            catch (Exception e)
            {
                Log.e("SkyNav", e.toString());
                Toast.makeText(getActivity(), "An error occured", Toast.LENGTH_LONG).show();
                dismiss();
            }
        }

        // mWaypoint can only be null here if the reload returned null. In that case the table
        // stays empty, though the buttons below are still wired.
        if (mWaypoint != null)
        {
            ContentTableBuilder table = new ContentTableBuilder(getActivity(), (ViewGroup)getView().findViewById(R.id.parent), 50);

            ContentTableBuilder.ContentTableSection info = table.addSection("");

            info.addRow("Name", mWaypoint.getName());
            info.addRow("Latitude", Utility.dd2dms(mWaypoint.getCoordinates().y, true));
            info.addRow("Longitude", Utility.dd2dms(mWaypoint.getCoordinates().x, false));

            // The description row is left out for missing or empty notes, so the table has three
            // or four rows.
            if (mWaypoint.getNotes() != null && !mWaypoint.getNotes().equals(""))
                info.addFullWidthRow("Description", mWaypoint.getNotes());

            ((TextView)getView().findViewById(R.id.txtTitle)).setText(mWaypoint.getName());
            ((TextView)getView().findViewById(R.id.txtDistBearing)).setText(getDistBearingString(mWaypoint));
        }

        getView().findViewById(R.id.btnAddToRoute).setOnClickListener(new AddUserWaypointFragmentListener(this));
        getView().findViewById(R.id.btnDirectTo).setOnClickListener(new DirectToUserWaypointClickListener(this));
        getView().findViewById(R.id.btnEdit).setOnClickListener(new UserWaypointEditListener(this));
    }
}
