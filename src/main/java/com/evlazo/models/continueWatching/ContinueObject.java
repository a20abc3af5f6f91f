package com.evlazo.models.continueWatching;

import com.evlazo.models.professor.Classroom;

import java.io.Serializable;

/**
 * A lecture the user can resume, with the classroom (its professor and unit) it belongs to.
 */
public class ContinueObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private long lectureId;
    private Classroom classroom;

    public long getLectureId() {
        return lectureId;
    }

    public void setLectureId(long lectureId) {
        this.lectureId = lectureId;
    }

    public Classroom getClassroom() {
        return classroom;
    }

    public void setClassroom(Classroom classroom) {
        this.classroom = classroom;
    }
}
