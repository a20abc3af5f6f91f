/*
 * Holds a subject's unit count, content duration, joined-student count and chapter count, matching
 * ExamStat except that unitCount replaces subjectCount. All four are boxed Integers that stay null
 * if never set, so check them before unboxing or doing arithmetic.
 */
package com.evlazo.screens.pricingPlan.models;

import java.io.Serializable;

public class SubjectStat implements Serializable {
    private Integer unitCount;
    private Integer contentDuration;
    private Integer joinedStudentCount;
    private Integer chapterCount;

    public Integer getJoinedStudentCount() {
        return joinedStudentCount;
    }

    public void setJoinedStudentCount(Integer joinedStudentCount) {
        this.joinedStudentCount = joinedStudentCount;
    }

    public Integer getContentDuration() {
        return contentDuration;
    }

    public void setContentDuration(Integer contentDuration) {
        this.contentDuration = contentDuration;
    }

    public Integer getUnitCount() {
        return unitCount;
    }

    public void setUnitCount(Integer unitCount) {
        this.unitCount = unitCount;
    }

    public Integer getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(Integer chapterCount) {
        this.chapterCount = chapterCount;
    }
}
