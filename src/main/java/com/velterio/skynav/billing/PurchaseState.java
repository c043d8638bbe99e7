/*
 * Lists purchase states and maps ordinals from Market data back to them, treating any unknown
 * number as CANCELED.
 */
package com.velterio.skynav.billing;

/**
 * The various states of a purchase.
 */
public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED;
    
    public static PurchaseState valueOf(int index) {
        PurchaseState[] values = values();
        if (0 <= index && index < values.length) {
            return values[index];
        } else {
            return CANCELED;
        }
    }
}
