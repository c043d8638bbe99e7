/*
 * Empty package-private class with no fields or methods.
 */
package com.velterio.skynav.ui.synvis;

class Placeholder {
}
