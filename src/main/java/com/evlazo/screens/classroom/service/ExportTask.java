/*
 * Moves downloaded lecture folders and attachment files for a chosen set of classrooms into an
 * export folder. It then points their database rows at the new paths and merges their records into
 * serialized index files in that folder. As an AsyncTask, it calls the listener's beforeStart
 * first, then doInBackground handles lectures and then attachments, and afterCompletion receives
 * the result together with the accumulated failMessage. Lecture and attachment lists may be passed
 * in; when a list is null, every unexported item in internal storage is loaded instead. Old
 * lectures are skipped, as are items whose classroom id is not a key of selectedClassroomsMap.
 */
package com.evlazo.screens.classroom.service;

import android.content.Context;
import android.os.AsyncTask;

import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.AttachementDownloadStatus;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.database.tables.OldLectures;
import com.evlazo.screens.classroom.contract.BackgroundTaskListener;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ExportTask extends AsyncTask<Void, Void, Boolean> {

    static final String TAG = ExportTask.class.getSimpleName();

    private BackgroundTaskListener<Boolean, String> backgroundTaskListener;
    private List<LectureDownloadStatus> lectureDownloadStatuses;
    private List<AttachementDownloadStatus> attachementDownloadStatuses;
    /**
     * Keys are classroom ids. Only items whose classroom id is a key are exported, and the mapped
     * classroom object is attached to each exported record.
     */
    private HashMap<Long, ClassroomDownloaded> selectedClassroomsMap;
    private Context context;
    /**
     * Messages are appended to this prefix with no separators, and the text reaches the listener
     * whether or not the export succeeded. A missing export folder replaces it instead of
     * appending.
     */
    private String failMessage = "Reason : ";
    /**
     * Either export loop sets this on a missing source or a copy failure. It becomes a false
     * result only after both phases have run.
     */
    private boolean exportFailed = false;

    /**
     * Holds lecture ids from the old-lectures table; these lectures are never moved.
     */
    private HashSet<Long> oldlectureSet = new HashSet<Long>();

    public ExportTask(Context context, List<LectureDownloadStatus> lectureDownloadStatuses, List<AttachementDownloadStatus> attachementDownloadStatuses, HashMap<Long, ClassroomDownloaded> selectedClassroomsMap, BackgroundTaskListener<Boolean, String> backgroundTaskListener) {
        this.context = context;
        this.lectureDownloadStatuses = lectureDownloadStatuses;
        this.selectedClassroomsMap = selectedClassroomsMap;
        this.attachementDownloadStatuses = attachementDownloadStatuses;
        this.backgroundTaskListener = backgroundTaskListener;
    }

    @Override
    protected void onPreExecute() {
        if (backgroundTaskListener != null) {
            backgroundTaskListener.beforeStart();
        }
    }

    @Override
    protected void onPostExecute(Boolean response) {
        if (backgroundTaskListener != null) {
            backgroundTaskListener.afterCompletion(response, failMessage);
        }
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean responseFlag;
        // When the export folder is null, the task returns false without touching any files or the
        // database.
        File destinationBaseFile = Device.getExportFolder(context);

        if (destinationBaseFile != null) {
            if (!DbHandler.isStarted()) {
                DbHandler.start(context);
            }
            // This must run before the loops, because it fills any null input list and the
            // old-lecture set that exportLectures checks.
            getAllUnexportedData();
            try {
                File destinationLectureFolder = new File(destinationBaseFile, "lectures");
                createFolders(destinationLectureFolder);
                ArrayList<LectureDownloadStatus> savedLectureStatus = exportLectures(destinationLectureFolder);
                saveLectureDataInObjectFile(destinationLectureFolder, savedLectureStatus);

                File destAttachmentBaseFolder = new File(destinationBaseFile, "attachment");
                createFolders(destAttachmentBaseFolder);
                // Attachments are still exported after the lecture loop stopped with exportFailed
                // set, because that flag is only read at the end.
                ArrayList<AttachementDownloadStatus> savedAttachmentDownload = exportAttachment(destAttachmentBaseFolder);
                saveAttachmentInObjectFile(destAttachmentBaseFolder, savedAttachmentDownload);
            } catch (IOException e) {
                e.printStackTrace();
                failMessage += "Unable to access EXTERNAL CARD";
                return false;

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            responseFlag = !exportFailed;
        } else {
            failMessage = "SD card not accessible";
            responseFlag = false;
        }
        return responseFlag;
    }


    public ArrayList<AttachementDownloadStatus> exportAttachment(File destAttachmentBaseFolder) {

        ArrayList<AttachementDownloadStatus> savedAttachmentDownload = new ArrayList<AttachementDownloadStatus>();

        for (AttachementDownloadStatus attachementDownloadStatus : attachementDownloadStatuses) {
            if (!selectedClassroomsMap.containsKey(attachementDownloadStatus.getClassroomId())) {
                continue;
            }

            File srcFile = new File(attachementDownloadStatus.getCompletePath());

            // A missing source stops the whole attachment loop, so the remaining attachments stay
            // where they are.
            if (!srcFile.exists()) {
                failMessage += "You have modified the folders. Please contact customer care:)";
                exportFailed = true;
                break;
            }

            // Each attachment becomes a single file named by its id, for example attachment/17.
            File destFile = new File(destAttachmentBaseFolder, "" + attachementDownloadStatus.getId());
            File file = new File(attachementDownloadStatus.getCompletePath());
            // An attachment already at its destination is skipped and is not added to the index
            // again.
            if (file.equals(destFile)) {
                continue;
            }
            try {
                FileUtils.copyFile(file, destFile);
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
                failMessage += "Error while moving Attachment files";
                exportFailed = true;
                // A copy failure here skips only this attachment and the loop goes on, unlike the
                // lecture loop, which stops.
                continue;
            }

            if (!DbHandler.isStarted()) {
                DbHandler.start(context);
            }
            attachementDownloadStatus.setCompletePath(destFile.getAbsolutePath());
            attachementDownloadStatus.classroomDownloaded = selectedClassroomsMap.get(attachementDownloadStatus.getClassroomId());
            savedAttachmentDownload.add(attachementDownloadStatus);
            // The database row gets the new path only after the copy succeeded.
            DbHandler.getDbHandler().updateAttachmentDownloadStatus(attachementDownloadStatus);
        }
        return savedAttachmentDownload;
    }


    public ArrayList<LectureDownloadStatus> exportLectures(File destinationLectureFolder) {
        ArrayList<LectureDownloadStatus> savedLectureStatus = new ArrayList<LectureDownloadStatus>();

        for (LectureDownloadStatus lectureDownloadStatus : lectureDownloadStatuses) {
            // Old lectures are filtered out before the classroom check, whatever classroom they
            // belong to.
            if (oldlectureSet.contains(lectureDownloadStatus.getLectureId())) {
                continue;
            }

            if (!selectedClassroomsMap.containsKey(lectureDownloadStatus.getClassroomId())) {
                continue;
            }

            File srcFile = new File(lectureDownloadStatus.getCompletePath());

            if (!srcFile.exists()) {
                failMessage += "You have modified the folders. Please Contact customer care:)";
                exportFailed = true;
                break;
            }

            // Each lecture is a directory named by its lecture id, for example lectures/305.
            File destFile = new File(destinationLectureFolder, "" + lectureDownloadStatus.getLectureId());

            if (srcFile.equals(destFile)) {
                continue;
            }

            try {

                if (!destFile.exists()) {
                    FileUtils.deleteDirectory(destFile);
                    destFile.mkdirs();
                }
                // Copying and then deleting the lectures folder itself would wipe every exported
                // lecture, so a source equal to that folder is left in place.
                if (!srcFile.equals(destinationLectureFolder)) {
                    FileUtils.copyDirectory(srcFile, destFile);
                    FileUtils.deleteDirectory(srcFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
                failMessage += "Error while moving files";
                exportFailed = true;
                // One failed copy stops all remaining lectures.
                break;
            }

            if (!DbHandler.isStarted()) {
                DbHandler.start(context);
            }

            lectureDownloadStatus.setCompletePath(destFile.getAbsolutePath());
            DbHandler.getDbHandler().updateLectureDownloadStatus(lectureDownloadStatus);

            lectureDownloadStatus.downloadedClassroom = selectedClassroomsMap.get(lectureDownloadStatus.getClassroomId());
            savedLectureStatus.add(lectureDownloadStatus);
        }
        return savedLectureStatus;
    }


    private boolean createFolders(File home) {
        return home.exists() ||
                home.mkdirs();
    }

    /**
     * Lists given to the constructor are used as they are; only null lists are loaded from the
     * database.
     */
    private void getAllUnexportedData() {
        if (lectureDownloadStatuses == null) {
            lectureDownloadStatuses = DbHandler.getDbHandler().getAllUnExportedLecturesInInternalStorage();
        }
        if (attachementDownloadStatuses == null) {
            attachementDownloadStatuses = DbHandler.getDbHandler().getAllUnExportedAttachmentInInternalStorage();
        }

        List<OldLectures> oldLectureList = DbHandler.getDbHandler().getOldLectures();

        if (oldLectureList != null) {
            for (OldLectures oldLectures : oldLectureList) {
                oldlectureSet.add(oldLectures.getLectureId());
            }
        }
    }

    private void saveLectureDataInObjectFile(File destinationLectureFolder, ArrayList<LectureDownloadStatus> savedLectureStatus) throws IOException, ClassNotFoundException {

        // With nothing newly exported, the index file is left untouched.
        if (savedLectureStatus == null || savedLectureStatus.size() <= 0) {
           return;
        }
        ArrayList<LectureDownloadStatus> previouslySavedLectureStatus = new ArrayList<LectureDownloadStatus>();
        File file = new File(destinationLectureFolder, "lectures.bin");
        // A file of one byte or less counts as empty. If the index cannot be read, it is logged
        // and replaced by an empty file, so its earlier entries are lost and only this run's
        // lectures are written.
        if (file.exists() && file.length() > 1) {
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(file));
                try {
                    previouslySavedLectureStatus = (ArrayList<LectureDownloadStatus>) objectInputStream.readObject();
                } finally {
                    objectInputStream.close();
                }
            } catch (Exception e) {
                AppUtils.log(TAG,e);
                e.printStackTrace();
                file.delete();
                file.createNewFile();
            }
        } else {
            file.createNewFile();
        }

        // New records come before older ones, so the loop below keeps the newest record for each
        // id. For example, new [id 5] plus old [id 5, id 7] gives [new 5, old 7]. Duplicates are
        // matched on the record id field, not on lectureId.
        savedLectureStatus.addAll(previouslySavedLectureStatus);

        // drop duplicate lectures, keeping the first occurrence
        HashSet<Long> lectureSet = new HashSet<Long>();
        ArrayList<LectureDownloadStatus> finalLectureList = new ArrayList<LectureDownloadStatus>();
        for (LectureDownloadStatus tempLecture : savedLectureStatus) {
            if (lectureSet.add(tempLecture.id)) {
                finalLectureList.add(tempLecture);
            }
        }


        // The whole merged list is written, replacing the file's previous contents.
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
        objectOutputStream.writeObject(finalLectureList);
        objectOutputStream.flush();
        objectOutputStream.close();

    }


    private void saveAttachmentInObjectFile(File destAttachmentBaseFolder, ArrayList<AttachementDownloadStatus> savedAttachmentDownload) throws IOException, ClassNotFoundException {

        if (savedAttachmentDownload == null || savedAttachmentDownload.size() <= 0) {
            return;
        }
        ArrayList<AttachementDownloadStatus> previouslySavedAttachmentStatus = new ArrayList<AttachementDownloadStatus>();
        File file = new File(destAttachmentBaseFolder, "attachment.bin");
        // Unlike the lecture index, a read failure here is not caught locally. An IOException
        // makes doInBackground return false, while ClassNotFoundException or ClassCastException
        // falls through to the exportFailed check.
        if (file.exists()) {
            ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(file));
            try {
                previouslySavedAttachmentStatus = (ArrayList<AttachementDownloadStatus>) objectInputStream.readObject();
            } finally {
                objectInputStream.close();
            }
        } else {
            file.createNewFile();
        }

        // Entries are appended with the new ones first, and there is no de-duplication here,
        // unlike the lecture index.
        savedAttachmentDownload.addAll(previouslySavedAttachmentStatus);

        ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
        objectOutputStream.writeObject(savedAttachmentDownload);
        objectOutputStream.flush();
        objectOutputStream.close();

    }


}
