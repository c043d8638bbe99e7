/*
 * Holds the shared sentinel billing request id, minus one.
 */
package com.velterio.skynav.billing;

public final class Consts {
    public static long invalidRequestId = -1L;
}
