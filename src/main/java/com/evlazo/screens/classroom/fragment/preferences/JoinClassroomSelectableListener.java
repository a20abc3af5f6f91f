/*
 * Callbacks a host implements to receive a filled join or leave request.
 */
package com.evlazo.screens.classroom.fragment.preferences;

import com.evlazo.models.classroom.JoinClassroom;

public interface JoinClassroomSelectableListener {
    void joinClassroom(JoinClassroom joinClassroom);
    void leaveClassroom(JoinClassroom joinClassroom);
}
