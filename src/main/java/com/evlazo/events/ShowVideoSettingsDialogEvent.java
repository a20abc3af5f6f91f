/*
 * Event pairing a lecture download record with a Video, like PlayVideoEvent but with
 * package-private fields. Outside classes can reach those fields only through the getters and
 * setters.
 */
package com.evlazo.events;

import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.Video;

public class ShowVideoSettingsDialogEvent {

    LectureDownloadStatus lecture;
    Video video;

    public ShowVideoSettingsDialogEvent(LectureDownloadStatus lecture, Video video) {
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
