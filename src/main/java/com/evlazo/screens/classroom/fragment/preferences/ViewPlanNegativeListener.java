package com.evlazo.screens.classroom.fragment.preferences;

/**
 * An activity that shows a ViewPlanDialog may implement this interface to
 * receive negative button callbacks.
 */
public interface ViewPlanNegativeListener {
    /**
     * Receives the status code and payload given to checkAndShow.
     */
    void onNegativeButtonClicked(int code,Object sender);
}
