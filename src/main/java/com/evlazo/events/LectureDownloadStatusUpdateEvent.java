/*
 * Immutable lecture download progress event: a lecture id plus a percentage, both set only in the
 * constructor.
 */
package com.evlazo.events;

public class LectureDownloadStatusUpdateEvent {

    long lectureId;
    int percentageDownloaded;

    public LectureDownloadStatusUpdateEvent(long lectureId, int percentage) {
        this.lectureId = lectureId;
        this.percentageDownloaded = percentage;
    }

    public int getPercentageDownloaded() {
        return percentageDownloaded;
    }

    public long getLectureId() {
        return lectureId;
    }

    /**
     * Formats as "{ id,percent }"; for example, lecture 7 at 30 percent gives "{ 7,30 }".
     */
    public String toString() {
        return "{ " + lectureId + "," + percentageDownloaded + " }";
    }
}
