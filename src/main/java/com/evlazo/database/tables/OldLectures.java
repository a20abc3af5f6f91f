/*
 * Records, as ORMLite rows in the OldLectures table, which classroom and section a lecture id
 * belonged to. Getters widen the stored ids or default them, and identity rests on the lecture id
 * alone, as in LectureDownloadStatus.
 */
package com.evlazo.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "OldLectures")
public class OldLectures implements DownloadState, Serializable {
    private static final long serialVersionUID = 1L;
    public static final String FIELD_LECTURE_Id = "id";
    public static final String FIELD_CLASROOM_ID = "classroomId";
    public static final String SECTION_ID = "sectionId";
    public static final int CARD_NOT_FOUND = -1;
    @DatabaseField(id = true, index = true)
    public long id;
    @DatabaseField(canBeNull = false)
    public long classroomId;
    @DatabaseField(canBeNull = false)
    public Long sectionId;

    public OldLectures(){

    }

    public OldLectures(long id, long sectionId, long classroomId) {
        this.id = id;
        this.sectionId = sectionId;
        this.classroomId = classroomId;

    }

    public long getClassroomId() {
        return classroomId;
    }

    public void setClassroomId(int classroomId) {
        this.classroomId = classroomId;
    }

    public Long getLectureId() {
        return id;
    }

    public void setLectureId(int id) {
        this.id = id;
    }

    /**
     * Returns 0 when sectionId is null, as on a row from the no-argument constructor.
     */
    public long getSectionId() {
        return this.sectionId == null ? 0l : this.sectionId;
    }

    /**
     * Equal ids mean equal rows; hashCode folds the 64-bit id to 32 bits as Long.hashCode does.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OldLectures) {
            if (((OldLectures) obj).id == this.id) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
