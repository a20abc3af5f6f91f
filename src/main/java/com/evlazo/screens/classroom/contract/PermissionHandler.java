/*
 * Callback invoked with the request code of a granted permission request.
 */
package com.evlazo.screens.classroom.contract;

public interface PermissionHandler {
    void onPermissionGranted(int requestCode);
}
