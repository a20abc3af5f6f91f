package com.evlazo.events;

/**
 * Signifies Events that are specific to Forced Refresh
 */

public class RefreshNeededEvent {
}
