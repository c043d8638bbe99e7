/*
 * Declares an empty class with no fields or methods.
 */
package com.velterio.skynav.ui.map;

class MapPlaceholder {
}
