/*
 * An empty package-private class with no fields or methods.
 */
package com.velterio.skynav.ui.map.tileprovider.modules;

class EmptyTileStubA {

}
