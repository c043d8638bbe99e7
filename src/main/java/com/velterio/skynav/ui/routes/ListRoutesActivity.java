package com.velterio.skynav.ui.routes;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.data.RouteData;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.LocationData.SpeedUnits;
import com.velterio.skynav.entities.Route;

/**
 * Shows a list of saved routes.
 */
public class ListRoutesActivity extends ListActivity {

	/**
	 * Cursor containing the list of routes.
	 */
	private Cursor cursor = null;
	
	/**
	 * Route that onContextItemSelected activates or deletes; starts at -1, meaning no route.
	 */
	int selectedRouteId = -1;
	LocationData.SpeedUnits speedUnits;
	
	/**
	 * Loads all saved routes and populates the list adapter.
	 */
	private void loadRoutes() {
		// viewMode comes from the tab host's intent: 0 lists all routes and 1 lists recent ones.
		Bundle data = this.getIntent().getExtras();
		int viewMode = data.getInt("viewMode");
		
		RouteData routeData = new RouteData();
		routeData.openDatabase();
		
		// loadRoutes runs from onCreate, onRestart, onResume and after every context action, so
		// the previous cursor is let go by the activity and closed before it is replaced.
		if (this.cursor != null && !this.cursor.isClosed()) {
			this.stopManagingCursor(this.cursor);
			this.cursor.close();
		}
		
		if (viewMode == 0) {
			this.cursor = routeData.getAllRoutes();
		} else if (viewMode == 1) {
			this.cursor = routeData.getRecentRoutes();
		} else {
			// Any other mode shows an error and returns before the adapter is replaced.
			Toast.makeText(this, "An error has occurred", Toast.LENGTH_LONG).show();
			Log.e("SkyNav", "Invalid view mode");
			return;
		}
		
		// The activity manages the cursor until it is replaced or the activity stops.
		this.startManagingCursor(this.cursor);
		
		String[] fromColumns = { "route_name", "distance_nm" };
		int[] toViews = { android.R.id.text1, android.R.id.text2 };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(ListRoutesActivity.this, 
				android.R.layout.simple_list_item_2, this.cursor, fromColumns, toViews);
		adapter.setViewBinder(new RouteDistanceBinder(this));
		this.setListAdapter(adapter);
		
		routeData.close();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		RouteData routeData = new RouteData();
		routeData.openDatabase();
		
		String message;
		switch (item.getItemId()) {
		case 0: // Activate
			// Make the selected route the active route
			Route route = null;
			try {
				route = routeData.getRoute(selectedRouteId);
			} catch (Exception e) {
				Log.e("SkyNav", "Error: " + e.getMessage());
				e.printStackTrace();
				Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			
			// A failed lookup leaves route null, so nothing is activated and no success toast
			// shows. The list is still reloaded below.
			if (route != null) {
				Application.getInstance().setActiveRoute(route);
				
				// Update the last used date on the route
				try {
					// Failing to store this timestamp is only logged, and the route stays active.
					route.lastUsed = System.currentTimeMillis();
					routeData.updateRoute(route);
				} catch (Exception e) {
					Log.e("SkyNav", "Error: " + e.getMessage());
					e.printStackTrace();
				}
				message = "Route Activated";
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
			break;
		case 1: // Delete
			// Delete the route
			routeData.deleteRoute(selectedRouteId);
			message = "Route Deleted";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			break;
		}
		
		routeData.close();
		// The list is reloaded so that a deleted or updated route shows at once.
		loadRoutes();
		return true;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.list_activity_default);
        TextView emptyView = (TextView)findViewById(android.R.id.empty);
        emptyView.setText("No routes have been saved");
        
		// Any stored value other than "kts" selects miles per hour.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
		speedUnits = sharedPrefs.getString("units", "kts").equals("kts") 
				? SpeedUnits.KNOTS
				: SpeedUnits.MILES_PER_HOUR;
		
		loadRoutes();
		getListView().setOnCreateContextMenuListener(new RouteContextMenuListener(this));
    }
	
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override protected void onDestroy() {
    	super.onDestroy();
    	cursor.close();
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Intent intent = new Intent(this, RouteDetailsActivity.class);
		Bundle bundle = new Bundle();
		// The row id from the cursor is passed as the "routeId" that RouteDetailsActivity reads.
		bundle.putInt("routeId", (int)id);
        intent.putExtras(bundle);
        this.startActivity(intent);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return true;
    }
    
    @Override protected void onRestart() {
    	super.onRestart();
    	
    	loadRoutes();
    }
    
    @Override protected void onResume() {
    	super.onResume();
    	
    	loadRoutes();
    }
    
    @Override protected void onStop() {
    	super.onStop();
    	// Let go before it is closed, so a restart does not requery it; onRestart loads a new one.
    	stopManagingCursor(cursor);
    	cursor.close();
    }
}
