/*
 * Parameterless callback, named for the moment a view becomes visible.
 */
package com.evlazo.screens.classroom.contract;

public interface UpdateOnVisibleListener {
    void onViewVisible();
}
