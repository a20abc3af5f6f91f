/*
 * Callback with no arguments that signals a successful result was obtained.
 */
package com.evlazo.interfeces;

public interface SuccessResultListener {
    public void onSuccessResultObtained();
}
