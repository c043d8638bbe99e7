/*
 * Declares an empty public class with no fields or methods.
 */
package com.velterio.skynav.tiles;

public class BitmapItem {

}
