/*
 * Event carrying one lecture id, set once in the constructor, for cancellation subscribers.
 */
package com.evlazo.events;

public class LectureDownloadCancelEvent {

    long lectureId;

    public LectureDownloadCancelEvent(long lectureId) {
        this.lectureId = lectureId;
    }

    public long getLectureId() {
        return lectureId;
    }
}
