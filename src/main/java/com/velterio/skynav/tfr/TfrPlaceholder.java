/*
 * An empty class visible only within this package, with no fields or methods.
 */
package com.velterio.skynav.tfr;

class TfrPlaceholder {
}
