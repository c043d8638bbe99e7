/*
 * Lists the user's own waypoints and offers create, edit, import from a picked file, export to GPX
 * and delete-all. onStart reloads the list from UserWaypointData each time the screen becomes
 * visible, so changes made in EditUserWaypointActivity show on return. Import starts a content
 * picker under importRequestCode; onActivityResult opens the chosen URI and hands the stream, with
 * a progress dialog, to GpxImportTask. Delete-all only opens a confirmation dialog.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.CustomTitleListActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class ListUserWaypointsActivity extends CustomTitleListActivity {

    /**
     * As a final field with a constant initializer, this is a compile-time constant, which lets it
     * serve as the case label in onActivityResult.
     */
    private final int importRequestCode = 999995;

    /**
     * Binds each UserWaypoint to a user_waypoint_row view showing its name and its coordinates in
     * degrees-minutes-seconds.
     */
    private class UserWaypointAdapter extends ArrayAdapter<UserWaypoint> {

        private List<UserWaypoint> items;

        public UserWaypointAdapter(final Context context, final int textViewResourceId, final List<UserWaypoint> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // Recycled rows are reused as they are; a row is inflated only when none is supplied.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.user_waypoint_row, null);
            }

            UserWaypoint uw = items.get(position);

            // y is formatted as latitude (true) and x as longitude (false). A null entry leaves
            // the view's existing text in place.
            if (uw != null) {
                ((TextView) convertView.findViewById(R.id.txtName)).setText(uw.getName());
                ((TextView) convertView.findViewById(R.id.txtLatLon)).setText(Utility.dd2dms(uw.getCoordinates().y, true) + " " + Utility.dd2dms(uw.getCoordinates().x, false));
            }

            return convertView;
        }
    }

    /**
     * Any failure is only logged, and no adapter is set. When the list has no adapter or is empty,
     * the android.R.id.empty text is shown.
     */
    final void loadWaypoints() {
        List<UserWaypoint> wpList = null;
        try {
            wpList = new UserWaypointData().getAllUserWaypoints();
        } catch (Exception e) {
            Log.e("SkyNav", e.toString());
        }

        if (wpList != null) {
            UserWaypointAdapter adapter = new UserWaypointAdapter(ListUserWaypointsActivity.this, R.layout.user_waypoint_row, wpList);
            setListAdapter(adapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the import request is handled; a cancelled picker or any other request code does
        // nothing.
        switch (requestCode) {
            case importRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    InputStream inputStream;
                    try {
                        // getData() is the URI the picker returned. If it cannot be opened, a
                        // toast is shown and the method returns before any progress dialog is
                        // created.
                        inputStream = getContentResolver().openInputStream(data.getData());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The indeterminate dialog and the open stream both go to GpxImportTask;
                    // nothing in this method dismisses the dialog or closes the stream.
                    ProgressDialog progressDialog = ProgressDialog.show(this, "Importing Waypoints", "Please wait...", true);
                    new GpxImportTask(this, progressDialog).execute(inputStream);
                }
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_default);

        ((TextView)findViewById(android.R.id.empty)).setText("No waypoints have been added. Press the 'menu' button to create or import waypoints.");

        // When finish() is called in onCreate, Android skips onStart, so loadWaypoints never runs
        // for an expired trial.
        if ((new UserComponent()).trialExpired()) {
            Toast.makeText(this, R.string.your_trial_period_has_expired, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.user_waypoints, menu);
        return true;
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        // Only the waypoint's id travels in the extras, together with mode 0.
        final Waypoint wpt = (Waypoint)l.getItemAtPosition(position);

        Intent intent = new Intent(this, EditUserWaypointActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", wpt.getId());
        // mode 0: edit an existing waypoint
        bundle.putInt("mode", 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.mnuNewWaypoint:
                Intent intent = new Intent(this, EditUserWaypointActivity.class);
                Bundle bundle = new Bundle();
                // mode 1: create a new waypoint
                bundle.putInt("mode", 1);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;

            case R.id.mnuImport:
                Intent importFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                importFileIntent.setType("*/*");
                startActivityForResult(importFileIntent, importRequestCode);
                return true;

            case R.id.mnuExport:
                try {
                    // exportToGpx returns the path shown in the toast. Any exception instead gives
                    // a generic toast and a log entry.
                    String path = (new UserWaypointData()).exportToGpx();
                    Toast.makeText(this, "Waypoints exported to " + path, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(this, "An error occurred", Toast.LENGTH_LONG).show();
                    Log.e("SkyNav", e.toString());
                }
                return true;

            case R.id.mnuDelete:
                // Nothing is deleted here. Deletion happens only if the user confirms through
                // DeleteWaypointsListener.
                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                dialog.setTitle("Confirm Delete");
                dialog.setMessage("Are you sure you want to delete all of the user waypoints?");
                dialog.setOnDialogResultListener(new DeleteWaypointsListener(this));
                dialog.show(getFragmentManager(), null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloading here, and not in onCreate, refreshes the list each time the user comes back from
     * the editor.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadWaypoints();
    }

}
