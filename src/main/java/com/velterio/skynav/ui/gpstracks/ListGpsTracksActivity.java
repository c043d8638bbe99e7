package com.velterio.skynav.ui.gpstracks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.CustomTitleListActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.TrackUploadComponent;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.data.GpsTrackData;
import com.velterio.skynav.entities.GpsTrack;

import java.util.List;
import java.util.Locale;

/**
 * Represents an activity that lists all GPS tracks stored on the device.
 */
public class ListGpsTracksActivity extends CustomTitleListActivity
{
    /**
     * Loads the flights from the database.
     */
    final void loadFlights()
    {
        // Display a progress dialog while the tracks are loading
        ProgressDialog dialog = ProgressDialog.show(this, "Loading Flights", "Please wait...", true);

        // Load the flights on a background thread
        new Thread(new TrackLoader(this, dialog)).start();
    }

    /**
     * Displays the Google Earth options for a recorded flight.
     * @param id The ID of the current flight.
     */
    private void openEarthOptions(int id)
    {
        // Send the selected track ID to the options activity
        Intent intent = new Intent(this, GoogleEarthOptions.class);
        // The key "id" must match what PlayClickListener reads, which falls back to -1 when the
        // extra is absent.
        intent.putExtra("id", id);
        startActivity(intent);
    }

    /**
     * Called when the user needs to set a nickname so that they can sync flights
     * to the web.
     */
    final void showNicknameDialog()
    {
        // Create the edit text control for the dialog
        final EditText txt = new EditText(this);

        // Build the confirmation dialog
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Pick a Nickname")
            .setMessage("Pick a nickname. Your nickname will be visible to the public.")
            .setView(txt)
            .setPositiveButton("Ok", new NicknameDialogListener(this, txt))
            .setNegativeButton("Cancel", new CancelDialogListener(this))
            .show();
    }

