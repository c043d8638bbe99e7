/*
 * Orders airports nearest first by straight-line distance from the application's last known
 * location. Each comparison reads that location again, so a location update during a sort can
 * leave the ordering inconsistent.
 */
package com.velterio.skynav.ui.synvis;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Airport;

import java.util.Comparator;

class AirportDistanceComparator implements Comparator<Airport> {
    final AirportLabelsView labelsView;

    AirportDistanceComparator(AirportLabelsView labelsView){
        this.labelsView = labelsView;
    }

    @Override
    public int compare(Airport lhs, Airport rhs) {
        float lhsDist = Application.getInstance().getLastLocation().location.distanceTo(lhs.getLocation());
        float rhsDist = Application.getInstance().getLastLocation().location.distanceTo(rhs.getLocation());
        // Returns only -1, 0 or 1, so close float distances are not lost the way truncating a
        // difference to int would lose them.
        if(lhsDist < rhsDist)
            return -1;
        else if(lhsDist > rhsDist)
            return 1;
        return 0;
    }
}
