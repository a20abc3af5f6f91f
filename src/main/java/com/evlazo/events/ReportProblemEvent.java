/*
 * Event wrapping one lecture download record for a subscriber to act on. The record can be read or
 * swapped through its getter and setter pair.
 */
package com.evlazo.events;

import com.evlazo.database.tables.LectureDownloadStatus;

public class ReportProblemEvent {

    LectureDownloadStatus lectureDownloadStatus;

    public ReportProblemEvent(LectureDownloadStatus lectureDownloadStatus) {
        this.lectureDownloadStatus = lectureDownloadStatus;
    }

    public LectureDownloadStatus getLectureDownloadStatus() {
        return lectureDownloadStatus;
    }

    public void setLectureDownloadStatus(LectureDownloadStatus lectureDownloadStatus) {
        this.lectureDownloadStatus = lectureDownloadStatus;
    }
}
