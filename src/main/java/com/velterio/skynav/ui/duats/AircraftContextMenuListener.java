/*
 * Builds the long-press menu for ListAircraftActivity's aircraft list and records the pressed
 * profile in the activity's selectedAircraft field. The activity's onContextItemSelected reads
 * that field when the single delete item is chosen.
 */
package com.velterio.skynav.ui.duats;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.entities.AircraftProfile;

class AircraftContextMenuListener implements android.view.View.OnCreateContextMenuListener
{
    // Properties
    final ListAircraftActivity activity;

    /**
     * Default constructor
     */
    AircraftContextMenuListener(ListAircraftActivity owningActivity)
    {
        super();

        activity = owningActivity;
    }

    /**
     * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The cast holds because this listener is registered on the activity's list view, and that
        // view's context menus carry the pressed row's position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AircraftProfile profile = (AircraftProfile) activity.getListAdapter().getItem(info.position);
        menu.setHeaderTitle("Options for " + profile.toString());
        // Item id 0 is the id that onContextItemSelected tests for.
        menu.add(0, 0, 0, "Delete Aircraft");

        // Save the selected aircraft so we can delete it
        activity.selectedAircraft = profile;
    }
}
