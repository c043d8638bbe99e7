/*
 * Builds a lookup table from each BulkDownloadAreaOverlay.Corner ordinal to a fixed number,
 * TOP_LEFT 1 through BOTTOM_RIGHT 4, filled once when the class loads.
 */
package com.velterio.skynav.ui.map.overlays;

class BulkDownloadCornerSwitchMap {
    static final int[] switchMap;

    static {
        // Sized by the enum's current constant count so every ordinal fits; a slot not set below
        // stays 0.
        switchMap = new int[BulkDownloadAreaOverlay.Corner.values().length];
        try {
            BulkDownloadCornerSwitchMap.switchMap[BulkDownloadAreaOverlay.Corner.TOP_LEFT.ordinal()] = 1;
        } catch(NoSuchFieldError ignored) {
        }
        try {
            BulkDownloadCornerSwitchMap.switchMap[BulkDownloadAreaOverlay.Corner.TOP_RIGHT.ordinal()] = 2;
        } catch(NoSuchFieldError ignored) {
        }
        try {
            BulkDownloadCornerSwitchMap.switchMap[BulkDownloadAreaOverlay.Corner.BOTTOM_LEFT.ordinal()] = 3;
        } catch(NoSuchFieldError ignored) {
        }
        try {
            BulkDownloadCornerSwitchMap.switchMap[BulkDownloadAreaOverlay.Corner.BOTTOM_RIGHT.ordinal()] = 4;
        } catch(NoSuchFieldError ignored) {
        }
    }
}
