/*
 * Opens the app's SQLite file through ORMLite's OrmLiteSqliteOpenHelper and keeps its schema.
 * Android calls onCreate when the file does not exist yet, and onUpgrade when the file's stored
 * version is below DATABASE_VERSION; both walk TABLES. After that, callers reach rows through the
 * synchronized get...Dao methods, each of which fills its own field on the first call and returns
 * that same Dao afterwards. Each table's columns come from the ORMLite annotations on its class,
 * so editing those classes changes what onCreate builds.
 */
package com.evlazo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evlazo.database.tables.AccessLogTable;
import com.evlazo.database.tables.AttachementDownloadStatus;
import com.evlazo.database.tables.ChapterDownloaded;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.ExamAttempt;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.database.tables.NotesDownloaded;
import com.evlazo.database.tables.OldLectures;
import com.evlazo.database.tables.QuickbitsArticleTable;
import com.evlazo.database.tables.QuickbitsBookmarkTable;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.database.tables.UserData;

import java.sql.SQLException;

/**
 * The app's ORMLite database: creates every table in database/tables and hands out one Dao per
 * table, created on first use and kept. Obtained through OpenHelperManager (DbHandler.start).
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Tag for both error logs below.
     */
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * The file name under the app's databases folder; a different name opens a separate, empty
     * database and runs onCreate there.
     */
    private static final String DATABASE_NAME = "evlazo.db";
    /**
     * Raising this makes Android call onUpgrade on devices whose file has a lower version; a class
     * added to TABLES reaches existing installs only that way.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every table class; onCreate creates them in this order.
     */
    private static final Class<?>[] TABLES = {
            UserData.class,
            SelectedAttempt.class,
            ExamAttempt.class,
            ClassroomDownloaded.class,
            ChapterDownloaded.class,
            LectureDownloadStatus.class,
            AttachementDownloadStatus.class,
            NotesDownloaded.class,
            AccessLogTable.class,
            OldLectures.class,
            QuickbitsArticleTable.class,
            QuickbitsBookmarkTable.class
    };

    /**
     * Each Dao field stays null until its getter first runs, then holds that Dao for the helper's
     * lifetime.
     */
    private Dao<UserData, Long> userDataDao;
    private Dao<SelectedAttempt, Long> selectedAttemptsDao;
    private Dao<ExamAttempt, Long> examAttemptDao;
    private Dao<ClassroomDownloaded, Long> classroomDownloadedDao;
    private Dao<ChapterDownloaded, Long> chapterDownloadedDao;
    private Dao<LectureDownloadStatus, Long> lectureDownloadStatusDao;
    private Dao<AttachementDownloadStatus, Long> attachmentDownloadStatusDao;
    private Dao<NotesDownloaded, Long> notesDownloadedDao;
    private Dao<AccessLogTable, Long> accessLogTableDao;
    private Dao<OldLectures, Long> oldLecturesDao;
    private Dao<QuickbitsArticleTable, Long> quickbitsArticleTableDao;
    private Dao<QuickbitsBookmarkTable, Long> quickbitsBookmarkArticleTableDao;

    public DatabaseHelper(Context context) {
        // A null CursorFactory gives the platform's default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Runs inside Android's create step on a file that has no tables yet, so createTable
            // meets no existing table here.
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e(TAG, "could not create the tables", e);
            // Rethrowing makes the open fail instead of returning, so the file is not stamped with
            // version 1 while tables are missing.
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the stored rows (the user, downloads, notes, logs) and adds any table the old
     * version lacked.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // A table that already exists is skipped as it stands, even if its class now
                // declares other columns; only wholly missing tables are created.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // For example, "from version 1 to 2" when DATABASE_VERSION has been raised to 2.
            Log.e(TAG, "could not upgrade the tables from version " + oldVersion + " to " + newVersion, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized on the helper, so concurrent callers share one check-and-assign and all get the
     * same Dao; if getDao throws, the field stays null and the next call tries again. Every getter
     * below works the same way.
     */
    public synchronized Dao<UserData, Long> getUserDataDao() throws SQLException {
        if (userDataDao == null) {
            userDataDao = getDao(UserData.class);
        }
        return userDataDao;
    }

    public synchronized Dao<SelectedAttempt, Long> getSelectedAttemptsDao() throws SQLException {
        if (selectedAttemptsDao == null) {
            selectedAttemptsDao = getDao(SelectedAttempt.class);
        }
        return selectedAttemptsDao;
    }

    public synchronized Dao<ExamAttempt, Long> getExamAttemptDao() throws SQLException {
        if (examAttemptDao == null) {
            examAttemptDao = getDao(ExamAttempt.class);
        }
        return examAttemptDao;
    }

    public synchronized Dao<ClassroomDownloaded, Long> getClassroomDownloadedDao() throws SQLException {
        if (classroomDownloadedDao == null) {
            classroomDownloadedDao = getDao(ClassroomDownloaded.class);
        }
        return classroomDownloadedDao;
    }

    public synchronized Dao<ChapterDownloaded, Long> getChapterDownloadedDao() throws SQLException {
        if (chapterDownloadedDao == null) {
            chapterDownloadedDao = getDao(ChapterDownloaded.class);
        }
        return chapterDownloadedDao;
    }

    public synchronized Dao<LectureDownloadStatus, Long> getLectureDownloadStatusDao() throws SQLException {
        if (lectureDownloadStatusDao == null) {
            lectureDownloadStatusDao = getDao(LectureDownloadStatus.class);
        }
        return lectureDownloadStatusDao;
    }

    /**
     * Returns the Dao of the AttachementDownloadStatus table.
     */
    public synchronized Dao<AttachementDownloadStatus, Long> getAttachmentDownloadStatusDao() throws SQLException {
        if (attachmentDownloadStatusDao == null) {
            attachmentDownloadStatusDao = getDao(AttachementDownloadStatus.class);
        }
        return attachmentDownloadStatusDao;
    }

    public synchronized Dao<NotesDownloaded, Long> getNotesDownloadedDao() throws SQLException {
        if (notesDownloadedDao == null) {
            notesDownloadedDao = getDao(NotesDownloaded.class);
        }
        return notesDownloadedDao;
    }

    public synchronized Dao<AccessLogTable, Long> getAccessLogTableDao() throws SQLException {
        if (accessLogTableDao == null) {
            accessLogTableDao = getDao(AccessLogTable.class);
        }
        return accessLogTableDao;
    }

    public synchronized Dao<OldLectures, Long> getOldLecturesDao() throws SQLException {
        if (oldLecturesDao == null) {
            oldLecturesDao = getDao(OldLectures.class);
        }
        return oldLecturesDao;
    }

    public synchronized Dao<QuickbitsArticleTable, Long> getQuickbitsArticleTableDao() throws SQLException {
        if (quickbitsArticleTableDao == null) {
            quickbitsArticleTableDao = getDao(QuickbitsArticleTable.class);
        }
        return quickbitsArticleTableDao;
    }

    /**
     * Returns the Dao of the QuickbitsBookmarkTable table.
     */
    public synchronized Dao<QuickbitsBookmarkTable, Long> getQuickbitsBookmarkArticleTableDao() throws SQLException {
        if (quickbitsBookmarkArticleTableDao == null) {
            quickbitsBookmarkArticleTableDao = getDao(QuickbitsBookmarkTable.class);
        }
        return quickbitsBookmarkArticleTableDao;
    }
}
