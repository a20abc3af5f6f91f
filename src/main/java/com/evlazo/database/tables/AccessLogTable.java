/*
 * Maps an AccessLog to a database row keyed by its timestamp. The lecture id is copied into its
 * own indexed column and the whole log is stored as a serialized blob, so rows can be looked up or
 * filtered by lecture without deserializing the log.
 */
package com.evlazo.database.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlazo.models.accessLog.AccessLog;

@DatabaseTable(tableName = "AccessLogTable")
public class AccessLogTable {
    /**
     * Column name of the primary key, for building queries on it.
     */
    public static final String FIELD_TIME_STAMP = "timeStamp";

    @DatabaseField(canBeNull = false, id = true, index = true)
    private Long timeStamp;

    @DatabaseField(canBeNull = false, index = true)
    private Long lectureId;

    @DatabaseField(canBeNull = false, dataType = DataType.SERIALIZABLE)
    private AccessLog accessLog;

    public AccessLogTable() {
    }

    /**
     * Requires a non-null log; two logs with the same getT() value map to the same primary key.
     */
    public AccessLogTable(AccessLog accessLog) {
        this.timeStamp = accessLog.getT();
        this.lectureId = accessLog.getLectureId();
        this.accessLog = accessLog;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public Long getLectureId() {
        return lectureId;
    }

    public AccessLog getAccessLog() {
        return accessLog;
    }

    @Override
    public String toString() {
        return "AccessLogTable{" +
                "timeStamp=" + timeStamp +
                ", lectureId=" + lectureId +
                ", accessLog=" + accessLog +
                '}';
    }
}
