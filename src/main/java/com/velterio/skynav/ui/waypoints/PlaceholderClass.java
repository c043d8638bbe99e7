/*
 * Declares a package-private class that has no fields and no methods.
 */
package com.velterio.skynav.ui.waypoints;

class PlaceholderClass {

}
