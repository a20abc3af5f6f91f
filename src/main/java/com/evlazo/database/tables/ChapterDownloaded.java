/*
 * Holds one chapter row of the section table, keyed by id and linked to its classroom by
 * classroomId, with sortOrder kept for ordering.
 */
package com.evlazo.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = "section")
public class ChapterDownloaded implements Serializable {
    public static String ID = "id";
    public static String CLASSROOM_ID = "classroomId";
    public static String SORT_ORDER = "sortOrder";

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true, index = true)
    public long id;

    @DatabaseField(canBeNull = false)
    public String name;

    @DatabaseField(canBeNull = false)
    public int sortOrder;

    @DatabaseField(canBeNull = false)
    public long classroomId;

    @DatabaseField(canBeNull = false)
    public String classromName;


    /**
     * Not persisted; ClassroomDownloaded fills it from the store after loading chapters.
     */
    public List<LectureDownloadStatus> lectures;

}
