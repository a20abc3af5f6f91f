package com.evlazo.models.offline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A downloaded lecture as the older storage layout recorded it, one JSON object per line of
 * lds.txt. Only the fields the import needs are read; the rest of each line is skipped.
 * courseId is the old classroom id; completePath is where the lecture's files lie.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineLectureTable {

    private int lectureId;
    private long courseId;
    private String completePath;
    private int percentCompleted;
    private String hlsUrl;

    public int getLectureId() {
        return lectureId;
    }

    public void setLectureId(int lectureId) {
        this.lectureId = lectureId;
    }

    public long getCourseId() {
        return courseId;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }

    public String getCompletePath() {
        return completePath;
    }

    public void setCompletePath(String completePath) {
        this.completePath = completePath;
    }

    public int getPercentCompleted() {
        return percentCompleted;
    }

    public void setPercentCompleted(int percentCompleted) {
        this.percentCompleted = percentCompleted;
    }

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }
}
