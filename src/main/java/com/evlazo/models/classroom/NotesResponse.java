/*
 * Wraps a success flag, a type code and a list of lecture notes.
 */
package com.evlazo.models.classroom;

import java.util.ArrayList;

public class NotesResponse {
    boolean success;
    private int type;
    public ArrayList<LectureNotes> data;
}
