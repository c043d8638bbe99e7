/*
 * Declares an empty public class with no members.
 */
package com.velterio.skynav.ui.downloads;

public class Consts {
}
