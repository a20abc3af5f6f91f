package com.evlazo.events;

/**
 * Fired when no net is detected
 */

public class NoNetEvent {
}
