/*
 * Wraps a list of lecture notes that the constructor always initializes empty.
 */
package com.evlazo.models.classroom;

import java.util.ArrayList;

public class Notes {

    public ArrayList<LectureNotes> notes;

    public Notes() {
        notes = new ArrayList<>();
    }

}
