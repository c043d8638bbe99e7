/*
 * Orders map entries by their values' natural order. Values must be mutually Comparable; otherwise
 * compareTo throws.
 */
package com.velterio.skynav;

import java.util.Comparator;
import java.util.Map;

final class EntryValueComparator implements Comparator<Map.Entry> {
    @SuppressWarnings("unchecked")
    @Override
    public int compare(Map.Entry lhs, Map.Entry rhs) {
        return ((Comparable) lhs.getValue()).compareTo(rhs.getValue());
    }
}
