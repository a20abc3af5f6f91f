/*
 * Serializable bean of five integer counters: joined students, chapters, content duration, units
 * and classrooms. Each counter has a plain getter and setter and defaults to zero.
 */
package com.evlazo.models;

import java.io.Serializable;

public class Stat implements Serializable {

    private int joinedStudentCount;

    private int chapterCount;

    /**
     * Holds whatever integer is set. This class fixes no unit for the duration.
     */
    private int contentDuration;

    private int unitCount;

    private int classroomCount;

    /**
     * Leaves every counter at zero, so a caller fills the counters through the setters.
     */
    public Stat() {
    }

    public int getJoinedStudentCount() {
        return joinedStudentCount;
    }

    public void setJoinedStudentCount(int joinedStudentCount) {
        this.joinedStudentCount = joinedStudentCount;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public int getContentDuration() {
        return contentDuration;
    }

    public void setContentDuration(int contentDuration) {
        this.contentDuration = contentDuration;
    }

    public int getUnitCount() {
        return unitCount;
    }

    public void setUnitCount(int unitCount) {
        this.unitCount = unitCount;
    }

    public int getClassroomCount() {
        return classroomCount;
    }

    public void setClassroomCount(int classroomCount) {
        this.classroomCount = classroomCount;
    }
}
