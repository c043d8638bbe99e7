/*
 * Maps a tap in the navigation drawer to an action by matching the label at the tapped position
 * against fixed menu strings. Most labels build an Intent that is started once at the end. The
 * data and updates options first require a network connection, and the updates option also asks
 * DownloadComponent whether updates exist. The subscription and help options finish their own work
 * and return early, and labels matching none of the cases do nothing.
 */
package com.velterio.skynav.ui.map;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.FlyMenuActivity;
import com.velterio.skynav.PlanMenuActivity;
import com.velterio.skynav.PreferencesActivity;
import com.velterio.skynav.ui.downloads.MyDownloadsActivity3;
import com.velterio.skynav.ui.downloads.SelectUpdatesActivity;
import com.velterio.skynav.ui.gpstracks.ListGpsTracksActivity;

class NavigationDrawerItemClickListener implements AdapterView.OnItemClickListener {
    final NavigationDrawer drawer;

    NavigationDrawerItemClickListener(NavigationDrawer drawer) {
        this.drawer = drawer;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //Start activity for menu choice
        Intent intent;
        // position indexes drawer.menuItems, so the strings stored there must match the labels
        // below exactly, including case and spacing.
        String menuOption = drawer.menuItems[position];
        if (menuOption.equals("Fly")) {
            //Fly menu option
            intent = new Intent(drawer.getContext(), FlyMenuActivity.class);
        } else if (menuOption.equals("Plan")) {
            //Plan menu option
            intent = new Intent(drawer.getContext(), PlanMenuActivity.class);
        } else if (menuOption.equals("Select Data")) {
            //Select data menu option
            if (!Application.getInstance().isNetworkConnected()) {
                //Not connected to internet
                Toast toast = Toast.makeText(drawer.getContext(), "Please enable your WiFi or mobile internet connection.", Toast.LENGTH_LONG);
                toast.show();
                // Returning here skips the shared startActivity call at the end, leaving the user
                // on the current screen with only the toast.
                return;
            }
            intent = new Intent(drawer.getContext(), MyDownloadsActivity3.class);
        } else if (menuOption.equals("Recorded Flights")) {
            //Flight logs menu option
            intent = new Intent(drawer.getContext(), ListGpsTracksActivity.class);
        } else if (menuOption.equals("Naviator Hangar")) {
            //Hangar website option
            intent = new Intent(Intent.ACTION_VIEW);
            // ACTION_VIEW with a web address lets the system pick an app to show the page, rather
            // than opening an activity of this app.
            intent.setData(Uri.parse("http://hangar.example/"));
        } else if (menuOption.equals("Settings")) {
            //Settings menu option
            intent = new Intent(drawer.getContext(), PreferencesActivity.class);
        } else if (menuOption.equals("Download Updates")) {
            //Download updates
            if (!Application.getInstance().isNetworkConnected()) {
                //Not connected to internet
                Toast toast = Toast.makeText(drawer.getContext(), "Please enable your WiFi or mobile internet connection.", Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            boolean updatesAvailable = false;
            // Any exception from the check leaves updatesAvailable false, so a failed check is
            // reported to the user as no updates.
            try {
                updatesAvailable = (new DownloadComponent()).areUpdatesAvailable();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("SkyNav", e.toString());
            }
            // The update selection screen opens only when the check returned true; the same
            // network test as the data option runs first.
            if (!updatesAvailable) {
                Toast toast = Toast.makeText(drawer.getContext(), "No updates are available", Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            intent = new Intent(drawer.getContext(), SelectUpdatesActivity.class);
        } else if (menuOption.equals("Renew Subscription")) {
            // Nothing happens if no listener is registered; either way the method returns without
            // starting an intent.
            if (drawer.renewSubscriptionListener != null)
                drawer.renewSubscriptionListener.onRenewSubscriptionRequest();
            return;
        } else if (menuOption.equals("Help")) {
            Uri uri = Uri.parse("https://www.manual.example/help/UserManual.pdf");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            // The help document is opened by its own startActivity call with
            // FLAG_ACTIVITY_NEW_TASK, and a missing viewer app is caught and reported in a short
            // toast instead of ending the app.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                drawer.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(drawer.getContext(), "Could not download the help file", Toast.LENGTH_SHORT).show();
            }
            return;
        } else {
            // Unknown labels return here because intent would otherwise be unassigned at the final
            // startActivity.
            return;
        }

        //Start the activity
        drawer.getContext().startActivity(intent);
    }
}
