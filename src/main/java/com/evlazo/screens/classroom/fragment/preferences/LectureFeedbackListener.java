/*
 * Callback a host implements to receive a filled lecture feedback report.
 */
package com.evlazo.screens.classroom.fragment.preferences;

import com.evlazo.models.classroom.LectureFeedbackReason;

public interface LectureFeedbackListener {
    public void sendLectureFeedbackReason(LectureFeedbackReason lectureFeedbackReason);
}
