/*
 * Imports lectures stored in an older on-disk layout into the current download tables.
 * onStartCommand, guarded by the static IS_RUNNING flag, collects every readable "evlazo" folder
 * on app-specific and device storage and reads each folder's lds.txt (one JSON OfflineLectureTable
 * per line) into oldLectureMap. searchForLectureFolder then points each entry's path at where its
 * file is found now. getOldLectureNewMapping posts the old ids and groups the reply by classroom
 * into classLectureMap. startFetchingNewLectures and ClassroomDownloadReponseListner then fetch
 * one classroom at a time, saving its chapters and lectures and marking matched lectures finished
 * with the old files. Most of the work runs in callbacks after onStartCommand returns, and
 * onDestroy clears IS_RUNNING.
 */
package com.evlazo.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ChapterDownloaded;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.DownloadState;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.database.tables.OldLectures;
import com.evlazo.models.offline.LectureClassMap;
import com.evlazo.models.offline.OfflineLectureTable;
import com.evlazo.models.user.UserImage;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Device;
import com.evlazo.utils.ImageUtil;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.UrlConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ImportOldLecturService extends Service {
    public static final String TAG = "IMPORT_OLD";

    /**
     * Old lecture id to the lds.txt entries read for it; filled in onStartCommand and read by
     * every later step.
     */
    HashMap<Integer, ArrayList<OfflineLectureTable>> oldLectureMap;
    /**
     * Classroom id to (new lecture id to mapping); each classroom is removed once it is saved, and
     * that removal drives the fetch chain.
     */
    HashMap<Long, HashMap<Long, LectureClassMap>> classLectureMap;
    ArrayList<OfflineLectureTable> leftoutLectures = new ArrayList<>();
    /**
     * Static, so it holds across service instances; set before any work and cleared only in
     * onDestroy, so a second start during an import does no new work.
     */
    public static boolean IS_RUNNING = false;

    public ImportOldLecturService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        throw new UnsupportedOperationException("Not yet implemented as a bind service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (IS_RUNNING) {
            return START_STICKY;
        }

        IS_RUNNING = true;
        oldLectureMap = new HashMap<>();
        StringBuilder stringBuilder;
        ArrayList<String> paths = new ArrayList<>();

        HashSet<Device.StorageOption> storageOptionHashSet = Device.getStorageOptions(this.getApplicationContext());
        // getExternalFilesDirs can return null entries for storage that is not mounted, which the
        // null check below skips.
        File[] appFiles = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
        File primaryAppFolder = getApplicationContext().getFilesDir();

        for (File appFile : appFiles) {
            if (appFile != null) {
                // Each app folder with a readable "evlazo" directory adds its parent as a
                // storage option, so the lds.txt scan below covers it too.
                File file = new File(appFile, "evlazo");
                if (file.exists() && file.canRead()) {

                    // The loop below probes this same folder again through the storage option
                    // added here, so it can appear in paths twice, which only repeats a lookup.
                    paths.add(file.getAbsolutePath());
                    file = file.getParentFile();
                    Device.StorageOption storageOption = new Device.StorageOption(file.getName(), file.getAbsolutePath(), 100l, 100l);
                    storageOptionHashSet.add(storageOption);
                }
            }

        }

        for (Device.StorageOption storageOption : storageOptionHashSet) {
            try {
                // Every storage option is probed for <location>/evlazo; readable ones become
                // search roots for lecture files.
                File file = new File(storageOption.getLocation() + "" + File.separator + "evlazo");
                if (file.exists() && file.canRead()) {
                    paths.add(file.getAbsolutePath());

                    File lds = new File(file, "lds.txt");
                    if (lds.exists() && lds.canRead()) {
                        stringBuilder = new StringBuilder();
                        // The reader is closed in finally; an IOException drops only the rest of
                        // this option, and the catch lets the loop go on to the next one.
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(lds)));
                        try {
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                OfflineLectureTable lecture = JsonHandler.parseNormal(line, OfflineLectureTable.class);
                                // A null parse result is skipped, and the first line read for a
                                // lecture id wins. Later lines with that id, from this or another
                                // lds.txt, are ignored, so each list ends with one entry.
                                if (lecture != null && !oldLectureMap.containsKey(lecture.getLectureId())) {
                                    if (oldLectureMap.containsKey(lecture.getLectureId())) {
                                        ArrayList<OfflineLectureTable> oldLectureList = oldLectureMap.get(lecture.getLectureId());
                                        oldLectureList.add(lecture);
                                    } else {
                                        ArrayList<OfflineLectureTable> oldLectureList = new ArrayList<>(2);
                                        oldLectureList.add(lecture);
                                        oldLectureMap.put(lecture.getLectureId(), oldLectureList);
                                    }
                                }
                            }
                        } finally {
                            bufferedReader.close();
                        }

                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                AppUtils.log(TAG, e);
            }
        }

        // search for the lecture folders
        searchForLectureFolder(paths);
        // now find the new lectureId mapped to old lectureId
        getOldLectureNewMapping();

        // START_NOT_STICKY means the system will not restart the service if it is killed; the
        // import continues only through the callbacks already queued.
        return START_NOT_STICKY;
    }

    /**
     * Joins the part of each stored path after "lectures" to each root, and the first readable
     * match replaces the path. With root "/sdcard/evlazo", "/old/evlazo/lectures/12/a.mp4"
     * becomes "/sdcard/evlazo/lectures/12/a.mp4". Stored paths must contain "lectures", or
     * index 1 throws ArrayIndexOutOfBoundsException. If no root matches, the path is left
     * unchanged.
     */
    private void searchForLectureFolder(ArrayList<String> paths) {

            // Roots are tried in paths order, so folders found under the app's own external dirs,
            // added first, take precedence over the storage options.
            for(Integer lectureId: oldLectureMap.keySet()){
                ArrayList<OfflineLectureTable> offlineLectureList = oldLectureMap.get(lectureId);
                for(OfflineLectureTable offlineLecture : offlineLectureList){
                    // used for find lecture contents
                    for (String path : paths) {
                        String lecturePartPath = offlineLecture.getCompletePath().split("lectures")[1];
                        File tempFile = new File(path + File.separatorChar + "lectures" + lecturePartPath);
                        if (tempFile.exists() && tempFile.canRead()) {
                            offlineLecture.setCompletePath(tempFile.getAbsolutePath());
                            break;
                        }
                    }
                }
            }
        
    }

    /**
     * Posts every old (courseId, lectureId) pair; the reply is grouped by classroom id, then by
     * new lecture id. A failed request or a null reply stops the service.
     */
    public void getOldLectureNewMapping() {
        if (oldLectureMap.size() <= 0) {}

        SimpleHttpAgent<LectureClassMap[]> simpleHttpAgent = new SimpleHttpAgent<LectureClassMap[]>(getApplicationContext(),
                UrlConstants.OLD_LECTURE_NEW_MAPPING, new ResponseListener<LectureClassMap[]>() {
            @Override
            public void response(LectureClassMap[] responseObject) {
                if (responseObject == null) {
                    stopSelf();
                    return;
                }
                // The map is rebuilt on each reply rather than merged into.
                classLectureMap = new HashMap<>();
                for (LectureClassMap lectureClass : responseObject) {
                    // Replies {classroomId 5, newLectureId 70} and {5, 71} give classLectureMap
                    // {5: {70: ..., 71: ...}}.
                    if (!classLectureMap.containsKey(lectureClass.classroomId)) {
                        HashMap<Long, LectureClassMap> lecturesMap = new HashMap<Long, LectureClassMap>();
                        lecturesMap.put(lectureClass.newLectureId, lectureClass);
                        classLectureMap.put(lectureClass.classroomId, lecturesMap);
                    } else {
                        classLectureMap.get(lectureClass.classroomId).put(lectureClass.newLectureId, lectureClass);
                    }
                }
                String importOldDetail = "oldLectureMap: " + oldLectureMap.toString() + " \n new mapped lecture: " +classLectureMap;
                AppUtils.log(TAG+"_INFO", importOldDetail);

                startFetchingNewLectures();
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errCode, String message) {
                stopSelf();
            }
        }, LectureClassMap[].class);

        ArrayList<LectureClassMap> lectureClassMaps = new ArrayList<LectureClassMap>(oldLectureMap.size());
        for(Integer oldLectureId: oldLectureMap.keySet()){
            ArrayList<OfflineLectureTable> oldLectureList = oldLectureMap.get(oldLectureId);
            for(OfflineLectureTable offlineLecture : oldLectureList){
                // Each request item carries the old course and lecture ids; the reply items add
                // classroomId, newLectureId and oldLectureId.
                lectureClassMaps.add(new LectureClassMap(offlineLecture.getCourseId(), offlineLecture.getLectureId()));
            }
        }
        simpleHttpAgent.post(lectureClassMaps);
    }

    /**
     * Fetches one classroom at a time. The listener removes that classroom and calls back here, so
     * the chain ends and the service stops once the map is empty. The chain only advances on a
     * non-null reply; a null reply or a failed request stops the service.
     */
    private void startFetchingNewLectures() {
        Set<Long> classroomSet = classLectureMap.keySet();
        Iterator<Long> classroomIdIterator = classroomSet.iterator();
        // Which classroom comes first depends on HashMap order; only whether the map is empty
        // matters.
        if (classroomIdIterator.hasNext()) {
            // The classroom id is appended straight onto the CLASSROOM prefix.
            String url = UrlConstants.CLASSROOM + classroomIdIterator.next();
            Log.d(ClassroomActivity.class.getSimpleName(), url);
            SimpleHttpAgent<ClassroomDownloaded> simpleHttpAgent = new SimpleHttpAgent<ClassroomDownloaded>(this, url, new ClassroomDownloadReponseListner(), new ContextErrorListener() {
                @Override
                public void handleError(int errCode, String message) {
                    stopSelf();
                }
            }, ClassroomDownloaded.class);
            simpleHttpAgent.get();
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag lets a later start run the import again.
        IS_RUNNING = false;
    }

    class ClassroomDownloadReponseListner implements ResponseListener<ClassroomDownloaded> {

        @Override
        public void response(ClassroomDownloaded classroom) {
            // save classroom in database
            // then save chapters in database
            if (!DbHandler.isStarted()) {
                DbHandler.start(ImportOldLecturService.this.getApplicationContext());
            }
            DbHandler dbHandler = DbHandler.getDbHandler();
            if (classroom != null) {
                HashMap<Long, LectureClassMap> lecturesSet = classLectureMap.get(classroom.getId());
                // A classroom with no mapped lectures gets an empty map, so none of its lectures
                // match and all are saved as not yet downloaded.
                if (lecturesSet == null) {
                    lecturesSet = new HashMap<Long, LectureClassMap>();
                }
                // store image
                File[] cacheDirs = ContextCompat.getExternalCacheDirs(getApplicationContext());
                if (cacheDirs != null && cacheDirs.length > 0) {
                    try {
                        // The icon file is "cls" plus the id in the first external cache dir, e.g.
                        // .../cache/cls12, and the classroom row points there before the download
                        // ends.
                        String imageFileName = cacheDirs[0].getAbsolutePath().concat("/cls"+classroom.getId());
                        classroom.setIconLocation(imageFileName);
                        // A professor with no images, or an image that is not a UserImage, throws
                        // here; the catch logs it and the classroom is still saved.
                        new StoreImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((UserImage) classroom.professor.getImages().get(0)).getUrl(), imageFileName);
                    }catch (Exception e){
                        AppUtils.log(TAG+"_IMAGE", e);
                    }
                }
                
                dbHandler.saveClassroomDownloaded(classroom);

                //save all chapters and lectures corresponding to that classroom
                int cp=0;
                for (ChapterDownloaded chapterDownloaded : classroom.getChapters()) {
                    chapterDownloaded.classromName = classroom.getName();
                    chapterDownloaded.classroomId = classroom.id;
                    chapterDownloaded.sortOrder = cp;
                    dbHandler.saveChapterDownloaded(chapterDownloaded);
                    // save all the lectures in lectureDownloadStatus
                    int counter = 0;
                    for (LectureDownloadStatus lectureDownloadStatus : chapterDownloaded.lectures) {

                        if(lecturesSet.containsKey(lectureDownloadStatus.getLectureId())){
                            LectureClassMap lectureClassMap =lecturesSet.get(lectureDownloadStatus.getLectureId());
                            // oldLectureMap has Integer keys, so the long old id is narrowed with
                            // intValue; a Long key would never equal an Integer key.
                            ArrayList<OfflineLectureTable> oldLectureList = oldLectureMap.get(Long.valueOf(lectureClassMap.oldLectureId).intValue());
                            // the last entry of the old lecture list is used
                            OfflineLectureTable offlineLecture = null;
                            if(oldLectureList!= null) {
                                for (int inx = 0; inx < oldLectureList.size(); inx++) {
                                    offlineLecture = oldLectureList.get(inx);
                                }
                            }
                            if(offlineLecture!= null){

                                String importOldDetail = "lecture: " + lectureDownloadStatus.getLectureId() + " : " + lectureDownloadStatus.getLectureName() + "\n path : " +offlineLecture.getCompletePath() ;
                                // The detail text is logged wrapped in an ImportOldExcetion
                                // object; nothing is thrown.
                                AppUtils.log(TAG, new ImportOldExcetion(importOldDetail));
                                // The lecture takes the old file's path, HLS url and percent and
                                // is marked finished, so it counts as downloaded without fetching
                                // it again.
                                lectureDownloadStatus.setCompleted(true);
                                lectureDownloadStatus.setStatus(DownloadState.STATUS_FINISHED);
                                lectureDownloadStatus.setPercentCompleted(offlineLecture.getPercentCompleted());
                                lectureDownloadStatus.setCompletePath(offlineLecture.getCompletePath());
                                lectureDownloadStatus.setHlsUrl(offlineLecture.getHlsUrl());
                                lecturesSet.remove(lectureDownloadStatus.getLectureId());
                                // Records which lecture, chapter and classroom came from the
                                // import.
                                OldLectures oldLecture = new OldLectures(lectureDownloadStatus.id, chapterDownloaded.id, classroom.getId().longValue());
                                dbHandler.saveOldLectureMap(oldLecture);
                            }
                        }

                        // These fields are set on every lecture, matched or not, before it is
                        // saved.
                        lectureDownloadStatus.classroomId = classroom.id;
                        lectureDownloadStatus.classroomName = classroom.getName();
                        lectureDownloadStatus.sectionId = chapterDownloaded.id;
                        lectureDownloadStatus.sectionName = chapterDownloaded.name;
                        lectureDownloadStatus.sectionOrder = cp;
                        lectureDownloadStatus.lectureOrder = counter;
                        dbHandler.saveLectureDownloadStatus(lectureDownloadStatus);
                        counter++;
                    }

                    cp++;
                }
                // Removing the classroom before the next call is what ends the chain; otherwise
                // the same classroom would be fetched again and again.
                classLectureMap.remove(classroom.getId());
                // start over a recursive call to classroom download
                startFetchingNewLectures();
            } else {
                stopSelf();
            }
        }
    }

    /**
     * Carries detail text so it can be passed to AppUtils.log.
     */
    static class ImportOldExcetion extends Exception {
        public ImportOldExcetion() {
            super();
        }

        public ImportOldExcetion(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * params[0] is the image url and params[1] the destination path; on THREAD_POOL_EXECUTOR it
     * can overlap the next classroom's fetch, and its result is always null.
     */
    class StoreImageTask extends AsyncTask<String, Integer, Boolean>{

        @Override
        protected Boolean doInBackground(String... params) {
            String path = params[1];
            String imageUrl = params[0];
            ImageUtil.storeImage(imageUrl, path);
            return null;
        }
    }
}
