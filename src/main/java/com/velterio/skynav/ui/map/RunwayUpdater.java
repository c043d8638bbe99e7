package com.velterio.skynav.ui.map;

import android.util.Log;

import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Runway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Background loop. It rebuilds the runway map, publishes it, then sleeps until another thread
 * asks for a pass (runwayUpdatePending) and notifies runwayThread.
 */
class RunwayUpdater implements Runnable {

    final DataManager dataManager;

    RunwayUpdater(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public void run() {
        AirportData db = new AirportData();

        while (!dataManager.stopped) {
            try {
                if (dataManager.airports != null) {
                    // Iterates over a copy, so replacing or changing dataManager.airports during
                    // the database reads does not disturb the loop.
                    List<Airport> airports = new ArrayList<Airport>(dataManager.airports);
                    Map<Integer, List<Runway>> rwys = new HashMap<Integer, List<Runway>>();
                    // At zoom 9 or below an empty map is published, which clears any runways from
                    // a previous pass.
                    if (dataManager.zoomLevel > 9) {
                        for (Airport airport : airports) {
                            if (airport.drawable) {
                                ArrayList<Runway> airportRwys = db.getRunwaysForDrawing(airport.getId());
                                rwys.put(airport.getId(), airportRwys);
                            }
                        }
                    }
                    // The whole map is swapped under the lock, so readers see either the old set
                    // or the new one, never a mix.
                    synchronized(dataManager.lock) {
                        dataManager.runways = Collections.synchronizedMap(rwys);
                    }
                }

                // A request made during the pass starts the next one at once. stopped is checked
                // before waiting, but a waiting thread sees it only once woken, so stopping the
                // loop also needs a notify on runwayThread. Exceptions, including interruption,
                // are logged and the loop keeps running.
                synchronized(dataManager.runwayThread) {
                    while (!dataManager.runwayUpdatePending && !dataManager.stopped) {
                        dataManager.runwayThread.wait();
                    }
                    dataManager.runwayUpdatePending = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("SkyNav", "rwyUpdateRunnable: " + ex.toString());
            }
        }
    }
}
