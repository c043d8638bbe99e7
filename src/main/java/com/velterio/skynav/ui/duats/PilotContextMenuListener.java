/*
 * Builds the long-press menu for ListPilotsActivity's pilot list and records the pressed pilot in
 * the activity's selectedPilot field. The activity's onContextItemSelected reads that field when
 * the single delete item is chosen.
 */
package com.velterio.skynav.ui.duats;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.velterio.skynav.entities.Pilot;

class PilotContextMenuListener implements android.view.View.OnCreateContextMenuListener
{
    // Properties
    final ListPilotsActivity activity;

    /**
     * Default constructor
     */
    PilotContextMenuListener(ListPilotsActivity owningActivity)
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
        Pilot pilot = (Pilot) activity.getListAdapter().getItem(info.position);
        menu.setHeaderTitle("Options for " + pilot.toString());
        // Item id 0 is the id that onContextItemSelected tests for.
        menu.add(0, 0, 0, "Delete Pilot");

        // Save the selected pilot so we can delete it
        activity.selectedPilot = pilot;
    }
}
