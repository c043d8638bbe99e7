/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.velterio.skynav.ui.waypoints;

class UnusedMarkerOne {}
