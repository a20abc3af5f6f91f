/*
 * Records lecture watch segments as access logs, using class-wide static state. init must run
 * first to create the single-thread executor and store the Context; calling it again shuts down
 * the old executor and replaces it. enterStartTime opens a segment with the lecture, classroom,
 * player position and wall-clock time. enterEndTime closes it and, if more than a second was
 * watched, builds an AccessLog and queues its database save.
 */
package com.evlazo.exoplayer.custom;

import android.content.Context;
import android.util.Log;

import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.AccessLogTable;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.accessLog.AccessLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PlayerEventsHandler {

    private static final String TAG = PlayerEventsHandler.class.getSimpleName();

    private static ExecutorService executorService;
    private static Context context;

    private static long startTimeStamp = 0;
    private static long startTimeInSeconds = 0;
    private static long startTimeInMilliSeconds = 0;

    private static volatile boolean startEntered = false;

    private static LectureDownloadStatus lecture;
    private static ClassroomDownloaded classroom;

    public static void init(Context c) {
        if (executorService != null) {
            executorService.shutdown();
        }
        executorService = Executors.newSingleThreadExecutor();
        context = c;
    }

    private PlayerEventsHandler() {
        // prevent instantiation
    }

    public synchronized static void enterEndTime(Long ms) {
        // Without a prior enterStartTime this does nothing, so repeated end calls log at most one
        // segment.
        if (startEntered) {
            try {
                // For example, a start at 65400 ms and an end at 90000 ms give 24600 ms watched,
                // with a start of 65 s and an end of 90 s after integer division.
                Long timeWatchedInMilliSeconds = ms - startTimeInMilliSeconds;
                Long endTimeInSeconds = ms / 1000;
                Log.i(TAG, "TIME-LOGGER total time : " + timeWatchedInMilliSeconds + " ms");
                // only log if time watched is more than 1 second
                if (timeWatchedInMilliSeconds > 1000) {

                    // generate access log with set values
                    AccessLog accessLog = AccessLog.getInstance(lecture, classroom, startTimeInSeconds,
                            endTimeInSeconds, startTimeStamp, System.currentTimeMillis(), context);

                    // pass on to the task to insert in db
                    executorService.submit(new AccessLogTask(accessLog));

                }
            } catch (Exception e) {
                Log.i(TAG, "caught exception in entering player stop time", e);
            }

            // set this to false
            startEntered = false;
        }
    }

    public synchronized static void enterStartTime(Long stratTimeInMilli, LectureDownloadStatus lect, ClassroomDownloaded clsrm) {
        startTimeInMilliSeconds = stratTimeInMilli;
        startTimeInSeconds = stratTimeInMilli / 1000;
        startTimeStamp = System.currentTimeMillis();
        lecture = lect;
        classroom = clsrm;
        startEntered = true;
    }

    /**
     * Queued work item that saves one AccessLog as an AccessLogTable row at background priority;
     * the single-thread executor runs these in submission order.
     */
    private static class AccessLogTask implements Runnable {
        private AccessLog accessLog;

        private AccessLogTask(AccessLog al) {
            this.accessLog = al;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                // The hash is generated on the log before the table row is built from it.
                accessLog.generateHash();
                // store in db
                AccessLogTable accessLogTable = new AccessLogTable(accessLog);
                DbHandler.getDbHandler().saveAccessLog(accessLogTable);
            } catch (Exception e) {
                Log.e(TAG, "caught exception in inserting access log to db", e);
            }
        }
    }
}