    /**
     * Called when the user attempts to share a synced flight.
     * @param id The ID of the local flight that was just shared.
     */
    final void shareTrack(int id)
    {
        // Get the current track
        GpsTrack track = null;
        // If the lookup throws, track stays null and nothing is shared. The exception is only
        // printed.
        try
        {
            track = new GpsTrackData().getTrackById(id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (track != null)
        {
            // Share the synced track's details
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // 1024 * 512 = 524288 (0x80000), passed as a raw flag value.
            intent.addFlags(1024 * 512);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Check out my Naviator flight!");
            // The three %s are filled in order from startIdent, endIdent and shareUrl.
            intent.putExtra(Intent.EXTRA_TEXT, String.format("I flew from %s to %s. Check out my flight path here: %s", track.startIdent, track.endIdent, track.shareUrl));
            startActivity(Intent.createChooser(intent, "How do you want to share?"));
        }
    }

    /**
     * Displays the map with the selected track recorded.
     * @param id The ID of the selected flight.
     */
    private void showFlightOnMap(int id)
    {
        // This catch covers only showing the dialog and starting the thread. Failures inside
        // LoadTrackRunnable are logged there, not toasted here.
        try
        {
            // Display a progress dialog as the data is being loaded
            ProgressDialog dialog = ProgressDialog.show(this, "Loading Flight Data", "Please wait...", true);

            // Load the flight on a background thread
            new Thread(new LoadTrackRunnable(this, id, dialog)).start();
        }
        catch (Exception e)
        {
            Toast.makeText(this, "An error has occurred", Toast.LENGTH_LONG).show();
            Log.e("SkyNav", e.toString());
        }
    }

    /**
     * Item IDs here must match those added in onCreateContextMenu. Their on-screen order comes
     * from the order argument there, not from these IDs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the selected track from the context menu
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The track comes from the adapter row, so syncedId and shareUrl are as of the last
        // loadFlights.
        GpsTrack track = (GpsTrack)getListAdapter().getItem(info.position);
        int trackId = track.id;

        switch (item.getItemId())
        {
            case 0: // Export to GPX
            {
                try
                {
                    // Display a progress dialog while the data is being exported
                    ProgressDialog dialog = ProgressDialog.show(this, "Loading Flights", "Please wait...", true);

                    // Export the data on a background thread
                    new Thread(new GpxExportRunnable(this, trackId, dialog)).start();
                }
                catch (Exception e)
                {
                    Toast.makeText(this, "An error has occurred", Toast.LENGTH_LONG).show();
                    Log.e("SkyNav", e.toString());
                }
                break;
            }

            // Nothing is deleted here. Deletion happens only in DeleteTrackListener.onAccept after
            // the user confirms.
            case 1: // Delete flight
            {
                // If the user presses the delete track button, confirm
                // with them to ensure they really want to delete the track
                new ConfirmDialogFragment()
                    .setTitle("Delete Flight?")
                    .setMessage("Do you really want to delete this flight?")
                    .setOnDialogResultListener(new DeleteTrackListener(this, trackId))
                    .show(getFragmentManager(), null);
                break;
            }

            // Cancel needs no action; returning true just lets the menu close.
            case 2: // cancel
            {
                // Do nothing
                break;
            }

            case 3: // Show on map
            {
                showFlightOnMap(trackId);
                break;
            }

            case 4: // Play in Google Earth
            {
                openEarthOptions(trackId);
                break;
            }

            // An empty syncedId means the track has not been uploaded. It is uploaded first as
            // public (permission 2), and the share happens in ShareUploadListener.onSuccess.
            case 5: // Share
            {
                // If this track isn't synced with Naviator's web server, then
                // sync it now
                if (track != null && track.syncedId.equals(""))
                {
                    // Create and execute the upload task in public mode
                    new UploadTask(track, track.startIdent + " to " + track.endIdent, 2, new ShareUploadListener(this, track)).execute();
                }
                else
                    shareTrack(track.id);
                break;
            }

            // The index of the tapped item becomes UploadTask's permission, so this array must
            // stay in the order private, hidden, public (0, 1, 2).
            case 6: // Upload to web
            {
                // Ask the user for the viewing permission before uploading the flight
                new AlertDialog.Builder(this)
                    .setTitle("Set the viewing permission for this flight")
                    .setItems(new String[] { "Private - Only you can view", "Hidden - Anyone with the link can view", "Public - Anyone can view" }, new PermissionClickListener(this, track))
                    .create()
                    .show();
                break;
            }

            // onCreateContextMenu offers this item only when the track could not be read or
            // already has a syncedId.
            case 7: // View on Naviator Hangar
            {
                // Open the flight's web page
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(track.shareUrl));
                startActivity(intent);
                break;
            }
        }
        // Returns true for every item, including IDs with no case, so the event never reaches the
        // base class.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_activity_default);

        // Set the text displayed when the there is no data
        TextView txtEmpty = (TextView)findViewById(android.R.id.empty);
        // android.R.id.empty is the view shown in place of the list when the adapter has no rows.
        txtEmpty.setText("No tracks have been saved.");

        // Do not load the tracks if the user's trial has expired
        if (new UserComponent().trialExpired())
        {
            Toast.makeText(this, R.string.your_trial_period_has_expired, Toast.LENGTH_LONG).show();
            // Calling finish() inside onCreate makes Android skip onStart, so loadFlights never
            // runs for an expired trial.
            finish();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        GpsTrack track = (GpsTrack)getListAdapter().getItem(info.position);
        int id = track.id;

        // Get the track based on the passed in ID
        GpsTrack activeTrack = null;
        // The track is re-read by ID so the Upload or View choice reflects the database now, not
        // the row loaded earlier.
        try
        {
            activeTrack = new GpsTrackData().getTrackById(id);
        }
        catch (Exception e)
        {
            // On a failed lookup activeTrack stays null, and "View on Naviator Hangar" is offered.
            e.printStackTrace();
        }

        // Show the list of options to the user
        menu.setHeaderTitle("Flight Options");
        // The second argument is the ID handled in onContextItemSelected. The third sets display
        // order: Share, Upload/View, Map, Earth, GPX, Delete, Cancel.
        menu.add(Menu.NONE, 5, 0, "Share");

        // If this track hasn't been synced yet, offer to upload it
        if (activeTrack != null && activeTrack.syncedId.equals(""))
            menu.add(Menu.NONE, 6, 1, "Upload to your Naviator Hangar");
        else
            menu.add(Menu.NONE, 7, 1, "View on Naviator Hangar");
        menu.add(Menu.NONE, 3, 2, "Show on Map");
        menu.add(Menu.NONE, 4, 3, "Play in Google Earth");
        menu.add(Menu.NONE, 0, 4, "Export to GPX");
        menu.add(Menu.NONE, 1, 5, "Delete Flight");
        menu.add(Menu.NONE, 2, 6, "Cancel");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Tapping a row opens the same menu as a long press.
        super.onListItemClick(l, v, position, id);

        // Display the context menu if the user taps a list item
        openContextMenu(v);
    }

    @Override
    protected void onStart()
    {
        // Runs on every return to this screen, so the list and sync states are refreshed after the
        // map, Earth or a browser.
        super.onStart();

        // Reload the list of tracks
        loadFlights();
    }

    /**
     * Represents an adapter that takes a list of tracks and converts them to views.
     */
    class TrackListAdapter extends ArrayAdapter<GpsTrack>
    {
        /** The tracks to display. */
        private List<GpsTrack> tracks;

        /**
         * CTOR.
         * @param context The context that owns this ListView.
         * @param textViewResourceId The resource ID of the view that will house each track.
         * @param tracks The tracks to display.
         */
        public TrackListAdapter(Context context, int textViewResourceId, List<GpsTrack> tracks)
        {
            super(context, textViewResourceId, tracks);

            // get(position) below must index the same list that backs getItem in the context menu
            // handlers.
            this.tracks = tracks;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // Rows are recycled; a new view is inflated only when there is none to reuse, and the
            // fields below overwrite the old text.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.gps_track_row, null);
            }

            // If the track isn't null, then get the subviews and update their data
            GpsTrack track = tracks.get(position);
            if (track != null)
            {
                // Display the track idents
                TextView txtIdents = (TextView)view.findViewById(R.id.txtIdents);
                // Titles: both idents empty gives "UNTITLED". Only end "XYZ" gives "UNTITLED -->
                // XYZ". Only start "ABC" gives "ABC". Both give "ABC --> XYZ".
                txtIdents.setText("UNTITLED");
                if (!track.startIdent.equals(""))
                    txtIdents.setText(track.startIdent);
                if (!track.endIdent.equals(""))
                    txtIdents.setText(txtIdents.getText() + " --> " + track.endIdent);

                // Add the date to the displayed text
                TextView txtDate = (TextView)view.findViewById(R.id.txtDate);
                // Day-first format in Locale.US, e.g. "05/03/12 14:30 UTC TO 05/03/12 16:00 UTC".
                txtDate.setText(track.startTime.toString("dd/MM/yy HH:mm", Locale.US) + " UTC TO " + track.endTime.toString("dd/MM/yy HH:mm", Locale.US) + " UTC");

                // Add the duration to the displayed text
                TextView txtDuration = (TextView)view.findViewById(R.id.txtDuration);
                // Treats duration as milliseconds and multiplies by 1/3,600,000. For example,
                // 5,400,000 ms gives 1.5, shown as "1.5 HOURS".
                double hours = (float)track.duration * 2.77777777777778e-7;
                txtDuration.setText(String.format(Locale.US, "%.1f HOURS", hours));
            }

            return view;
        }
    }

    /**
     * Represents the callback that is invoked when the user is attempting to upload a track to Naviator's servers.
     */
    public interface OnUploadCompleteListener
    {
        /**
         * Called when the upload task fails.
         * @param nicknameMissing true if the failure was caused by the user not having a nickname.
         */
        public void onFailure(boolean nicknameMissing);

        /**
         * Called when the upload task succeeds.
         */
        public void onSuccess();
    }

    /**
     * Represents the task that will host an upload progress dialog and upload the content
     * of the current flight to Naviator's web servers.
     */
    public class UploadTask extends AsyncTask<Void, Void, Boolean>
    {
        /** The dialog displayed during the upload. */
        private ProgressDialog dialog;

        /** The track to upload. */
        private GpsTrack track;

        /** The title to display on the web. */
        private String title;

        /** The viewing permission for the track. 0 = private, 1 = hidden, 2 = public. */
        private int permission;

        /** The callback object that receives notifications when upload successes or fails. */
        private OnUploadCompleteListener listener;

        /** true if the user does not have a nickname yet. */
        private boolean nicknameMissing = false;

        /**
         * CTOR.
         * @param track The track to upload.
         * @param title The title of the track to upload.
         * @param permission The viewing permission for the track.
         * @param listener The callback that will be hit on success or failure.
         */
        public UploadTask(GpsTrack track, String title, int permission, OnUploadCompleteListener listener)
        {
            // permission is 0 private, 1 hidden or 2 public; title is e.g. "ABC to XYZ".
            this.track = track;
            this.title = title;
            this.permission = permission;
            this.listener = listener;
        }

        /**
         * Checks the nickname before uploading. An empty one sets nicknameMissing so the listener
         * asks for a nickname instead of reporting a plain failure.
         */
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            try
            {
                // Do not upload the track if the user does not have a nickname yet
                UserComponent component = new UserComponent();
                String nickname = component.getNickname(Application.getInstance().uid, Application.getInstance().password);
                if (nickname.equals(""))
                {
                    nicknameMissing = true;
                    return false;
                }
            }
            catch (Exception exception)
            {
                // A failed nickname lookup returns false with nicknameMissing still false, which
                // the listeners report as "Upload failed".
                exception.printStackTrace();
                Log.e("SkyNav", exception.toString());
                return false;
            }

            // Upload the track and return the result
            TrackUploadComponent uploader = new TrackUploadComponent();
            // Reached only when the user has a non-empty nickname.
            boolean result = uploader.uploadTrack(track.id, permission, title, track.startTime);
            return result;
        }

        /**
         * Runs on the UI thread. The progress dialog is closed first so any nickname dialog or
         * share chooser opened by the listener is not covered by it.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            // Close the progress dialog before doing anything
            dialog.dismiss();

            // If the upload was successful, let the activity know so that it can
            // reload the list of flights. Otherwise inform the user of the error.
            if (result)
                listener.onSuccess();
            else
                listener.onFailure(nicknameMissing);
        }

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the UI thread before doInBackground, so dialog is set by the
            // time onPostExecute runs. The outer activity is its context, which is why callers
            // write activity.new UploadTask.
            super.onPreExecute();

            // Display a dialog to show the user that the data is being uploaded
            dialog = ProgressDialog.show(ListGpsTracksActivity.this, "Uploading", "Uploading the track to your Naviator Hangar.", true);
        }
    }
}
