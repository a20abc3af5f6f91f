/*
 * Event with two public longs: a quick bits date and an article id paired with it.
 */
package com.evlazo.events;

public class QuickBitsAddedEvent {
    public long quickbitDate;
    public long quickBitArticleId;

    public QuickBitsAddedEvent(long quickbitDate, long quickBitArticleId) {
        this.quickbitDate = quickbitDate;
        this.quickBitArticleId = quickBitArticleId;
    }
}
