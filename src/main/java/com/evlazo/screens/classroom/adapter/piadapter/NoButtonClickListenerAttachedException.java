/*
 * Bare checked throwable with no state; it is not an Exception subclass.
 */
package com.evlazo.screens.classroom.adapter.piadapter;

public class NoButtonClickListenerAttachedException extends Throwable {
}
