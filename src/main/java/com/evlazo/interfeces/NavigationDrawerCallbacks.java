/*
 * Callback that reports the title of a selected navigation drawer item to its implementer.
 */
package com.evlazo.interfeces;

public interface NavigationDrawerCallbacks {

    public void onNavigationDrawerItemSelected(String title);
}
