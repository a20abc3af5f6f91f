/*
 * Wraps a success flag, a type code and one downloaded classroom record.
 */
package com.evlazo.models.classroom;

import com.evlazo.database.tables.ClassroomDownloaded;

public class ClassroomResponse {
    public boolean success;
    public int type;
    public ClassroomDownloaded data;
}
