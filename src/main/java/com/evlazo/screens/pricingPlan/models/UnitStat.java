/*
 * Holds a unit's classroom count, content duration, joined-student count and chapter count,
 * matching SubjectStat and ExamStat except that classroomCount is the first figure. All four are
 * boxed Integers that stay null if never set, so callers must check before unboxing.
 */
package com.evlazo.screens.pricingPlan.models;

import java.io.Serializable;

public class UnitStat implements Serializable {
    private Integer classroomCount;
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

    public Integer getClassroomCount() {
        return classroomCount;
    }

    public void setClassroomCount(Integer classroomCount) {
        this.classroomCount = classroomCount;
    }

    public Integer getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(Integer chapterCount) {
        this.chapterCount = chapterCount;
    }
}
