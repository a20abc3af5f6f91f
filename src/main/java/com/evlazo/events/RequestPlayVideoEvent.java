/*
 * Event carrying a lecture record and a profile string, with an optional Classroom.
 */
package com.evlazo.events;

import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.professor.Classroom;

/**
 * Broadcasted event for playing a video
 */
public class RequestPlayVideoEvent {
    public LectureDownloadStatus lecture;
    public String profile;
    /**
     * Left null by the two-argument constructor and set only by the three-argument form, so
     * subscribers must check it.
     */
    public Classroom classroom;


    public RequestPlayVideoEvent(LectureDownloadStatus lecture, String profile) {
        this.lecture = lecture;
        this.profile = profile;
    }

    public RequestPlayVideoEvent(Classroom classroom, LectureDownloadStatus lecture, String profile) {
        this.classroom = classroom;
        this.lecture = lecture;
        this.profile = profile;
    }
}
