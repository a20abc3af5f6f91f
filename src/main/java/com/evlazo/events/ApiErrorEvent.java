package com.evlazo.events;

/**
 * Signifies Any Error from API side
 */

public class ApiErrorEvent {
}
