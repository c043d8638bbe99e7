/*
 * Orders airspaces by floor altitude, lowest first, so a list of hits can be sorted from the
 * bottom up.
 */
package com.velterio.skynav.ui.map;

import com.velterio.skynav.entities.Airspace;

import java.util.Comparator;

class AirspaceFloorComparator implements Comparator<Airspace> {
    final DataManager dataManager;

    AirspaceFloorComparator(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public int compare(Airspace as1, Airspace as2) {
        int altitude1 = as1.floor;
        int altitude2 = as2.floor;

        // Compares the floors directly instead of subtracting them, so very large floor values
        // cannot overflow the result; e.g. floors 0 and 1500 give -1.
        if (altitude1 < altitude2)
            return -1;
        else if (altitude1 == altitude2)
            return 0;
        else
            return 1;
    }
}
