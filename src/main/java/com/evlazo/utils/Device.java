package com.evlazo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.AttachementDownloadStatus;
import com.evlazo.database.tables.ChapterDownloaded;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.DownloadState;
import com.evlazo.database.tables.LectureDownloadStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Device facts (network, screen, clock) and the app's folders on the device: the download folder
 * chosen among the storage options, the export folder, the log folder, and the bin files that
 * list the downloaded lectures and attachments beside their folders so that they can be imported
 * again.
 *
 * A download folder (and the export folder) holds lectures/<lecture id>/ with lectures/lectures.bin,
 * and attachment/<file> with attachment/attachment.bin; each bin is a serialized ArrayList of the
 * status rows, carrying their classroom.
 */
public class Device {

    private static final String TAG = Device.class.getSimpleName();

    public static final String LECTURES_FOLDER = "lectures";
    public static final String ATTACHMENT_FOLDER = "attachment";
    public static final String INTERNAL_STORAGE = "Internal Storage";

    private static final String STORAGE_PREFERENCES = "deviceStorage";
    private static final String SP_DIR = "spDir";
    private static final String LOG_FOLDER = "logs";

    public enum NetworkTypeEnum {
        WIFI, MOBILE, OTHER
    }

    /**
     * A place downloads can go: a volume's app folder. Two options are the same place when their
     * locations are equal. Sizes are in MB.
     */
    public static class StorageOption {
        private String name;
        private String location;
        private long freeSpace;
        private long totalSpace;

        public StorageOption(String name, String location, long freeSpace, long totalSpace) {
            this.name = name;
            this.location = location;
            this.freeSpace = freeSpace;
            this.totalSpace = totalSpace;
        }

        public String getName() {
            return name;
        }

