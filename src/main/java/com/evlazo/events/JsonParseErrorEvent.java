package com.evlazo.events;

/**
 * Fired on Parsing Failure of JSON Response
 */

public class JsonParseErrorEvent {
}
