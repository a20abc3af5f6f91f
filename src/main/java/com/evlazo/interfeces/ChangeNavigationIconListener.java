/*
 * Callback contract that tells an implementer the navigation icon changed, identified by a string
 * key.
 */
package com.evlazo.interfeces;

public interface ChangeNavigationIconListener {
    public void onNavigationChanged(String key);
}
