/*
 * Builds the long-press menu for the flight plan list with a single delete item of id 0. It stores
 * the pressed row in the fragment's selectedRow for ListFlightPlansFragment.onContextItemSelected
 * to read.
 */
package com.velterio.skynav.ui.duats;

import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

class FlightPlanContextMenuListener implements View.OnCreateContextMenuListener
{
    // Properties
    final ListFlightPlansFragment fragment;

    /**
     * Default constructor
     */
    FlightPlanContextMenuListener(ListFlightPlansFragment frag)
    {
        fragment = frag;
    }

    /**
     * @see OnCreateContextMenuListener#onCreateContextMenu(ContextMenu, View, ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // A cursor adapter's getItem moves its own cursor to that position and returns that same
        // cursor.
        Cursor row = (Cursor)fragment.getListAdapter().getItem(info.position);

        menu.setHeaderTitle("Flight Plan Options");
        menu.add(0, 0, 0, "Delete Flight Plan");

        // Save the selected row so we can delete it
        fragment.selectedRow = row;
    }
}
