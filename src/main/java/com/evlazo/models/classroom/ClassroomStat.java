/*
 * Serializable set of classroom statistics with a getter and setter for each count; the fields are
 * boxed Integers, so any of them can be null.
 */
package com.evlazo.models.classroom;

import java.io.Serializable;

public class ClassroomStat implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed types let a missing value stay null rather than zero; a caller that unboxes a getter
     * result, for example by assigning it to an int, gets a NullPointerException when the value
     * was never set.
     */
    Integer joinedStudentCount;
    Integer reviewCount;
    Integer contentDuration;
    Integer overallRating;
    Integer watchingCount;

    public Integer getJoinedStudentCount() {
        return joinedStudentCount;
    }

    public void setJoinedStudentCount(Integer joinedStudentCount) {
        this.joinedStudentCount = joinedStudentCount;
    }

    public Integer getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(Integer reviewCount) {
        this.reviewCount = reviewCount;
    }

    public Integer getContentDuration() {
        return contentDuration;
    }

    public void setContentDuration(Integer contentDuration) {
        this.contentDuration = contentDuration;
    }

    public Integer getOverallRating() {
        return overallRating;
    }

    public void setOverallRating(Integer overallRating) {
        this.overallRating = overallRating;
    }

    public Integer getWatchingCount() {
        return watchingCount;
    }

    public void setWatchingCount(Integer watchingCount) {
        this.watchingCount = watchingCount;
    }
}
