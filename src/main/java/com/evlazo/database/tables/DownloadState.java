/*
 * Integer codes for a download's lifecycle, shared by implementing tables; STATUS_INITIAL is 5,
 * one past STATUS_ERROR.
 */
package com.evlazo.database.tables;

public interface DownloadState {
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_ERROR = 4;
    public static final int STATUS_INITIAL = STATUS_ERROR + 1;

}
