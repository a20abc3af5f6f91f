package com.evlazo.models.offline;

/**
 * Links a lecture id of the older storage layout to its classroom and its new lecture id. The
 * import sends (classroomId, oldLectureId) pairs; the server answers with newLectureId filled.
 */
public class LectureClassMap {

    public long classroomId;
    public long oldLectureId;
    public long newLectureId;

    public LectureClassMap() {
    }

    public LectureClassMap(long classroomId, long oldLectureId) {
        this.classroomId = classroomId;
        this.oldLectureId = oldLectureId;
    }
}
