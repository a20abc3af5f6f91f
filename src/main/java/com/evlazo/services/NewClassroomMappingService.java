/*
 * Rebuilds the locally downloaded classrooms under the ids the server now uses. A background task
 * reads every downloaded lecture and groups the lecture ids by classroom id in oldClassroomMap.
 * The old classroom ids are then posted to the server, which replies with old-to-new id pairs kept
 * in oldNewMapping. The service then fetches one classroom at a time and saves its chapters and
 * lectures with fresh ordering. Each saved reply removes its entries from both collections and
 * starts the next fetch, and the service stops once both are empty or any step fails.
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
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.user.UserImage;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Device;
import com.evlazo.utils.ImageUtil;
import com.evlazo.utils.UrlConstants;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class NewClassroomMappingService extends Service {
    public final static String TAG = "MAP_CLASSROOM";
    /**
     * Static, so it outlives any one service instance. It is set by the first start command and
     * cleared only in onDestroy, so further start commands during a run do not launch a second
     * chain.
     */
    private static boolean sIsStartted = false;
    /**
     * Keys are old classroom ids taken from downloaded lectures, and values are the lecture ids
     * downloaded under each. Keys are removed as classrooms are saved again.
     */
    private HashMap<Long, HashSet<Long>> oldClassroomMap;
    /**
     * Old-to-new pairs from the server. Because ClassroomMap defines equals and hashCode on both
     * ids, duplicate pairs in the reply collapse to one entry.
     */
    private HashSet<ClassroomMap> oldNewMapping;

    public NewClassroomMappingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!sIsStartted) {
            sIsStartted = true;
            // Must run before startNewMapping, because the fetcher fills oldClassroomMap in the
            // background.
            initializeDataStructructers();
            startNewMapping();
        }
        return START_STICKY_COMPATIBILITY;
    }

    private void initializeDataStructructers() {
        oldClassroomMap = new HashMap<>();
        oldNewMapping = new HashSet<>();
    }

    private void startNewMapping() {
        DownloadedLectureClassroomFetcher downloadedLectureClassroomFetcher=new DownloadedLectureClassroomFetcher();
        // The database read runs on the thread pool. onPostExecute then carries on with the
        // network step on the main thread.
        downloadedLectureClassroomFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sIsStartted = false;
    }

    /**
     * Posts the old classroom ids (the map's keys) and gets back old-to-new id pairs. With an empty
     * reply every old classroom is fetched again; a null reply or an error stops the service.
     */
    private void getClassroomMapFromServer(HashMap<Long, HashSet<Long>> classroomLectureMap) {
        // The fetcher returns oldClassroomMap itself, so this keeps the same map that later
        // removals act on.
        this.oldClassroomMap = classroomLectureMap;
        String url = UrlConstants.OLD_CLASSROOM_MAPPING;
        SimpleHttpAgent<ClassroomMap[]> simpleHttpAgent = new SimpleHttpAgent<ClassroomMap[]>(this,
                url, new ResponseListener<ClassroomMap[]>() {
            @Override
            public void response(ClassroomMap[] responseObject) {
                if (responseObject != null) {
                    for (ClassroomMap classroomMap : responseObject) {
                        oldNewMapping.add(classroomMap);
                    }
                    startChangingDownloadedClassroomsAccordingtoMapping();
                } else
                    stopSelf();
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int id, String message) {
                stopSelf();
            }
        }, ClassroomMap[].class);
        // Only the old classroom ids are sent; the lecture id sets stay local.
        simpleHttpAgent.post(classroomLectureMap.keySet());
    }

    // Processes one pending mapping (or old classroom) at a time; each response triggers the next one.
    private void startChangingDownloadedClassroomsAccordingtoMapping() {
        // New iterators are built on every call, so whichever entry hash order puts first is
        // fetched next. The removals in the listener are what move the chain forward. Mapped pairs
        // go first, then old ids with no pair, each fetched under its own id.
        Iterator<ClassroomMap> iterator=oldNewMapping.iterator();
        Iterator<Long> oldclassroomIdIterator = oldClassroomMap.keySet().iterator();
        if (iterator.hasNext()) {
            ClassroomMap classroomMap = iterator.next();
            // The new id is appended to the classroom path. For example, pair (12, 40) fetches
            // classroom 40.
            String url = UrlConstants.CLASSROOM + classroomMap.newClassroomId;
            Log.d(ClassroomActivity.class.getSimpleName(), url);
            ClassroomDownloadReponseListner responseListner = new ClassroomDownloadReponseListner();
            responseListner.classroomMap = classroomMap;
            SimpleHttpAgent<ClassroomDownloaded> simpleHttpAgent = new SimpleHttpAgent<>(this, url,
                    responseListner, responseListner,
                    ClassroomDownloaded.class);
            simpleHttpAgent.get();
        } else if (oldclassroomIdIterator.hasNext()) {
            Long classroomId= oldclassroomIdIterator.next();
            String url = UrlConstants.CLASSROOM + classroomId;
            Log.d(ClassroomActivity.class.getSimpleName(), url);
            ClassroomDownloadReponseListner responseListner = new ClassroomDownloadReponseListner();
            // Null tells the listener to remove the key by the reply's own id rather than through
            // a pair.
            responseListner.classroomMap = null;
            SimpleHttpAgent<ClassroomDownloaded> simpleHttpAgent = new SimpleHttpAgent<>(this, url,
                    responseListner, responseListner,
                    ClassroomDownloaded.class);
            simpleHttpAgent.get();
        } else {
            stopSelf();
        }
    }

    /**
     * Saves one classroom reply, then advances the chain. A null classroom or an error ends the
     * chain at this point with nothing removed, and stops the service.
     */
    class ClassroomDownloadReponseListner implements ResponseListener<ClassroomDownloaded>, ContextErrorListener {
        /**
         * Set by the caller before the request is sent.
         */
        public ClassroomMap classroomMap;

        @Override
        public void handleError(int id, String message) {
            stopSelf();
        }

        @Override
        public void response(ClassroomDownloaded classroom) {
            // Starts the shared database handler if nothing has opened it yet.
            if (!DbHandler.isStarted()) {
                DbHandler.start(getApplicationContext());
            }
            DbHandler dbHandler = DbHandler.getDbHandler();
            if (classroom != null) {
                File[] cacheDirs = ContextCompat.getExternalCacheDirs(getApplicationContext());
                if (null != cacheDirs && cacheDirs.length > 0) {
                    try {
                        // The icon path is the first external cache dir plus "cls" and the
                        // classroom id.
                        String imageFileName = cacheDirs[0].getAbsolutePath().concat("/cls" + classroom.getId());
                        classroom.setIconLocation(imageFileName);
                        // The first professor image is stored asynchronously. Any exception here,
                        // such as get(0) on an empty image list, is logged, and the classroom is
                        // still saved.
                        new StoreImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((UserImage) classroom.professor.getImages().get(0)).getUrl(), imageFileName);
                    } catch (Exception e) {
                        AppUtils.log("MAP_CLASSROOM_IMAGE", e);
                    }
                }
                dbHandler.saveClassroomDownloaded(classroom);

                // Chapters are numbered from 0 in reply order, and lectureOrder restarts at 0 in
                // each chapter. For example, the second lecture of the third chapter gets
                // sectionOrder 2 and lectureOrder 1.
                int chapterOrder = 0;
                for (ChapterDownloaded chapterDownloaded : classroom.getChapters()) {
                    chapterDownloaded.classromName = classroom.getName();
                    chapterDownloaded.classroomId = classroom.id;
                    chapterDownloaded.sortOrder = chapterOrder;
                    dbHandler.saveChapterDownloaded(chapterDownloaded);

                    int lectureOrder = 0;
                    for (LectureDownloadStatus lectureDownloadStatus : chapterDownloaded.lectures) {
                        lectureDownloadStatus.classroomId = classroom.id;
                        lectureDownloadStatus.classroomName = classroom.getName();
                        lectureDownloadStatus.sectionId = chapterDownloaded.id;
                        lectureDownloadStatus.sectionName = chapterDownloaded.name;
                        lectureDownloadStatus.sectionOrder = chapterOrder;
                        lectureDownloadStatus.lectureOrder = lectureOrder;
                        dbHandler.saveUpdatedLectureDownloadStatusPercent(lectureDownloadStatus);
                        // After the database save, each lecture status is also written through
                        // Device.writeLectureToBinFile.
                        Device.writeLectureToBinFile(getApplicationContext(), lectureDownloadStatus);
                        lectureOrder++;
                    }
                    chapterOrder++;
                }
                if (classroomMap != null) {
                    oldNewMapping.remove(classroomMap);
                    // Its old id is done with as well: only old ids without a mapping are left.
                    oldClassroomMap.remove(classroomMap.oldClassroomId);
                } else
                    oldClassroomMap.remove(classroom.getId());
                // Called only after the removals above; otherwise the same entry would be picked
                // and fetched again.
                startChangingDownloadedClassroomsAccordingtoMapping();
            } else
                stopSelf();
        }
    }

    class DownloadedLectureClassroomFetcher extends AsyncTask<Void,Integer,HashMap<Long, HashSet<Long>>>{

        @Override
        protected HashMap<Long, HashSet<Long>> doInBackground(Void... params) {
            if (!DbHandler.isStarted()) {
                DbHandler.start(getApplicationContext());
            }
            DbHandler dbHandler=DbHandler.getDbHandler();
            List<LectureDownloadStatus> downloadedLectures=dbHandler.getDownloadedLectureAll();
            for(LectureDownloadStatus lectureDownloadStatus:downloadedLectures) {
                // Groups lecture ids under their classroom id. The HashSet drops any repeated
                // lecture id.
                HashSet<Long> lectureSet = oldClassroomMap.get(lectureDownloadStatus.getClassroomId());
                if (lectureSet == null) {
                    lectureSet = new HashSet<>();
                    lectureSet.add(lectureDownloadStatus.getLectureId());
                    oldClassroomMap.put(lectureDownloadStatus.getClassroomId(), lectureSet);
                } else {
                    lectureSet.add(lectureDownloadStatus.getLectureId());
                }
            }
            // Returns the field itself, which getClassroomMapFromServer then keeps.
            return oldClassroomMap;
        }

        @Override
        protected void onPostExecute(HashMap<Long, HashSet<Long>> classroomLectureMap) {
            super.onPostExecute(classroomLectureMap);
            // With no downloaded lectures there is nothing to map, so the service stops without a
            // network call.
            if (null != classroomLectureMap && classroomLectureMap.size()>0) {
                getClassroomMapFromServer(classroomLectureMap);
            }else{
                stopSelf();
            }
        }
    }

    /**
     * One old-to-new classroom id pair. Two pairs are equal only when both ids match.
     */
    public static class ClassroomMap{
        public long oldClassroomId;
        public long newClassroomId;
        @Override
        public boolean equals(Object o) {
            boolean ret=false;
            if(o instanceof ClassroomMap){
                ClassroomMap classroomMap=(ClassroomMap)o;
                if(oldClassroomId==classroomMap.oldClassroomId && newClassroomId==classroomMap.newClassroomId){
                    ret=true;
                }
            }
            return ret;
        }

        @Override
        public int hashCode() {
            // Concatenates both ids as decimal text, so (12, 40) hashes the string "1240". Equal
            // pairs give equal strings, which keeps hashCode consistent with equals. (1, 240)
            // shares that hash, but equals still tells the two apart.
            String oldNew="";
            oldNew+=oldClassroomId;
            oldNew+=newClassroomId;
            return oldNew.hashCode();
        }
    }

    class StoreImageTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // The URL is params[0] and the target path is params[1], matching the argument order
            // at the call site. The result is null and nothing reads it.
            String path = params[1];
            String imageUrl = params[0];
            ImageUtil.storeImage(imageUrl, path);
            return null;
        }
    }
}