        public String getLocation() {
            return location;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof StorageOption)) return false;
            StorageOption that = (StorageOption) o;
            return location != null ? location.equals(that.location) : that.location == null;
        }

        @Override
        public int hashCode() {
            return location != null ? location.hashCode() : 0;
        }

        /**
         * The label of the download location list, e.g. "Internal Storage (1024 MB free of 8192 MB)".
         */
        @Override
        public String toString() {
            return name + " (" + freeSpace + " MB free of " + totalSpace + " MB)";
        }
    }

    public static boolean isActiveNetConnectionAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The type of the active connection, or null when there is none.
     */
    public static NetworkTypeEnum getNetworkType() {
        MainApplication application = MainApplication.getInstance();
        if (application == null) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return null;
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkTypeEnum.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkTypeEnum.MOBILE;
            default:
                return NetworkTypeEnum.OTHER;
        }
    }

    /**
     * One option per mounted volume's app folder; the first (primary) volume is named "Internal
     * Storage", the others "SD Card 1", "SD Card 2", ... Without external storage the app's own
     * files folder is the internal option.
     */
    public static HashSet<StorageOption> getStorageOptions(Context context) {
        HashSet<StorageOption> storageOptions = new LinkedHashSet<>();
        File[] appFolders = ContextCompat.getExternalFilesDirs(context, null);
        int cardNumber = 1;
        for (int i = 0; i < appFolders.length; i++) {
            File appFolder = appFolders[i];
            if (appFolder == null) {
                continue;
            }
            String name = (i == 0) ? INTERNAL_STORAGE : "SD Card " + cardNumber++;
            storageOptions.add(newStorageOption(name, appFolder));
        }
        if (storageOptions.isEmpty()) {
            storageOptions.add(newStorageOption(INTERNAL_STORAGE, context.getFilesDir()));
        }
        return storageOptions;
    }

    private static StorageOption newStorageOption(String name, File folder) {
        return new StorageOption(name, folder.getAbsolutePath(), folder.getUsableSpace() / (1024 * 1024),
                folder.getTotalSpace() / (1024 * 1024));
    }

    /**
     * The download folder: the stored choice, or "evlazo" in the internal option's folder.
     */
    public static String getSpDir(Context context) {
        String spDir = context.getSharedPreferences(STORAGE_PREFERENCES, Context.MODE_PRIVATE).getString(SP_DIR, null);
        if (spDir == null) {
            File appFolder = ContextCompat.getExternalFilesDirs(context, null).length > 0
                    ? ContextCompat.getExternalFilesDirs(context, null)[0] : null;
            if (appFolder == null) {
                appFolder = context.getFilesDir();
            }
            spDir = appFolder.getAbsolutePath() + File.separator + Constants.BASE_FOLDER_NAME;
        }
        return spDir;
    }

    /**
     * Stores the download folder if it can be created and written to; false otherwise (e.g. a
     * card the app may not write to), and the choice is left as it was.
     */
    public static boolean setSpDir(Context context, String path) {
        if (path == null) {
            return false;
        }
        File folder = new File(path);
        if (!(folder.exists() || folder.mkdirs()) || !folder.canWrite()) {
            return false;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(STORAGE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(SP_DIR, folder.getAbsolutePath());
        return editor.commit();
    }

    /**
     * Downloads/evlazo in the shared storage, where exported lectures survive the app (the
     * database counts paths there as exported); null when it cannot be written.
     */
    public static File getExportFolder(Context context) {
        File exportFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Constants.BASE_FOLDER_NAME);
        if (!(exportFolder.exists() || exportFolder.mkdirs()) || !exportFolder.canWrite()) {
            return null;
        }
        return exportFolder;
    }

    /**
     * The folder of the app's log files (written by AppUtils.log, mailed from the settings).
     */
    public static File getLogFolder() {
        MainApplication application = MainApplication.getInstance();
        if (application == null) {
            return null;
        }
        File base = application.getExternalFilesDir(null);
        if (base == null) {
            base = application.getFilesDir();
        }
        return new File(base, LOG_FOLDER);
    }

    /**
     * Adds (or replaces) a finished lecture in the lectures.bin beside its folder. Lectures that
     * are not downloaded are not written.
     */
    public static synchronized void writeLectureToBinFile(Context context, LectureDownloadStatus lectureDownloadStatus) {
        if (lectureDownloadStatus == null || lectureDownloadStatus.getStatus() != DownloadState.STATUS_FINISHED
                || lectureDownloadStatus.getCompletePath() == null || lectureDownloadStatus.getCompletePath().isEmpty()) {
            return;
        }
        File lectureFolder = new File(lectureDownloadStatus.getCompletePath());
        File binFolder = lectureFolder.getParentFile();
        if (!lectureFolder.exists() || binFolder == null) {
            return;
        }
        if (lectureDownloadStatus.downloadedClassroom == null && DbHandler.isStarted()) {
            lectureDownloadStatus.downloadedClassroom = DbHandler.getDbHandler().getClassroomDownloadedForId(lectureDownloadStatus.getClassroomId());
        }
        File binFile = new File(binFolder, Constants.LECTURE_DATA_FILE);
        ArrayList<LectureDownloadStatus> lectures = readBinFile(binFile);
        ArrayList<LectureDownloadStatus> updated = new ArrayList<>(lectures.size() + 1);
        updated.add(lectureDownloadStatus);
        for (LectureDownloadStatus lecture : lectures) {
            if (lecture.id != lectureDownloadStatus.id) {
                updated.add(lecture);
            }
        }
        writeBinFile(binFile, updated);
    }

    /**
     * Adds (or replaces) a finished attachment in the attachment.bin beside its file.
     */
    public static synchronized void writeAttachmentToBinFile(Context context, AttachementDownloadStatus attachementDownloadStatus) {
        if (attachementDownloadStatus == null || attachementDownloadStatus.getCompletePath() == null
                || attachementDownloadStatus.getCompletePath().isEmpty()) {
            return;
        }
        File attachmentFile = new File(attachementDownloadStatus.getCompletePath());
        File binFolder = attachmentFile.getParentFile();
        if (!attachmentFile.exists() || binFolder == null) {
            return;
        }
        if (attachementDownloadStatus.classroomDownloaded == null && DbHandler.isStarted()) {
            attachementDownloadStatus.classroomDownloaded = DbHandler.getDbHandler().getClassroomDownloadedForId(attachementDownloadStatus.getClassroomId());
        }
        File binFile = new File(binFolder, Constants.ATTACHMENT_DATA_FILE);
        ArrayList<AttachementDownloadStatus> attachments = readBinFile(binFile);
        ArrayList<AttachementDownloadStatus> updated = new ArrayList<>(attachments.size() + 1);
        updated.add(attachementDownloadStatus);
        for (AttachementDownloadStatus attachment : attachments) {
            if (attachment.getId() != attachementDownloadStatus.getId()) {
                updated.add(attachment);
            }
        }
        writeBinFile(binFile, updated);
    }

    /**
     * The bin's list, or an empty one when the file is missing or unreadable (a broken file is
     * then rewritten whole by the caller).
     */
    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> readBinFile(File binFile) {
        if (binFile.exists() && binFile.length() > 0) {
            ObjectInputStream objectInputStream = null;
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(binFile));
                return (ArrayList<T>) objectInputStream.readObject();
            } catch (Exception e) {
                AppUtils.log(TAG, e);
            } finally {
                closeQuietly(objectInputStream);
            }
        }
        return new ArrayList<>();
    }

    private static void writeBinFile(File binFile, ArrayList<?> list) {
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(binFile));
            objectOutputStream.writeObject(list);
            objectOutputStream.flush();
        } catch (IOException e) {
            AppUtils.log(TAG, e);
        } finally {
            closeQuietly(objectOutputStream);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Imports the lectures and attachments listed in the bin files of the export folder and of
     * every storage option's download folder whose files are still there: each one's classroom,
     * chapter and status row are stored, and the classroom's counts grow by what was added.
     * Entries already stored as downloaded are skipped. True when the folders were read through.
     */
    @SuppressWarnings("unchecked")
    public static boolean importClassroom(Context context) throws IOException, ClassNotFoundException {
        if (!DbHandler.isStarted()) {
            DbHandler.start(context.getApplicationContext());
        }
        DbHandler dbHandler = DbHandler.getDbHandler();

        LinkedHashSet<File> baseFolders = new LinkedHashSet<>();
        File exportFolder = getExportFolder(context);
        if (exportFolder != null) {
            baseFolders.add(exportFolder);
        }
        baseFolders.add(new File(getSpDir(context)));
        for (StorageOption storageOption : getStorageOptions(context)) {
            baseFolders.add(new File(storageOption.getLocation(), Constants.BASE_FOLDER_NAME));
        }

        for (File baseFolder : baseFolders) {
            File lecturesFolder = new File(baseFolder, LECTURES_FOLDER);
            File lecturesBin = new File(lecturesFolder, Constants.LECTURE_DATA_FILE);
            if (lecturesBin.exists() && lecturesBin.length() > 0) {
                ArrayList<LectureDownloadStatus> lectures = (ArrayList<LectureDownloadStatus>) readObject(lecturesBin);
                for (LectureDownloadStatus lecture : lectures) {
                    importLecture(dbHandler, lecturesFolder, lecture);
                }
            }

            File attachmentFolder = new File(baseFolder, ATTACHMENT_FOLDER);
            File attachmentBin = new File(attachmentFolder, Constants.ATTACHMENT_DATA_FILE);
            if (attachmentBin.exists() && attachmentBin.length() > 0) {
                ArrayList<AttachementDownloadStatus> attachments = (ArrayList<AttachementDownloadStatus>) readObject(attachmentBin);
                for (AttachementDownloadStatus attachment : attachments) {
                    importAttachment(dbHandler, attachmentFolder, attachment);
                }
            }
        }
        return true;
    }

    private static Object readObject(File binFile) throws IOException, ClassNotFoundException {
        ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(binFile));
        try {
            return objectInputStream.readObject();
        } finally {
            objectInputStream.close();
        }
    }

    /**
     * The lecture's files are looked for in <bin folder>/<lecture id> (where the export puts
     * them) and then at its stored path.
     */
    private static void importLecture(DbHandler dbHandler, File lecturesFolder, LectureDownloadStatus lecture) {
        File lectureFolder = new File(lecturesFolder, String.valueOf(lecture.getLectureId()));
        if (!new File(lectureFolder, "chunklist.m3u8").exists()) {
            if (lecture.getCompletePath() == null) {
                return;
            }
            lectureFolder = new File(lecture.getCompletePath());
            if (!new File(lectureFolder, "chunklist.m3u8").exists()) {
                return;
            }
        }
        if (dbHandler.getDownloadedLecturesFor(lecture.getLectureId()) != null) {
            return;
        }
        ClassroomDownloaded classroom = lecture.downloadedClassroom;
        if (classroom == null) {
            classroom = dbHandler.getClassroomDownloadedForId(lecture.getClassroomId());
            if (classroom == null) {
                Log.e(TAG, "no classroom for imported lecture " + lecture.getLectureId());
                return;
            }
        } else {
            dbHandler.saveClassroomDownloaded(classroom);
        }

        ChapterDownloaded chapter = new ChapterDownloaded();
        chapter.id = lecture.getSectionId();
        chapter.name = lecture.getSectionName();
        chapter.sortOrder = lecture.getSectionOrder();
        chapter.classroomId = lecture.getClassroomId();
        chapter.classromName = lecture.getClassroomName();
        dbHandler.saveChapterDownloaded(chapter);

        lecture.setCompletePath(lectureFolder.getAbsolutePath());
        lecture.setStatus(DownloadState.STATUS_FINISHED);
        lecture.setCompleted(true);
        lecture.setPercentCompleted(100);
        if (dbHandler.saveLectureDownloadStatus(lecture)) {
            dbHandler.updateDownloadedCount(lecture.getClassroomId(), 1, 0);
        }
    }

    /**
     * The attachment's file is looked for as <bin folder>/<attachment id> (the export's name) and
     * then at its stored path.
     */
    private static void importAttachment(DbHandler dbHandler, File attachmentFolder, AttachementDownloadStatus attachment) {
        File attachmentFile = new File(attachmentFolder, String.valueOf(attachment.getId()));
        if (!attachmentFile.exists()) {
            if (attachment.getCompletePath() == null) {
                return;
            }
            attachmentFile = new File(attachment.getCompletePath());
            if (!attachmentFile.exists()) {
                return;
            }
        }
        AttachementDownloadStatus stored = dbHandler.getAttachmentbyId(attachment.getId());
        if (stored != null && stored.getStatus() == DownloadState.STATUS_FINISHED) {
            return;
        }
        if (attachment.classroomDownloaded != null) {
            dbHandler.saveClassroomDownloaded(attachment.classroomDownloaded);
        } else if (dbHandler.getClassroomDownloadedForId(attachment.getClassroomId()) == null) {
            Log.e(TAG, "no classroom for imported attachment " + attachment.getId());
            return;
        }
        attachment.setCompletePath(attachmentFile.getAbsolutePath());
        attachment.setStatus(DownloadState.STATUS_FINISHED);
        attachment.setCompleted(true);
        attachment.setPercentComplete(100);
        if (dbHandler.saveAttachmentDownloadStatus(attachment)) {
            dbHandler.updateDownloadedCount(attachment.getClassroomId(), 0, 1);
        }
    }

    public static long getCurrentTimeSecs() {
        return System.currentTimeMillis() / 1000;
    }

    private static DisplayMetrics getDisplayMetrics() {
        MainApplication application = MainApplication.getInstance();
        if (application == null) {
            return null;
        }
        return application.getResources().getDisplayMetrics();
    }

    /**
     * The longer side of the screen in pixels: the widest video the device shows in full.
     */
    public static int getVideoWidth() {
        DisplayMetrics metrics = getDisplayMetrics();
        return (metrics == null) ? 0 : Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The shorter side of the screen in pixels: the tallest video the device shows in full.
     */
    public static int getVideoHeight() {
        DisplayMetrics metrics = getDisplayMetrics();
        return (metrics == null) ? 0 : Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The screen's width in portrait, whatever the current orientation.
     */
    public static int getPortraitWidth() {
        return getVideoHeight();
    }

    public static int convertDpToPixel(float dp) {
        DisplayMetrics metrics = getDisplayMetrics();
        float density = (metrics == null) ? 1f : metrics.density;
        return Math.round(dp * density);
    }
}
