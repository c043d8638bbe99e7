/*
 * Orders route summaries by name with String.compareTo, which is case-sensitive: "Zulu" sorts
 * before "alpha" because uppercase letters have lower code points.
 */
package com.velterio.skynav.ui.routes.aopa;

import com.velterio.skynav.webservices.aopa.AOPARouteSummary;

import java.util.Comparator;

class RouteSummaryComparator implements Comparator<AOPARouteSummary> {
    final LoadRoutesTask task;

    RouteSummaryComparator(LoadRoutesTask task) {
        this.task = task;
    }

    @Override
    public int compare(AOPARouteSummary routeSummary, AOPARouteSummary t1) {
        return routeSummary.name.compareTo(t1.name);
    }
}
