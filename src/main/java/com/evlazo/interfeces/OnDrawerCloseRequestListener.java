/*
 * Callback with no arguments that asks the implementer to close a drawer.
 */
package com.evlazo.interfeces;

public interface OnDrawerCloseRequestListener {
    public void onDrawerCloseRequest();
}
