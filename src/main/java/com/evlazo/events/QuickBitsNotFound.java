package com.evlazo.events;

/**
 * Signifies Events that are specific to QuickBits Screen
 */

public class QuickBitsNotFound {
    /**
     * The quickbitDate for which no QuickBits were found, for matching by subscribers.
     */
    public long quickbitDate;

    public QuickBitsNotFound(long quickbitDate) {
        this.quickbitDate = quickbitDate;
    }
}
