/*
 * Bare checked throwable; because it extends Throwable directly, catch (Exception) never catches
 * it.
 */
package com.evlazo.screens.classroom.adapter.piadapter;

public class NoActivityFoundException extends Throwable {
}
