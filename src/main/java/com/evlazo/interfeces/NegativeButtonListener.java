/*
 * Callback with no arguments, fired when a negative button is clicked.
 */
package com.evlazo.interfeces;

public interface NegativeButtonListener {
    public void onNegativeButtonCLicked();
}
