/*
 * Gives the app one entry point to its local tables through the ORMLite DAOs of a DatabaseHelper:
 * downloaded classrooms, chapters, lectures, attachments and notes, exam attempts, user data,
 * access logs and articles. start(Context) must run before getDbHandler(), which otherwise throws,
 * and every later call goes through the one instance it creates. Download rows carry an integer
 * status, and queries pick work or finished items by the values 0, 1, 3 and 5. Classroom rows keep
 * lecture and attachment counters that the save, delete and count methods adjust together. Most
 * methods turn a SQLException into false, null, zero or an empty list, so callers must check
 * results.
 */
package com.evlazo.database;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.evlazo.database.tables.AccessLogTable;
import com.evlazo.database.tables.AttachementDownloadStatus;
import com.evlazo.database.tables.ChapterDownloaded;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.DownloadState;
import com.evlazo.database.tables.ExamAttempt;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.database.tables.NotesDownloaded;
import com.evlazo.database.tables.OldLectures;
import com.evlazo.database.tables.QuickbitsArticleTable;
import com.evlazo.database.tables.QuickbitsBookmarkTable;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.database.tables.UserData;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class DbHandler {
    private static final String TAG = DbHandler.class.getSimpleName();
    /**
     * Obtained from OpenHelperManager in start; every DAO used by this class is reached through
     * it, and no method here releases it.
     */
    private DatabaseHelper databaseHelper = null;
    /**
     * The single instance; it stays null until start runs, which is exactly what isStarted
     * reports.
     */
    private static DbHandler dbHandler = null;
    /**
     * The Context from the first start call; later start calls never replace it. Its only use here
     * is showing a Toast in getLectureDownloadStatusById.
     */
    private Context context = null;
    private static final int maximumImageCount = 100;
    private static volatile int currentImageCount = 0;
    private static final Long LIMIT_ONE = 1l;
    private static final Long ACCESS_LOG_LIMIT = 20l;

    private DbHandler(DatabaseHelper databaseHelper, Context context) {
        this.databaseHelper = databaseHelper;
        this.context = context;
    }

    /**
     * Builds the instance only on the first call. The null check inside the lock stops two threads
     * that both saw null from building two helpers. Later calls, even with a different Context,
     * return without effect.
     */
    public static void start(Context context) {
        if (dbHandler == null) {
            synchronized (DbHandler.class) {
                if (dbHandler == null) {
                    synchronized (DbHandler.class) {
                        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                        dbHandler = new DbHandler(databaseHelper, context);
                    }
                }
            }
        }
    }

    /**
     * Lets callers test readiness before calling getDbHandler, which throws when start has not yet
     * run.
     */
    public static boolean isStarted() {
        return (dbHandler != null);
    }

    /**
     * Fails fast with a RuntimeException instead of returning null, so a missing start call shows
     * up at the first access.
     */
    public static DbHandler getDbHandler() {
        if (dbHandler == null) {
            throw new RuntimeException("null db handler, start method not called yet");
        }
        return dbHandler;
    }

    /**
     * Inserts the row or updates the one with the same id. Success means ORMLite reported exactly
     * one changed row; failures are printed and reported as false.
     */
    public boolean saveAttachmentDownloadStatus(AttachementDownloadStatus attachementDownloadStatus) {
        boolean saved = true;
        try {
            Dao.CreateOrUpdateStatus status = databaseHelper.getAttachmentDownloadStatusDao().createOrUpdate(attachementDownloadStatus);
            if (status.getNumLinesChanged() != 1) saved = false;
        } catch (SQLException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * Saves classroom metadata while keeping the download progress already stored under that id.
     * Returns true only when exactly one row changed.
     */
    public boolean saveClassroomDownloaded(ClassroomDownloaded classroomDownloaded) {
        boolean saved = true;
        ClassroomDownloaded classroomStored;
        try {
            // The stored row is read before the write so that its export flag and both download
            // counters survive. Without this, re-saving metadata would reset the counts kept by
            // updateDownloadedCount and the delete methods.
            classroomStored = databaseHelper.getClassroomDownloadedDao().queryForFirst(databaseHelper.getClassroomDownloadedDao().queryBuilder().where().eq("id", classroomDownloaded.getId()).prepare());
            // A classroom with no stored row is written with the flag and counters exactly as the
            // caller set them.
            if (classroomStored != null) {
                classroomDownloaded.isClassroomReadyForExport = classroomStored.isClassroomReadyForExport;
                classroomDownloaded.lecturesDownloaded = classroomStored.lecturesDownloaded;
                classroomDownloaded.attachmentDownloaded = classroomStored.attachmentDownloaded;
            }
            Dao.CreateOrUpdateStatus status = databaseHelper.getClassroomDownloadedDao().createOrUpdate(classroomDownloaded);
            if (status.getNumLinesChanged() != 1) saved = false;
        } catch (SQLException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * Upserts the user row. getUserData later reads back whichever row comes first from an
     * unfiltered query.
     */
    public boolean saveUserData(UserData userData) {
        boolean saved = true;
        try {
            Dao.CreateOrUpdateStatus status = databaseHelper.getUserDataDao().createOrUpdate(userData);
            if (status.getNumLinesChanged() != 1) saved = false;
        } catch (SQLException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * Replaces the whole selected-attempt table with the given list: it deletes every stored row,
     * then upserts each item in order. An empty list leaves the table cleared and returns true. A
     * write that does not change exactly one row stops the loop, keeps the earlier items and
     * returns false.
     */
    public boolean saveSelectedAttempts(List<SelectedAttempt> selectedAttempts) {
        boolean saved = false;
        try {
            // The boolean returned by the delete is not checked, so writing goes ahead even if
            // some old rows remained.
            deleteAllUserSelectedAttempts();
            saved = true;
            for (SelectedAttempt selectedAttempt : selectedAttempts) {
                Dao.CreateOrUpdateStatus status = databaseHelper.getSelectedAttemptsDao().createOrUpdate(selectedAttempt);
                if (status.getNumLinesChanged() == 1) {
                    saved = true;
                } else {
                    saved = false;
                    break;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * Keeps one row per exam attempt id. Stored rows whose getExamAttemptId equals the new one are
     * deleted first, then the new row is upserted.
     */
    public boolean saveSelectedAttempt(SelectedAttempt selectedAttempt) {
        boolean saved = true;
        try {
            List<SelectedAttempt> selectedAttempts = getSelectedAttempts();
            for (SelectedAttempt attempt : selectedAttempts) {
                // Only SQLException is caught, so a stored row with a null exam attempt id makes
                // this call throw NullPointerException out of the method.
                if (attempt.getExamAttemptId().equals(selectedAttempt.getExamAttemptId())) {
                    databaseHelper.getSelectedAttemptsDao().delete(attempt);
                }
            }
            Dao.CreateOrUpdateStatus status = databaseHelper.getSelectedAttemptsDao().createOrUpdate(selectedAttempt);
            if (status.getNumLinesChanged() != 1) saved = false;
        } catch (SQLException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * Same replace-all pattern as saveSelectedAttempts, applied to the exam attempt table. It
     * clears the table, then upserts each item, stopping at the first write that does not change
     * exactly one row.
     */
    public boolean saveAllExamAttempts(List<ExamAttempt> examAttempts) {
        boolean saved = false;
        try {
            deleteAllExamAttempts();
            saved = true;
            for (ExamAttempt examAttempt : examAttempts) {
                Dao.CreateOrUpdateStatus status = databaseHelper.getExamAttemptDao().createOrUpdate(examAttempt);
                if (status.getNumLinesChanged() == 1) {
                    saved = true;
                } else {
                    saved = false;
                    break;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * Returns every exam attempt row. On failure it returns Collections.emptyList(), which rejects
     * add, so callers must not modify that result.
     */
    public List<ExamAttempt> getAllExamAttempts() {
        List<ExamAttempt> examAttemptList = null;
        try {
            examAttemptList = databaseHelper.getExamAttemptDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            examAttemptList = Collections.emptyList();
        }
        return examAttemptList;
    }

    /**
     * Deletes every exam attempt row and reports whether the delete count equals the number of
     * rows read first. The list handed to delete comes from a second query, so the comparison
     * holds only when no rows change between the two reads. Any exception, not only SQLException,
     * yields false.
     */
    public boolean deleteAllExamAttempts() {
        boolean deleted = false;
        try {
            List<ExamAttempt> examAttemptList = getAllExamAttempts();
            int deletedSize = databaseHelper.getExamAttemptDao().delete(getAllExamAttempts());
            if (deletedSize == examAttemptList.size())
                deleted = true;
            else
                deleted = false;
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete user data : ", e);
            deleted = false;
        }
        return deleted;
    }

    public List<SelectedAttempt> getSelectedAttempts() {
        List<SelectedAttempt> selectedAttemptList = null;
        try {
            selectedAttemptList = databaseHelper.getSelectedAttemptsDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            selectedAttemptList = Collections.emptyList();
        }
        return selectedAttemptList;
    }


    /**
     * Deletes the rows of one query result and returns true only when the delete count matches
     * that list's size. Any exception yields false.
     */
    public boolean deleteAllUserSelectedAttempts() {
        boolean deleted = true;
        try {
            List<SelectedAttempt> selectedAttemptList = getSelectedAttempts();
            int deletedSize = databaseHelper.getSelectedAttemptsDao().delete(selectedAttemptList);
            deleted &= (deletedSize == selectedAttemptList.size() ? true : false);
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete user data : ", e);
            deleted = false;
        }
        return deleted;
    }

    /**
     * Clears the classroom, lecture and attachment download tables in that order. Each step runs
     * even after an earlier mismatch, because the flags are combined with &=, and the result is
     * true only when all three delete counts equal their list sizes. A SQLException from a delete
     * propagates to the caller.
     */
    private boolean deleteClassrooms() throws SQLException {
        boolean deleted = true;
        List<ClassroomDownloaded> classroomDownloadedList = getAllTheClassroom();
        int deletedSize = databaseHelper.getClassroomDownloadedDao().delete(classroomDownloadedList);
        deleted &= (deletedSize == classroomDownloadedList.size() ? true : false);

        List<LectureDownloadStatus> lctureDlStatusList = getAllLectures();
        deletedSize = databaseHelper.getLectureDownloadStatusDao().delete(lctureDlStatusList);
        deleted &= (deletedSize == lctureDlStatusList.size() ? true : false);

        List<AttachementDownloadStatus> attachmentDlStatusList = getAllAttachments();
        deletedSize = databaseHelper.getAttachmentDownloadStatusDao().delete(attachmentDlStatusList);
        deleted &= (deletedSize == attachmentDlStatusList.size() ? true : false);
        return deleted;
    }

    /**
     * Every attachment status row. A failed query yields a new mutable empty list rather than
     * null.
     */
    public List<AttachementDownloadStatus> getAllAttachments() {
        List<AttachementDownloadStatus> attachementDownloadStatuses;
        try {
            attachementDownloadStatuses = databaseHelper.getAttachmentDownloadStatusDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            attachementDownloadStatuses = new ArrayList<>();
        }
        return attachementDownloadStatuses;
    }

    /**
     * Every lecture status row, in any status. A failed query yields a new mutable empty list.
     */
    public List<LectureDownloadStatus> getAllLectures() {
        List<LectureDownloadStatus> lectureDownloadStatusList;
        try {
            lectureDownloadStatusList = databaseHelper.getLectureDownloadStatusDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            lectureDownloadStatusList = new ArrayList<>();
        }
        return lectureDownloadStatusList;
    }

    /**
     * Every classroom row; deleteClassrooms feeds this list to the DAO delete. A failed query
     * yields an empty list.
     */
    private List<ClassroomDownloaded> getAllTheClassroom() {
        List<ClassroomDownloaded> classroomDownloadedList;
        try {
            classroomDownloadedList = databaseHelper.getClassroomDownloadedDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            classroomDownloadedList = new ArrayList<>();
        }
        return classroomDownloadedList;
    }

    /**
     * Upserts a note row and returns true only when exactly one row changed.
     */
    public boolean saveNotesDownladed(NotesDownloaded notesDownloaded) {
        boolean saved = true;
        try {
            Dao.CreateOrUpdateStatus status = databaseHelper.getNotesDownloadedDao().createOrUpdate(notesDownloaded);
            if (status.getNumLinesChanged() != 1) saved = false;
        } catch (SQLException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * Changes the stored note's primary key to newId through ORMLite updateId. The passed object
     * picks the row by its current id, and the result is true only when exactly one row was
     * rewritten.
     */
    public boolean updateNotesDownloaded(NotesDownloaded notesDownloaded, long newId) {
        boolean saved = true;
        try {
            int status = databaseHelper.getNotesDownloadedDao().updateId(notesDownloaded, newId);
            if (status != 1) {
                saved = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * Only classrooms whose lecturesDownloaded or attachmentDownloaded counter is above zero.
     * Unlike getClassRoomDownloadedAll, a failure here returns null instead of an empty list.
     */
    public List<ClassroomDownloaded> getClassRoomDownloaded() {
        List<ClassroomDownloaded> classroomDownloadedList;
        try {
            classroomDownloadedList = databaseHelper.getClassroomDownloadedDao().query(databaseHelper.getClassroomDownloadedDao().
                    queryBuilder().where().gt("lecturesDownloaded", 0)
                    .or().gt("attachmentDownloaded", 0).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            classroomDownloadedList = null;
        }
        return classroomDownloadedList;
    }

    /**
     * All classroom rows, read through an unfiltered prepared query. A failure returns an empty
     * list.
     */
    public List<ClassroomDownloaded> getClassRoomDownloadedAll() {
        List<ClassroomDownloaded> classroomDownloadedList;
        try {
            classroomDownloadedList = databaseHelper.getClassroomDownloadedDao().
                    query(databaseHelper.getClassroomDownloadedDao().queryBuilder().prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            classroomDownloadedList = new ArrayList<>();
        }
        return classroomDownloadedList;
    }

    /**
     * First user row from an unfiltered query. Returns null when the table is empty or when any
     * exception occurs.
     */
    public UserData getUserData() {
        UserData userData = null;
        try {
            userData = databaseHelper.getUserDataDao().queryForFirst(
                    databaseHelper.getUserDataDao().queryBuilder().prepare());
        } catch (Exception e) {
            e.printStackTrace();
            userData = null;
        }
        return userData;
    }

    /**
     * Deletes the row that getUserData returns, by its id. With no stored user the method returns
     * true because there is nothing to delete. A delete count other than one, or any exception,
     * returns false.
     */
    public boolean deleteUserData() {
        boolean deleted = true;
        UserData userData = null;
        try {
            userData = getUserData();
            int deletedRows = 0;
            if (userData != null) {
                deletedRows = databaseHelper.getUserDataDao().deleteById(userData.getId());
                if (deletedRows != 1)
                    deleted = false;
                else
                    deleted = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete user data : ", e);
            deleted = false;
        }
        return deleted;
    }

    /**
     * Looks up a classroom by id. The result is null both when the row is absent and when the
     * query fails.
     */
    public ClassroomDownloaded getClassroomDownloadedForId(Long classroomId) {
        ClassroomDownloaded classroomDownloaded;
        try {
            classroomDownloaded = databaseHelper.getClassroomDownloadedDao().queryForFirst(databaseHelper.getClassroomDownloadedDao().queryBuilder().where().eq("id", classroomId).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            classroomDownloaded = null;
        }
        return classroomDownloaded;
    }

    /**
     * A plain update matched by id. A missing row gives an update count of 0, and so false;
     * nothing is inserted.
     */
    public boolean updateClassroomWith(ClassroomDownloaded classroomDownloaded) {
        boolean updated = true;
        try {
            int updatedCount = databaseHelper.getClassroomDownloadedDao().update(classroomDownloaded);
            if (updatedCount != 1)
                updated = false;
        } catch (SQLException e) {
            e.printStackTrace();
            updated = false;
        }
        return updated;
    }

    /**
     * Upserts a lecture status row and returns true only when exactly one row changed. Errors are
     * logged under TAG.
     */
    public boolean saveLectureDownloadStatus(LectureDownloadStatus lectureDownloadStatus) {
        boolean saved = true;
        try {
            Dao.CreateOrUpdateStatus status = databaseHelper.getLectureDownloadStatusDao().createOrUpdate(lectureDownloadStatus);
            if (status.getNumLinesChanged() != 1) saved = false;
        } catch (SQLException e) {
            Log.e(TAG, "caught exception while saving LDS", e);
            saved = false;
        }
        return saved;
    }

    /**
     * Picks one attachment with status 0 for processing. Being synchronized on this instance, it
     * excludes only the other synchronized methods of the handler while it runs; the writes that
     * change status are not synchronized.
     */
    public synchronized AttachementDownloadStatus getOnePendingAttachmentStatus() {
        AttachementDownloadStatus attachementDownloadStatuses;
        try {
            attachementDownloadStatuses = databaseHelper.getAttachmentDownloadStatusDao().queryForFirst(
                    databaseHelper.getAttachmentDownloadStatusDao().queryBuilder().
                            where().eq("status", 0).prepare());
        } catch (SQLException e) {
            Log.e(TAG, "caught exception", e);
            attachementDownloadStatuses = null;
        }
        return attachementDownloadStatuses;
    }

    /**
     * Attachment row with the given id. Returns null when the row is absent or the query fails.
     */
    public synchronized AttachementDownloadStatus getAttachmentbyId(long attachmentId) {
        AttachementDownloadStatus attachementDownloadStatuses;
        try {
            attachementDownloadStatuses = databaseHelper.getAttachmentDownloadStatusDao().queryForFirst(
                    databaseHelper.getAttachmentDownloadStatusDao().queryBuilder().
                            where().eq("id", attachmentId).prepare());
        } catch (SQLException e) {
            Log.e(TAG, "caught exception ", e);
            attachementDownloadStatuses = null;
        }
        return attachementDownloadStatuses;
    }

    /**
     * Attachments whose status is 3 or 0, filtered by classroom or, when classroomId is 0, by
     * lecture. For example, (0, 42) filters on lectureId 42, while (7, 42) ignores the lecture id
     * and returns classroom 7's rows. Returns null on failure.
     */
    public synchronized List<AttachementDownloadStatus> getDownloadedAttachments(long classroomId, long lectureId) {
        List<AttachementDownloadStatus> attachementDownloadStatuses;
        try {
            if (classroomId != 0l)
                attachementDownloadStatuses = databaseHelper.getAttachmentDownloadStatusDao().query(
                        databaseHelper.getAttachmentDownloadStatusDao().queryBuilder().
                                where().in("status", 3, 0).and().eq("classroomId", classroomId).prepare());
            else
                attachementDownloadStatuses = databaseHelper.getAttachmentDownloadStatusDao().query(
                        databaseHelper.getAttachmentDownloadStatusDao().queryBuilder().
                                where().in("status", 3, 0).and().eq("lectureId", lectureId).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            attachementDownloadStatuses = null;
        }
        return attachementDownloadStatuses;
    }

    /**
     * Notes whose lectureId matches. Returns null on failure, not an empty list.
     */
    public List<NotesDownloaded> getNotesForLectures(Long lectureId) {
        List<NotesDownloaded> notesDownloadedList;
        try {
            notesDownloadedList = databaseHelper.getNotesDownloadedDao().query(databaseHelper.getNotesDownloadedDao().queryBuilder().where().eq("lectureId", lectureId).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            notesDownloadedList = null;
        }
        return notesDownloadedList;
    }

    /**
     * Counts attachments with status 0 by loading the matching rows and taking the list size. A
     * failure also returns 0, so an error cannot be told apart from an empty queue.
     */
    public int getPendingAttachmentCount() {
        int count = 0;
        try {
            List<AttachementDownloadStatus> attachementDownloadStatuses = databaseHelper.getAttachmentDownloadStatusDao().query(
                    databaseHelper.getAttachmentDownloadStatusDao().queryBuilder().
                            where().in("status", 0).prepare());
            count = attachementDownloadStatuses.size();
        } catch (SQLException e) {
            Log.e(TAG,"caught exception",e);
        }
        return count;
    }

    /**
     * Next lecture to process: the first row whose status is neither 3 nor 5. Rows that
     * deleteLectureDownloadStatus marked with 5 are therefore never picked again, and any other
     * status value, not only 0 or 1, qualifies.
     */
    public synchronized LectureDownloadStatus getOnePendingLectureDownloadStatus() {
        LectureDownloadStatus lectureDownloadStatus;
        try {
            lectureDownloadStatus = databaseHelper.getLectureDownloadStatusDao().queryForFirst(
                    databaseHelper.getLectureDownloadStatusDao().queryBuilder().where().ne("status", 3)
                            .and().ne("status", 5).prepare());
        } catch (SQLException e) {
            Log.e(TAG, "caught exception", e);
            lectureDownloadStatus = null;
        }
        return lectureDownloadStatus;
    }

    /**
     * The queue size counts only statuses 0 and 1. It can therefore be lower than the set
     * getOnePendingLectureDownloadStatus picks from. Returns 0 on failure.
     */
    public synchronized int getPendingLectureQueueCount() {
        int count = 0;
        try {
            List<LectureDownloadStatus> lectureDownloadStatuses = databaseHelper.getLectureDownloadStatusDao().query(
                    databaseHelper.getLectureDownloadStatusDao().queryBuilder().
                            where().in("status", 0, 1).prepare());
            count = lectureDownloadStatuses.size();
        } catch (SQLException e) {
            Log.e(TAG,"caught exception",e);
        }
        return count;
    }


    /**
     * The lecture with this id, returned only if its status is 3. Otherwise, or on failure, the
     * result is null.
     */
    public synchronized LectureDownloadStatus getDownloadedLecturesFor(long lectureId) {
        LectureDownloadStatus lectureDownloadStatuses;
        try {
            lectureDownloadStatuses = databaseHelper.getLectureDownloadStatusDao().queryForFirst(
                    databaseHelper.getLectureDownloadStatusDao().queryBuilder().where().eq("status", 3)
                            .and().eq("id", lectureId).prepare());
        } catch (SQLException e) {
            Log.e(TAG, "caught exception", e);
            lectureDownloadStatuses = null;
        }
        return lectureDownloadStatuses;
    }

    /**
     * Lectures of one classroom with status 3, plus status 1 when runningPedingDownloadAdded is
     * true. Results are sorted by lectureOrder ascending, and a failure returns an empty list.
     */
    public synchronized List<LectureDownloadStatus> getDownloadedLecturesFor(long classroomId, boolean runningPedingDownloadAdded) {
        List<LectureDownloadStatus> lectureDownloadStatuses;
        try {
            QueryBuilder<LectureDownloadStatus, Long> queryBuilder = databaseHelper.getLectureDownloadStatusDao().queryBuilder();
            if (runningPedingDownloadAdded)
                queryBuilder.where().in("status", 3, 1).and().eq("classroomId", classroomId);
            else
                queryBuilder.where().eq("status", 3).and().eq("classroomId", classroomId);
            queryBuilder.orderBy("lectureOrder", true);
            lectureDownloadStatuses = databaseHelper.getLectureDownloadStatusDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "caught exception", e);
            lectureDownloadStatuses = new ArrayList<>();
        }
        return lectureDownloadStatuses;
    }


    /**
     * Keeps the row instead of removing it: sets status 5, clears completed and resets
     * percentCompleted to 0, which keeps it out of getOnePendingLectureDownloadStatus. With
     * updateClassroom set, the parent classroom's lecturesDownloaded drops by one on every call.
     * Returns the changed row, or null when any step throws.
     */
    public LectureDownloadStatus deleteLectureDownloadStatus(long id, boolean updateClassroom) {
        LectureDownloadStatus lectureDownloadStatus;
        try {
            lectureDownloadStatus = databaseHelper.getLectureDownloadStatusDao().queryForFirst(databaseHelper.getLectureDownloadStatusDao().queryBuilder().where().eq("id", id).prepare());
            // For an unknown id queryForFirst gives null, so this line throws
            // NullPointerException. The catch for Exception then makes the method return null.
            lectureDownloadStatus.status = 5;
            lectureDownloadStatus.completed = false;
            lectureDownloadStatus.percentCompleted = 0;
            databaseHelper.getLectureDownloadStatusDao().update(lectureDownloadStatus);
            if (updateClassroom) {
                // The lecture update is already written when this lookup runs. A failure from here
                // on leaves the row marked but still returns null.
                ClassroomDownloaded classroomDownloaded = databaseHelper.getClassroomDownloadedDao().queryForFirst(databaseHelper.getClassroomDownloadedDao().queryBuilder().where().eq("id", lectureDownloadStatus.getClassroomId()).prepare());
                if (classroomDownloaded != null) {
                    classroomDownloaded.setLecturesDownloaded(classroomDownloaded.getLecturesDownloaded() - 1);
                    databaseHelper.getClassroomDownloadedDao().update(classroomDownloaded);
                }
            }
        } catch (Exception e) {
            lectureDownloadStatus = null;
            Log.e(TAG, "Failed to delete lecture download status by id : " + id, e);
        }
        return lectureDownloadStatus;
    }

    /**
     * Adds the given deltas to the classroom's two counters, so negative values subtract. For
     * example, stored counts 4 and 2 with (1, -1) become 5 and 1. Returns false when the classroom
     * is missing or the update does not touch exactly one row.
     */
    public boolean updateDownloadedCount(long classroomId, int lectureCount, int attachmentCount) {
        boolean saved = false;
        ClassroomDownloaded classroomDownloaded = getClassroomDownloadedForId(classroomId);
        if (classroomDownloaded != null) {
            classroomDownloaded.setLecturesDownloaded(classroomDownloaded.getLecturesDownloaded() + lectureCount);
            classroomDownloaded.setAttachmentDownloaded(classroomDownloaded.getAttachmentDownloaded() + attachmentCount);
            saved = updateClassroomWith(classroomDownloaded);
        }
        return saved;
    }

    /**
     * Unlike deleteLectureDownloadStatus, this removes the attachment row itself. With
     * updateClassroom set, it then lowers the classroom's attachmentDownloaded by one. An unknown
     * id does nothing, and failures are only logged.
     */
    public void deleteAttachmentDownloadStatus(long id, boolean updateClassroom) {
        AttachementDownloadStatus attachement = null;
        try {
            attachement = databaseHelper.getAttachmentDownloadStatusDao().queryForFirst(databaseHelper.getAttachmentDownloadStatusDao().queryBuilder().where().eq("id", id).prepare());
            if (attachement != null) {
                databaseHelper.getAttachmentDownloadStatusDao().delete(attachement);
                if (updateClassroom) {
                    ClassroomDownloaded classroomDownloaded = databaseHelper.getClassroomDownloadedDao().queryForFirst(databaseHelper.getClassroomDownloadedDao().queryBuilder().where().eq("id", attachement.getClassroomId()).prepare());
                    if (classroomDownloaded != null) {
                        classroomDownloaded.setAttachmentDownloaded(classroomDownloaded.getAttachmentDownloaded() - 1);
                        databaseHelper.getClassroomDownloadedDao().update(classroomDownloaded);
                    }
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "failed to delete attachement status by id: " + id, e);
        }
    }

    /**
     * Returns the lecture row after checking that a row with STATUS_FINISHED still has its
     * playlist file on disk. If the file is gone and sdcardNumber is -1, the row is marked through
     * deleteLectureDownloadStatus(id, true) and null is returned. If an SD card is recorded, null
     * is returned only when showMessage is set, after posting a Toast; otherwise the row comes
     * back unchanged.
     */
    public LectureDownloadStatus getLectureDownloadStatusById(long id, boolean showMessage) {
        LectureDownloadStatus lectureDownloadStatus = null;
        try {
            lectureDownloadStatus = databaseHelper.getLectureDownloadStatusDao().queryForId(id);
            if (lectureDownloadStatus != null && lectureDownloadStatus.getStatus() == DownloadState.STATUS_FINISHED) {
                // For a completePath of /a/b, the file checked is /a/b/chunklist.m3u8.
                File lectureExists = new File(lectureDownloadStatus.getCompletePath() + File.separator + "chunklist.m3u8");
                if (!lectureExists.exists()) {
                    // check if lecture is in SD card
                    if (lectureDownloadStatus.getSdcardNumber() != -1) {
                        if (showMessage) {
                            // Posting to the main Looper lets the Toast be shown even when this
                            // method runs on a worker thread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            // The anonymous Runnable can capture only effectively final locals,
                            // and lectureDownloadStatus is set to null right after, so a final
                            // copy is captured instead.
                            final LectureDownloadStatus finalLectureDownloadStatus = lectureDownloadStatus;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Lecture is in SD Card number : " + finalLectureDownloadStatus.getSdcardNumber(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            lectureDownloadStatus = null;
                        }
                    } else {
                        deleteLectureDownloadStatus(id,true);
                        lectureDownloadStatus = null;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one raised while posting the Toast or marking the row,
            // makes the method return null.
            Log.e(TAG, "Failed to get lecture download status id : " + id, e);
            lectureDownloadStatus = null;
        }
        return lectureDownloadStatus;
    }

    /**
     * Loads the row, sets the percent and writes it back. Returns false when the id is unknown,
     * when the write changes a different number of rows, or when SQL fails.
     */
    public boolean updateLectureDownloadStatusPercent(long id, int percentDownloaded) {
        boolean updated = false;
        LectureDownloadStatus lectureDownloadStatus;
        try {
            lectureDownloadStatus = databaseHelper.getLectureDownloadStatusDao().queryForId(id);
            if (lectureDownloadStatus != null) {
                lectureDownloadStatus.setPercentCompleted(percentDownloaded);
                Dao.CreateOrUpdateStatus status = databaseHelper.getLectureDownloadStatusDao().createOrUpdate(lectureDownloadStatus);
                if (status.getNumLinesChanged() == 1) updated = true;
            }
        } catch (SQLException e) {
            updated  = false;
            Log.e(TAG, "caught exception while updating percent of LDS", e);
        }
        return updated;
    }

    /**
     * Writes the caller's object after overwriting its download fields with the stored values:
     * path, HLS URL, status, percent, completion, image URL, SD card number and quality. Only the
     * caller's other fields therefore change. With no stored row the object is saved as given, and
     * the argument is returned even when the write fails.
     */
    public LectureDownloadStatus saveUpdatedLectureDownloadStatusPercent(LectureDownloadStatus lectureDownloadStatusUPdated) {
        LectureDownloadStatus lectureDownloadStored;
        try {
            lectureDownloadStored = databaseHelper.getLectureDownloadStatusDao().queryForId(lectureDownloadStatusUPdated.id);
            if (lectureDownloadStored != null) {
                lectureDownloadStatusUPdated.completePath = lectureDownloadStored.completePath;
                lectureDownloadStatusUPdated.hlsUrl = lectureDownloadStored.hlsUrl;
                lectureDownloadStatusUPdated.status = lectureDownloadStored.status;
                lectureDownloadStatusUPdated.percentCompleted = lectureDownloadStored.percentCompleted;
                lectureDownloadStatusUPdated.completed = lectureDownloadStored.completed;
                lectureDownloadStatusUPdated.imageUrl = lectureDownloadStored.imageUrl;
                lectureDownloadStatusUPdated.sdcardNumber = lectureDownloadStored.sdcardNumber;
                lectureDownloadStatusUPdated.videoQuality = lectureDownloadStored.videoQuality;
            }
            databaseHelper.getLectureDownloadStatusDao().createOrUpdate(lectureDownloadStatusUPdated);
        } catch (SQLException e) {
            Log.e(TAG, "caught exception while updating percent of LDS", e);
        }
        return lectureDownloadStatusUPdated;
    }

    /**
     * A lecture counts as exported when its path contains the public Downloads/evlazo path.
     * Rows with an empty path are skipped. On failure this returns null.
     */
    public List<LectureDownloadStatus> getAllUnExportedLecturesInInternalStorage() {
        List<LectureDownloadStatus> unExportedLectureList;
        try {
            // Rebuilt from the public Downloads directory on every call. Because the check below
            // is a substring test, a lecture at that directory plus /lec1 is left out, while one
            // in the app's private files directory is listed.
            String publicExternalPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "evlazo").getAbsolutePath();
            List<LectureDownloadStatus> lectures = databaseHelper.getLectureDownloadStatusDao().
                    query(databaseHelper.getLectureDownloadStatusDao().queryBuilder().prepare());
            unExportedLectureList = new ArrayList<>();
            for (LectureDownloadStatus lectureDownloadStatus : lectures) {
                if (!lectureDownloadStatus.getCompletePath().contains(publicExternalPath)
                        && !lectureDownloadStatus.getCompletePath().isEmpty()) {
                    unExportedLectureList.add(lectureDownloadStatus);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            unExportedLectureList = null;
        }
        return unExportedLectureList;
    }

    /**
     * Same rule as for lectures: paths outside Downloads/evlazo that are not empty are treated
     * as unexported. On failure this returns null.
     */
    public List<AttachementDownloadStatus> getAllUnExportedAttachmentInInternalStorage() {
        List<AttachementDownloadStatus> unExportedAttachmentList;
        // Built the same way as for lectures; every attachment row is then loaded and filtered in
        // memory.
        String publicExternalPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "evlazo").getAbsolutePath();
        try {
            List<AttachementDownloadStatus> availableAttachments = databaseHelper.getAttachmentDownloadStatusDao().
                    query(databaseHelper.getAttachmentDownloadStatusDao().queryBuilder().prepare());
            unExportedAttachmentList = new ArrayList<>();
            for (AttachementDownloadStatus attachementDownloadStatus : availableAttachments) {
                if (!attachementDownloadStatus.getCompletePath().contains(publicExternalPath)
                        && (!attachementDownloadStatus.getCompletePath().isEmpty())) {
                    unExportedAttachmentList.add(attachementDownloadStatus);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            unExportedAttachmentList = null;
        }
        return unExportedAttachmentList;
    }

    /**
     * A plain update matched by id. Returns false when no stored row matches, because nothing is
     * inserted.
     */
    public boolean updateLectureDownloadStatus(LectureDownloadStatus lectureDownloadStatus) {
        boolean updated = true;
        try {
            int updatecount = databaseHelper.getLectureDownloadStatusDao().update(lectureDownloadStatus);
            if (updatecount != 1)
                updated = false;
        } catch (SQLException e) {
            e.printStackTrace();
            updated = false;
        }
        return updated;
    }

    /**
     * Uses createOrUpdate, so an attachment with no stored row is inserted here, unlike in
     * updateLectureDownloadStatus.
     */
    public boolean updateAttachmentDownloadStatus(AttachementDownloadStatus attachementDownloadStatus) {
        boolean updated = true;
        try {
            Dao.CreateOrUpdateStatus status = databaseHelper.getAttachmentDownloadStatusDao().createOrUpdate(attachementDownloadStatus);
            if (status.getNumLinesChanged() != 1) updated = false;
        } catch (SQLException e) {
            e.printStackTrace();
            updated = false;
        }
        return updated;
    }

    /**
     * Updates each attachment in list order and ignores the per-row counts. The first SQLException
     * stops the loop, with the earlier rows already written.
     */
    public void updateAttachmentDownloadStatuses(ArrayList<AttachementDownloadStatus> availableAttachments) {
        try {
            for (AttachementDownloadStatus attachementDownloadStatus : availableAttachments)
                databaseHelper.getAttachmentDownloadStatusDao().update(attachementDownloadStatus);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts the classroom exactly as given, which overwrites its counters and export flag.
     * saveClassroomDownloaded, by contrast, keeps the stored ones. A failure returns false.
     */
    public boolean updateClassroomDownload(ClassroomDownloaded classroomDownloaded) {
        boolean updated = false;
        try {
            Dao.CreateOrUpdateStatus status = databaseHelper.getClassroomDownloadedDao().createOrUpdate(classroomDownloaded);
            if (status.getNumLinesChanged() == 1)
                updated = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updated;
    }

    /**
     * Upserts a chapter row and returns true only when exactly one row changed.
     */
    public boolean saveChapterDownloaded(ChapterDownloaded chapterDownloaded) {
        boolean saved = true;
        try {
            Dao.CreateOrUpdateStatus status = databaseHelper.getChapterDownloadedDao().createOrUpdate(chapterDownloaded);
            if (status.getNumLinesChanged() != 1) saved = false;
        } catch (SQLException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * Chapters of one classroom, ordered by the SORT_ORDER column ascending. A failure returns an
     * empty list.
     */
    public List<ChapterDownloaded> getChaptersDownloaded(long classroomId) {
        List<ChapterDownloaded> chaptersDownloaded;
        try {
            QueryBuilder<ChapterDownloaded, Long> queryBuilder = databaseHelper.getChapterDownloadedDao().queryBuilder();
            queryBuilder.where().eq(ChapterDownloaded.CLASSROOM_ID, classroomId);
            queryBuilder.orderBy(ChapterDownloaded.SORT_ORDER, true);
            chaptersDownloaded = databaseHelper.getChapterDownloadedDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            chaptersDownloaded = new ArrayList<>();
        }
        return chaptersDownloaded;
    }

    /**
     * All lecture rows of one section in any status, ordered by lectureOrder ascending. A failure
     * returns an empty list.
     */
    public List<LectureDownloadStatus> getStoredLecturesFor(long sectionId) {
        List<LectureDownloadStatus> lectureDownloadStatusList;
        try {
            QueryBuilder<LectureDownloadStatus, Long> queryBuilder = databaseHelper.getLectureDownloadStatusDao().queryBuilder();
            queryBuilder.where().eq("sectionId", sectionId);
            queryBuilder.orderBy("lectureOrder", true);
            lectureDownloadStatusList = databaseHelper.getLectureDownloadStatusDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            lectureDownloadStatusList = new ArrayList<>();
        }
        return lectureDownloadStatusList;
    }

    /**
     * A plain update by id, with the same rules as updateClassroomWith: false unless exactly one
     * row changed.
     */
    public boolean updateClassroomDownloaded(ClassroomDownloaded classroomDownloaded) {
        boolean updated = true;
        try {
            int code = databaseHelper.getClassroomDownloadedDao().update(classroomDownloaded);
            if (code != 1) updated = false;
        } catch (SQLException e) {
            e.printStackTrace();
            updated = false;
        }
        return updated;
    }

    /**
     * Upserts one access log entry. getAccessLog reads the entries back, and
     * deleteAccessLogAfterUpdate clears them.
     */
    public boolean saveAccessLog(AccessLogTable accessLogTable) {
        boolean saved = true;
        try {
            Dao.CreateOrUpdateStatus status = databaseHelper.getAccessLogTableDao().createOrUpdate(accessLogTable);
            if (status.getNumLinesChanged() != 1) saved = false;
        } catch (SQLException e) {
            Log.e(TAG, "caught exception in saving access log", e);
            saved = false;
        }
        return saved;
    }

    /**
     * Deletes the note matched by the object's id. Returns true only when exactly one row was
     * removed.
     */
    public boolean deleteNote(NotesDownloaded notesDownloaded) {
        boolean deleted = true;
        try {
            int code = databaseHelper.getNotesDownloadedDao().delete(notesDownloaded);
            if (code != 1) deleted = false;
        } catch (SQLException e) {
            e.printStackTrace();
            deleted = false;
        }
        return deleted;
    }

    /**
     * Notes whose dirty flag is true. A failure returns an empty list.
     */
    public List<NotesDownloaded> getAllDirtyNotes() {
        List<NotesDownloaded> notesDownloadeds;
        try {
            notesDownloadeds = databaseHelper.getNotesDownloadedDao().query(databaseHelper.getNotesDownloadedDao().queryBuilder().where().eq("dirty", true).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            notesDownloadeds = new ArrayList<>();
        }
        return notesDownloadeds;
    }

    /**
     * Adds noteCount to the lecture's notesCount, so a negative value lowers it, then saves
     * through updateLectureDownloadStatus. Returns false when the lecture is missing or the write
     * fails.
     */
    public boolean updateNoteCountInDataBaseForLecture(long lectureId, int noteCount) {
        boolean isUpdated = false;
        try {
            LectureDownloadStatus downloadLecture = databaseHelper.
                    getLectureDownloadStatusDao().
                    queryForFirst(
                            databaseHelper.
                                    getLectureDownloadStatusDao().
                                    queryBuilder().
                                    where().
                                    eq("id", lectureId).
                                    prepare());
            if (downloadLecture != null) {
                // The += already stores the sum, and the outer assignment writes that same value
                // again. With notesCount 4 and noteCount 2 the result is 6, not 8.
                downloadLecture.notesCount = downloadLecture.notesCount += noteCount;
                isUpdated = updateLectureDownloadStatus(downloadLecture);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * All lecture rows with status 3. A failure returns an empty list.
     */
    public List<LectureDownloadStatus> getDownloadedLectureAll() {
        List<LectureDownloadStatus> lectureDownloadStatusList;
        try {
            lectureDownloadStatusList = databaseHelper.getLectureDownloadStatusDao().query(databaseHelper.getLectureDownloadStatusDao().queryBuilder().where().eq("status", 3).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            lectureDownloadStatusList = new ArrayList<>();
        }
        return lectureDownloadStatusList;
    }

    /**
     * All attachment rows with status 3. A failure returns an empty list.
     */
    public List<AttachementDownloadStatus> getDownloadedAttachmentsAll() {
        List<AttachementDownloadStatus> attachmentDownloadStatusList = null;
        try {
            attachmentDownloadStatusList = databaseHelper.getAttachmentDownloadStatusDao().
                    query(
                            databaseHelper.getAttachmentDownloadStatusDao().
                                    queryBuilder().
                                    where().
                                    eq("status", 3).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            attachmentDownloadStatusList = new ArrayList<>();
        }
        return attachmentDownloadStatusList;
    }

    /**
     * Every stored access log row. A failure returns an empty list.
     */
    public List<AccessLogTable> getAccessLog() {
        List<AccessLogTable> accessLogTable;
        try {
            accessLogTable = databaseHelper.getAccessLogTableDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            accessLogTable = new ArrayList<>();
        }
        return accessLogTable;
    }

    /**
     * A DeleteBuilder with no where clause removes every access log row. Errors are only printed.
     */
    public void deleteAccessLogAfterUpdate() {
        try {
            databaseHelper.getAccessLogTableDao().delete(databaseHelper.getAccessLogTableDao().deleteBuilder().prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a two-element list: index 0 holds every note of lectureId, and index 1 holds the
     * notes of classroomId that belong to other lectures. The lecture query is not limited to the
     * classroom. Returns null on failure.
     */
    public List<List<NotesDownloaded>> getClassromNotes(long classroomId, Long lectureId) {
        List<List<NotesDownloaded>> downloadedNotes;
        try {
            List<NotesDownloaded> downloadedNotesClassroom = databaseHelper.getNotesDownloadedDao().
                    query(databaseHelper.getNotesDownloadedDao().queryBuilder().where()
                            .eq("classroomId", classroomId).and().
                                    ne("lectureId", lectureId).prepare());
            List<NotesDownloaded> downloadedNotesLecture = databaseHelper.getNotesDownloadedDao().query(databaseHelper.getNotesDownloadedDao().
                    queryBuilder().where().eq("lectureId", lectureId).prepare());
            downloadedNotes = new ArrayList<>();
            // The lecture's own notes go first, so callers reading index 0 and index 1 depend on
            // this add order.
            downloadedNotes.add(downloadedNotesLecture);
            downloadedNotes.add(downloadedNotesClassroom);
        } catch (SQLException e) {
            e.printStackTrace();
            downloadedNotes = null;
        }
        return downloadedNotes;
    }

    /**
     * createIfNotExists leaves an existing row with the same id untouched and returns it. True
     * therefore also covers a mapping that was already present, not only one just written.
     */
    public boolean saveOldLectureMap(OldLectures oldLectures) {
        boolean saved = false;
        try {
            OldLectures storedOldLectures = databaseHelper.getOldLecturesDao().createIfNotExists(oldLectures);
            if (storedOldLectures != null)
                saved = true;
            else
                saved = false;
        } catch (SQLException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * Every stored OldLectures row. A failure returns null, not an empty list.
     */
    public List<OldLectures> getOldLectures() {
        List<OldLectures> oldLectures;
        try {
            oldLectures = databaseHelper.getOldLecturesDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            oldLectures = null;
        }
        return oldLectures;
    }

    /**
     * Newest article by pubDate: the query sorts all rows descending and the first one is taken,
     * so every row is loaded in order to return one. Returns null when the table is empty.
     */
    public QuickbitsArticleTable getRecentQuickBitArticle() {
        QuickbitsArticleTable quickbitsArticleTable;
        try {
            QueryBuilder<QuickbitsArticleTable, Long> queryBuilder = databaseHelper.getQuickbitsArticleTableDao().queryBuilder();
            queryBuilder.orderBy("pubDate", false);
            List<QuickbitsArticleTable> qbits = databaseHelper.getQuickbitsArticleTableDao().query(queryBuilder.prepare());
            if (qbits != null && qbits.size() >= 1)
                quickbitsArticleTable = qbits.get(0);
            else
                quickbitsArticleTable = null;
        } catch (SQLException e) {
            e.printStackTrace();
            quickbitsArticleTable = null;
        }
        return quickbitsArticleTable;
    }

    /**
     * The article with this id, read through queryForId. Returns null when the article is absent
     * or the query fails.
     */
    public QuickbitsArticleTable getRecentQuickBitArticleWith(long articleId) {
        QuickbitsArticleTable quickbitsArticleTable;
        try {
            QueryBuilder<QuickbitsArticleTable, Long> queryBuilder = databaseHelper.getQuickbitsArticleTableDao().queryBuilder();
            queryBuilder.where().eq("id", articleId);
            quickbitsArticleTable = databaseHelper.getQuickbitsArticleTableDao().queryForId(articleId);
        } catch (SQLException e) {
            e.printStackTrace();
            quickbitsArticleTable = null;
        }
        return quickbitsArticleTable;
    }

    /**
     * Distinct publication dates in ascending order. The TreeSet collapses duplicates, so pubDate
     * values 5, 3 and 5 give {3, 5}. An empty set comes back when there are no articles or the
     * query fails.
     */
    public TreeSet<Long> getAllDatesOfQuickBits() {
        TreeSet<Long> longList;
        try {
            List<QuickbitsArticleTable> quickbitsArticleTables = databaseHelper.getQuickbitsArticleTableDao().query(databaseHelper.getQuickbitsArticleTableDao().queryBuilder().prepare());
            if (quickbitsArticleTables != null && quickbitsArticleTables.size() > 0) {
                longList = new TreeSet<>();
                for (QuickbitsArticleTable quickbitsArticleTable : quickbitsArticleTables) {
                    longList.add(quickbitsArticleTable.pubDate);
                }
            } else {
                longList = new TreeSet<>();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            longList = new TreeSet<>();
        }
        return longList;
    }

    /**
     * Inserts the article only if its id is not stored yet. An existing row is kept as it is, and
     * the call still returns true.
     */
    public boolean saveQuickBitArticle(QuickbitsArticleTable article) {
        boolean saved = false;
        try {
            QuickbitsArticleTable quickbitsArticleTable = databaseHelper.getQuickbitsArticleTableDao().createIfNotExists(article);
            if (quickbitsArticleTable != null)
                saved = true;
        } catch (SQLException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * First article whose pub_date column equals the given string, or null. The match is exact, so
     * the string must use the stored format.
     */
    public QuickbitsArticleTable getArticleForDate(String date) {
        QuickbitsArticleTable quickbitsArticleTable;
        try {
            QueryBuilder<QuickbitsArticleTable, Long> queryBuilder = databaseHelper.getQuickbitsArticleTableDao().queryBuilder();
            queryBuilder.where().eq("pub_date", date);
            List<QuickbitsArticleTable> qbits = databaseHelper.getQuickbitsArticleTableDao().query(queryBuilder.prepare());
            if (qbits != null && qbits.size() >= 1)
                quickbitsArticleTable = qbits.get(0);
            else
                quickbitsArticleTable = null;
        } catch (SQLException e) {
            e.printStackTrace();
            quickbitsArticleTable = null;
        }
        return quickbitsArticleTable;
    }

    /**
     * Removes every article row. Bookmarks are kept in their own table and are not affected.
     */
    public void clearQuickbits() {
        try {
            databaseHelper.getQuickbitsArticleTableDao().delete(databaseHelper.getQuickbitsArticleTableDao().deleteBuilder().prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every bookmark row. A failure returns an empty list.
     */
    public List<QuickbitsBookmarkTable> getBookmarkedQuickBits() {
        List<QuickbitsBookmarkTable> quickbitsBookmarkTables;
        try {
            quickbitsBookmarkTables = databaseHelper.getQuickbitsBookmarkArticleTableDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            quickbitsBookmarkTables = new ArrayList<>();
        }
        return quickbitsBookmarkTables;
    }

    /**
     * Adds a bookmark unless one with the same id already exists. Errors are only printed.
     */
    public void saveBookmarkQuickBits(QuickbitsBookmarkTable quickbitsBookmarkTable) {
        try {
            databaseHelper.getQuickbitsBookmarkArticleTableDao().createIfNotExists(quickbitsBookmarkTable);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the bookmark whose id equals articleId, so bookmarks are keyed by their article's
     * id. A missing bookmark is not treated as an error.
     */
    public void removeBookmarkQuickBitsWith(long articleId) {
        try {
            databaseHelper.getQuickbitsBookmarkArticleTableDao().deleteById(articleId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


}
