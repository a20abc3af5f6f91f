/*
 * Lecture response giving its stream list, notes and a concurrency restriction flag, with getters
 * and setters for streams, notes and the lecture id.
 */
package com.evlazo.models.classroom;

import com.evlazo.models.Video;

import java.util.ArrayList;

public class LectureVideoNotesResponse {

    long lectureId;
    /**
     * Defaults to false, so a response that never sets the flag reads as false.
     */
    public boolean isConcurrentRestriction = false;
    public ArrayList<Video> streams;
    public ArrayList<LectureNotes> notes;

    public ArrayList<Video> getStreams() {
        return streams;
    }

    public void setStreams(ArrayList<Video> streams) {
        this.streams = streams;
    }

    public ArrayList<LectureNotes> getNotes() {
        return notes;
    }

    public void setNotes(ArrayList<LectureNotes> notes) {
        this.notes = notes;
    }

    public long getLectureId() {
        return lectureId;
    }

    public void setLectureId(long lectureId) {
        this.lectureId = lectureId;
    }

}
