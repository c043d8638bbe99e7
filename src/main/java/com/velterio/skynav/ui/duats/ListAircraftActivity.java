/*
 * Shows the user's aircraft profiles from FileAndBriefComponent as a plain list, with each row
 * showing the profile's toString. onResume reloads the list whenever the activity comes to the
 * front, so changes made in EditAircraftActivity appear on return. Tapping a row opens that editor
 * with the profile as the "aircraft" extra, and the options menu opens it with no extra. A
 * long-press lets AircraftContextMenuListener set selectedAircraft, so that context item 0 can
 * delete that aircraft and reload.
 */
package com.velterio.skynav.ui.duats;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.FileAndBriefComponent;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.AircraftProfile;

import java.util.ArrayList;

@SuppressWarnings("SpellCheckingInspection")
public class ListAircraftActivity extends ListActivity
{
	// Properties
	AircraftProfile selectedAircraft;		// Stores the currently selected aircraft

    /**
	 * Default constructor
	 */
	public ListAircraftActivity()
	{
		super();
		selectedAircraft = null;
	}

    /**
     * Reloads the aircraft in our list
     */
    private void loadAircraft()
	{
		// Starts empty so that if getAircraft throws, the list simply shows no rows.
		ArrayList<AircraftProfile> profiles = new ArrayList<>();
		FileAndBriefComponent component = new FileAndBriefComponent();

		try
		{
			profiles = component.getAircraft();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// A new adapter on each call replaces the whole list rather than updating rows.
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, profiles));
	}

	/**
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem mi)
	{
		// Item 0 is the only item AircraftContextMenuListener adds; true is returned for every
		// item, even when the delete throws.
		if(mi.getItemId() == 0)
		{
			try
			{
				FileAndBriefComponent component = new FileAndBriefComponent();
				component.deleteAircraft(selectedAircraft.AircraftId);
				// Skipped when the delete throws, since control jumps to the catch.
				loadAircraft();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return true;
	}

    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        boolean connected = Application.getInstance().isNetworkConnected();

        if(!connected)
        {
            Toast.makeText(this, "This feature requires an internet connection", Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
            setContentView(R.layout.list_activity_default);
            // android.R.id.empty is the view that ListActivity shows while the adapter has no
            // rows.
            TextView v = (TextView) findViewById(android.R.id.empty);
            v.setText("Press 'Menu' to create an aircraft profile");

            getListView().setOnCreateContextMenuListener(new AircraftContextMenuListener(this));
        }
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // Added without an id, so the item's id is 0.
        menu.add("Add Aircraft");

        if (Utility.isHoneycomb())
        {
            MenuItem item = menu.getItem(0);
            // On Honeycomb and later, the item sits in the action bar with its title shown.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
	}

	/**
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	@SuppressWarnings("SpellCheckingInspection")
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// Get the Profile object we're clicking on
		AircraftProfile p = (AircraftProfile) getListAdapter().getItem(position);

		// Opens up an Edit Profile activity
		Intent intent = new Intent(this, EditAircraftActivity.class);
		intent.putExtra("aircraft", p);
		startActivity(intent);
	}

    /**
     * @see ListActivity#onOptionsItemSelected(MenuItem)
     */
	@SuppressWarnings("SpellCheckingInspection")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any item the base class leaves unhandled, which here is only Add Aircraft, opens the
		// editor with no aircraft extra.
		if(!super.onOptionsItemSelected(item))
		{
			// Goes to android activity to create a new aircraft profile
			Intent intent = new Intent(this, EditAircraftActivity.class);
			startActivity(intent);
		}

		return true;
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		loadAircraft();
	}
}
