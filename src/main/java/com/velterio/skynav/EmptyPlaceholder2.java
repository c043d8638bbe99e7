/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.velterio.skynav;

class EmptyPlaceholder2
{
}
