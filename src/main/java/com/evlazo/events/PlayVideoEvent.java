/*
 * Mutable event pairing a lecture's stored download record with the Video to play. Both public
 * fields can be read directly or through the accessors, and either may be replaced after
 * construction.
 */
package com.evlazo.events;

import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.Video;

/**
 * Broadcasted event for playing a video
 */
public class PlayVideoEvent {
    public LectureDownloadStatus lecture;
    public Video video;

    public PlayVideoEvent(LectureDownloadStatus lecture, Video video) {
        this.lecture = lecture;
        this.video = video;
    }

    public LectureDownloadStatus getLecture() {
        return lecture;
    }

    public void setLecture(LectureDownloadStatus lecture) {
        this.lecture = lecture;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }
}
