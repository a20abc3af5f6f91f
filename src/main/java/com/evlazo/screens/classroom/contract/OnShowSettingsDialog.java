/*
 * Single callback that receives a ShowVideoSettingsDialogEvent when the settings action is
 * clicked.
 */
package com.evlazo.screens.classroom.contract;

import com.evlazo.events.ShowVideoSettingsDialogEvent;

public interface OnShowSettingsDialog {
    void onShowSettingsDialogClicked(ShowVideoSettingsDialogEvent showVideoSettingsDialogEvent);
}
