/*
 * Refreshes locally stored classrooms from the server in the background and rewrites their chapter
 * and lecture rows in the local database. A start request either carries a set of classrooms under
 * "classroomList" or, if it carries none, starts a full refresh of every stored classroom once the
 * last refresh is five or more days old. The set is worked through one entry at a time:
 * updateClassroom fetches one classroom, the response callback hands it to storeClassroom, and
 * storeClassroom saves it, removes it from the set and calls updateClassroom again. When the set
 * is empty, the refresh time is written to preferences and the service stops itself.
 */
package com.evlazo.screens.classroom.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ChapterDownloaded;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.user.UserImage;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.ImageUtil;
import com.evlazo.utils.UrlConstants;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ClassroomSubscriptionService extends Service {


    public ClassroomSubscriptionService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be used through start requests.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            // The system passes a null intent when it restarts a sticky service, so a restart has
            // nothing to process and asks not to be restarted again.
            return Service.START_NOT_STICKY;
        }
        // The extra is cast to HashSet, so the sender must put a HashSet and not another
        // collection type.
        HashSet<ClassroomDownloaded> classroomDownloadedHashSet =
                (HashSet<ClassroomDownloaded>) intent.getSerializableExtra("classroomList");

        // The database must be open before either branch reads or writes classrooms.
        if (!DbHandler.isStarted()) {
            DbHandler.start(getApplicationContext());
        }
        if (classroomDownloadedHashSet != null && classroomDownloadedHashSet.size() > 0) {
            updateClassroom(classroomDownloadedHashSet);
        } else {
            SharedPreferences sharedPreferences = getSharedPreferences("selectedExamData", MODE_PRIVATE);

            // A missing timestamp reads as 0, so the first run always refreshes. The window is 60
            // * 5 * 24 * 60 * 1000 = 432,000,000 ms, which is five days and still fits in an int.
            long lastUpdateTime = sharedPreferences.getLong("lastUpdateTime", 0);
            // refresh all stored classrooms at most once every five days
            if (lastUpdateTime <= (new Date().getTime() - 60 * 5 * 24 * 60 * 1000)) {

                List<ClassroomDownloaded> downloadedList = DbHandler
                        .getDbHandler().getClassRoomDownloadedAll();
                classroomDownloadedHashSet = new HashSet<ClassroomDownloaded>();
                classroomDownloadedHashSet.addAll(downloadedList);
                updateClassroom(classroomDownloadedHashSet);

            } else {
                stopSelf();
            }
        }
        return Service.START_STICKY;
    }


    public void updateClassroom(final HashSet<ClassroomDownloaded> classroomDownloadedHashSet) {

        Iterator<ClassroomDownloaded> iterator = classroomDownloadedHashSet.iterator();
        // Only one element is taken here, in HashSet order. The rest are handled when
        // storeClassroom calls back into this method, so requests run one after another and not in
        // parallel.
        if (iterator.hasNext()) {

            ClassroomDownloaded classroomDownloaded = iterator.next();
            String url = UrlConstants.CLASSROOM + classroomDownloaded.getId();


            SimpleHttpAgent<ClassroomDownloaded> classroomDownloadedSimpleHttpAgent =
                    new SimpleHttpAgent<ClassroomDownloaded>(
                            getApplicationContext(),
                            url,
                            new ResponseListener<ClassroomDownloaded>() {
                                @Override
                                public void response(ClassroomDownloaded classroomDownloaded) {
                                    // The chain to the next classroom continues only when this
                                    // callback is invoked with a response.
                                    storeClassroom(classroomDownloadedHashSet, classroomDownloaded);
                                }
                            }, ClassroomDownloaded.class);

            classroomDownloadedSimpleHttpAgent.get();


        } else {
            // An empty set means every classroom has been handled. The stamp written here is the
            // value that the five-day check in onStartCommand reads.
            SharedPreferences sharedPreferences = getSharedPreferences("selectedExamData", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("lastUpdateTime", new Date().getTime());
            editor.apply();
            stopSelf();
        }

    }


    public void storeClassroom(HashSet<ClassroomDownloaded> classroomDownloadedHashSet, final ClassroomDownloaded classroomDownloaded) {

        // The fetched object must equal its entry in the set for this removal to shrink the set;
        // otherwise updateClassroom would pick the same entry again.
        classroomDownloadedHashSet.remove(classroomDownloaded);

        File[] externalStoragePath = ContextCompat.getExternalCacheDirs(getApplicationContext());

        if (externalStoragePath != null && externalStoragePath.length > 0) {
            try {
                // The icon path is the first external cache directory plus "cls" and the classroom
                // id, for example .../cache/cls42 for id 42.
                String bkgImagePath = externalStoragePath[0].getAbsolutePath().concat(File.separator + "cls" + classroomDownloaded.getId());
                // The path is recorded before the background download finishes, so the file may
                // not exist yet when the row is saved.
                classroomDownloaded.setIconLocation(bkgImagePath);
                StoreClassroomImage storeClassroomImage = new StoreClassroomImage();
                // A missing professor or an empty image list throws here and is only logged, so
                // the classroom and its chapters are still saved.
                storeClassroomImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bkgImagePath, ((UserImage) classroomDownloaded.professor.getImages().get(0)).getUrl());
            } catch (Exception e) {
                AppUtils.log("CLASS_DOWN_IMAGE_STORE", e);
            }
        }


        DbHandler.getDbHandler().saveClassroomDownloaded(classroomDownloaded);
        // Chapters and lectures get zero-based positional orders. For example, the third lecture
        // of the second chapter gets sectionOrder 1 and lectureOrder 2.
        int chapterOrder = 0;
        for (ChapterDownloaded chapterDownloaded : classroomDownloaded.getChapters()) {
            chapterDownloaded.classromName = classroomDownloaded.getName();
            chapterDownloaded.classroomId = classroomDownloaded.id;
            chapterDownloaded.sortOrder = chapterOrder;
            DbHandler.getDbHandler().saveChapterDownloaded(chapterDownloaded);
            int lectureOrder = 0;
            for (LectureDownloadStatus lectureInfo : chapterDownloaded.lectures) {
                lectureInfo.classroomId = classroomDownloaded.id;
                lectureInfo.classroomName = classroomDownloaded.getName();

                lectureInfo.sectionId = chapterDownloaded.id;
                lectureInfo.sectionName = chapterDownloaded.name;

                lectureInfo.sectionOrder = chapterOrder;
                lectureInfo.lectureOrder = lectureOrder;

                DbHandler.getDbHandler().saveUpdatedLectureDownloadStatusPercent(lectureInfo);
                lectureOrder++;
            }
            chapterOrder++;
        }
        updateClassroom(classroomDownloadedHashSet);

    }

    /**
     * Downloads the image URL in params[1] to the file path in params[0] off the main thread, and
     * reports true when ImageUtil returns a non-empty path.
     */
    class StoreClassroomImage extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String path = params[0];
            String image = params[1];
            String imagePath = ImageUtil.storeImage(image, path);
            return imagePath != null && !imagePath.isEmpty();
        }
    }
}
