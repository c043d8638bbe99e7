/*
 * Orders METAR reports by ascending distance from one fixed coordinate, so sorting a list with it
 * puts the closest station first.
 */
package com.velterio.skynav.data;

import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Metar;

import java.util.Comparator;

class MetarDistanceComparator implements Comparator<Metar> {

    final WxData data;
    final Coordinate coordinate;

    MetarDistanceComparator(WxData data, Coordinate coordinate) {
        this.data = data;
        this.coordinate = coordinate;
    }

    @Override
    public int compare(Metar lhs, Metar rhs) {
        // Distances are recomputed on every comparison, and NaN distances fail both tests below
        // and compare as equal.
        double a = lhs.coords.distance(coordinate);
        double b = rhs.coords.distance(coordinate);

        if (a < b) {
            return -1;
        }

        if (a > b) {
            return 1;
        }

        return 0;
    }
}
