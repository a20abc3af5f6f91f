/*
 * Mutable event holding a lecture's download status code, percentage and id, plus optionally the
 * LectureDownloader behind it. Setters are synchronized so one holder can update the same object
 * in place, and setStatusAndPercent changes both values under one lock; the getters are not
 * synchronized.
 */
package com.evlazo.events;

import com.evlazo.downloader.LectureDownloader;

public class LectureDownloadStatsEvent {

    int status, percent;
    long lectureId;
    /**
     * Null when built with the three-argument constructor; no getter exposes it.
     */
    LectureDownloader lectureDownloader;

    public LectureDownloadStatsEvent(int status, int percent, long lectureId) {
        this.status = status;
        this.percent = percent;
        this.lectureId = lectureId;
    }

    public LectureDownloadStatsEvent(int status, int percent, long lectureId, LectureDownloader lectureDownloader) {
        this.status = status;
        this.percent = percent;
        this.lectureId = lectureId;
        this.lectureDownloader = lectureDownloader;
    }

    public int getStatus() {
        return status;
    }

    public int getPercent() {
        return percent;
    }

    public long getLectureId() {
        return lectureId;
    }

    public synchronized void setStatus(int status) {
        this.status = status;
    }

    public synchronized void setPercent(int percent) {
        this.percent = percent;
    }

    public synchronized void setLectureId(long lectureId) {
        this.lectureId = lectureId;
    }

    public synchronized void setStatusAndPercent(int status, int percent) {
        this.status = status;
        this.percent = percent;
    }

}
