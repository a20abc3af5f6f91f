/*
 * Holds four figures for an exam (subject count, content duration, joined-student count, chapter
 * count) as boxed Integers, so a figure never set stays null rather than 0. Callers must check for
 * null before unboxing or doing arithmetic, or they will get a NullPointerException.
 */
package com.evlazo.screens.pricingPlan.models;

import java.io.Serializable;

public class ExamStat implements Serializable {
    private Integer subjectCount;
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

    public Integer getSubjectCount() {
        return subjectCount;
    }

    public void setSubjectCount(Integer subjectCount) {
        this.subjectCount = subjectCount;
    }

    public Integer getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(Integer chapterCount) {
        this.chapterCount = chapterCount;
    }
}
