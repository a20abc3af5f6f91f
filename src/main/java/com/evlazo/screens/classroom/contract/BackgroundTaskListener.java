/*
 * Callback pair for a background task, with the result typed by T and the extra value by P.
 */
package com.evlazo.screens.classroom.contract;

public interface BackgroundTaskListener<T, P> {
    void beforeStart();

    void afterCompletion(T result, P extra);
}
