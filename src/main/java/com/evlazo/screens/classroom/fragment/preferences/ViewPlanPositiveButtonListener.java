package com.evlazo.screens.classroom.fragment.preferences;

/**
 * The activity that creates an instance of ViewPlanDialog must implement
 * this interface in order to receive event callbacks.
 */
public interface ViewPlanPositiveButtonListener {
        /**
         * Also fired by the negative button when the status code is 5.
         */
        void onPositiveButtonCLicked(int code,Object sender);
}
