/*
 * Downloads quick-bit articles from the backend into the local database and reports the outcome. A
 * start intent carrying an article_id takes the single-article path: the article's exam is checked
 * against the selected exam, the article is fetched and saved, and a notification is posted.
 * Without one, DateCalculator reads stored dates on a background thread to pick a window around
 * art_date. That window is then fetched for the selected exam, every article is saved, and a bus
 * event says whether one for the requested date arrived. IS_RUNNING makes later starts no-ops
 * until onDestroy clears it, and each download path ends with stopSelf.
 */
package com.evlazo.screens.quickbits.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.QuickbitsArticleTable;
import com.evlazo.events.QuickBitsAddedEvent;
import com.evlazo.events.QuickBitsNotFound;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.network.VolleySingleton;
import com.evlazo.screens.quickbits.activity.PublicQuickbitActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.DateTimeUtil;
import com.evlazo.utils.ImageUtils;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TreeSet;

public class QuickBitUpdateService extends Service
{
    /**
     * Ten days in milliseconds (864,000,000); used to bound the date window chosen by
     * DateCalculator.
     */
    public static final long DAY_10_CONSTANTS = 10L * 24 * 60 * 60 * 1000;//10 days increment
    public static final long DAY_5_CONSTANTS = 5L* 24 * 60 * 60 * 1000;//5 days increment
    /**
     * Static, so it is shared by every start of this service in the process; set on the first
     * start and cleared only in onDestroy.
     */
    public static boolean IS_RUNNING = false;


    /**
     * These three values are copied from the start intent and read later by the network callbacks
     * and both AsyncTasks, so they must stay unchanged while a download is in flight.
     */
    long downloadArticleDate;
    long downloadArticleId;
    long downloadArticleExamId;

    public QuickBitUpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives while a download is running changes nothing and only returns the
        // redelivery flag.
        if(!IS_RUNNING) {
            IS_RUNNING = true;
            Log.d("tester_QB", "flags: "+flags + " startId: "+startId);
            // With a null intent these fields keep whatever values they already held.
            if(intent != null) {
                downloadArticleDate = intent.getLongExtra("art_date",new Date().getTime());
                downloadArticleId = intent.getLongExtra("article_id",-1l);
                downloadArticleExamId = intent.getLongExtra("examId",-1);
                Log.d("tester_qb", "articleId: " + downloadArticleId + " for exam Id: "+ downloadArticleExamId);
            }
            // An article_id of -1, the default when the extra is absent, selects the date-window
            // path; any other id fetches that one article.
            if(downloadArticleId == -1l) {
                updateQuickBits();
            }
            else {
                updateQuickBitsFor(downloadArticleId, downloadArticleExamId);
            }
        }

        // If the process is killed, Android restarts the service and hands it the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    private void updateQuickBitsFor(long downloadArticleId, long downloadArticleExamId) {
        long selectedExamId = -1;
        SharedPreferences sp = getSharedPreferences("selectedExamData", Context.MODE_PRIVATE);
        String s = sp.getString("selectedExamId","");
        // A missing or non-numeric preference leaves selectedExamId at -1. Example: stored "12"
        // with exam 12 proceeds, while exam 7 stops the service.
        try {
            selectedExamId = Long.parseLong(s);
        }
        catch (Exception ex){

        }
        // exam 33 is accepted regardless of the selected exam
        if(downloadArticleExamId != selectedExamId && downloadArticleExamId != 33L) {
            stopSelf();
            return;
        }
        getQuickBitsFor(downloadArticleExamId,downloadArticleId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag here lets the next start begin a new download.
        IS_RUNNING = false;
    }

    // ==================================================================================================================
    //                              Common Service Utility Methods
    // ==================================================================================================================
    private void updateQuickBits() {
        new DateCalculator().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ==================================================================================================================
    //                          Service-Backend Comm Methods for Download QuickBits for ID
    // ==================================================================================================================
    private void getQuickBitsFor(long examId, long articleId) {
        // Fills the first '#' placeholder of the URL with the article id.
        String url = UrlConstants.GET_DOWNLOAD_Q_BITS_FOR_ID.replaceFirst("#", String.valueOf(articleId));
        SimpleHttpAgent<QuickbitsArticleTable> quickBitsAgent =new SimpleHttpAgent<QuickbitsArticleTable>(this,url, new ResponseListener<QuickbitsArticleTable>() {
            @Override
            public void response(QuickbitsArticleTable responseObject) {
                if(responseObject != null) {
                    storeQuickBit(responseObject);
                }
                else {
                    stopSelf();
                }
            }

        }, new ContextErrorListener() {
            @Override
            public void handleError(int code, String errorMessage) {
                handleQuickbitsDownloadError(code,errorMessage);
            }

        }, QuickbitsArticleTable.class);

        // Requests tagged "get", "image_get" and "post" are removed from the shared queue before
        // this one is issued.
        VolleySingleton.getRequestQueue(getApplicationContext()).cancelAll("get");
        VolleySingleton.getRequestQueue(getApplicationContext()).cancelAll("image_get");
        VolleySingleton.getRequestQueue(getApplicationContext()).cancelAll("post");

        quickBitsAgent.get();
    }

    private void storeQuickBit(QuickbitsArticleTable responseObject) {
        if(!DbHandler.isStarted()) {
            DbHandler.start(getApplicationContext());
        }
        DbHandler dbHandler = DbHandler.getDbHandler();
        responseObject.pubDate =DateTimeUtil.getDateFrom(responseObject.pub_date);
        dbHandler.saveQuickBitArticle(responseObject);
        // The bits are sorted in their natural order so that the image of the first one becomes
        // the notification picture.
        Collections.sort(responseObject.bits);
        sendNotification(responseObject.title, responseObject.bits.get(0).image,responseObject.id);
    }

    private void sendNotification(String message, String imageurl, long articleId) {
        NotificationSenderTask notificationSenderTask = new NotificationSenderTask();
        notificationSenderTask.articleId = articleId;
        notificationSenderTask.message = message;
        // Collapses a doubled media segment, e.g. "/media/media/a.jpg" becomes "/media/a.jpg"; a
        // null URL stays null.
        notificationSenderTask.imageurl = imageurl != null ? imageurl.replace("/media/media/","/media/") : null;
        notificationSenderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }




    //==================================================================================================================
    //                          Service-Backend Communication Methods
    // ==================================================================================================================
    private void getQuickBitsFor(String examId, long dateHigherValue, long downloadArticleDate) {
        // The URL has three '#' placeholders, filled in order with exam id, window start and
        // window end, both in seconds (milliseconds divided by 1000).
        String url = UrlConstants.GET_DOWNLOAD_Q_BITS_FOR_DATE.replaceFirst("#", examId);

        // A lower value means DateCalculator found no stored date at or after the target date.
        // Then the window runs from target minus ten days to target plus five; otherwise it runs
        // from target minus five days to the found date. Example: target D with a stored date D+3d
        // gives D-5d to D+3d.
        if(dateHigherValue < downloadArticleDate) {
            url = url.replaceFirst("#", ""+(dateHigherValue/1000));
            url = url.replaceFirst("#", ""+((downloadArticleDate + DAY_5_CONSTANTS)/1000));
        }
        else {
            url = url.replaceFirst("#", ""+((downloadArticleDate - DAY_5_CONSTANTS)/1000));
            url = url.replaceFirst("#", ""+(dateHigherValue/1000));
        }
        SimpleHttpAgent<QuickbitsArticleTable[]> quickBitsAgent =new SimpleHttpAgent<QuickbitsArticleTable[]>(this,url, new ResponseListener<QuickbitsArticleTable[]>() {
            @Override
            public void response(QuickbitsArticleTable[] responseObject) {
                if(responseObject != null) {
                    storeQuickBits(responseObject);
                }
                else {
                    stopSelf();
                }
            }

        }, new ContextErrorListener() {
            @Override
            public void handleError(int code, String errorMessage) {
                handleQuickbitsDownloadError(code,errorMessage);
            }

        }, QuickbitsArticleTable[].class);

        VolleySingleton.getRequestQueue(getApplicationContext()).cancelAll("get");
        VolleySingleton.getRequestQueue(getApplicationContext()).cancelAll("image_get");
        VolleySingleton.getRequestQueue(getApplicationContext()).cancelAll("post");

        quickBitsAgent.get();
    }

    //==================================================================================================================
    //                          Service-Backend Communication Handlers
    // ==================================================================================================================

    private void handleQuickbitsDownloadError(int code, String errorMessage) {
        // The error code and message are not used; any failure is reported as "not found" for the
        // requested date.
        MainApplication.BUS.post(new QuickBitsNotFound(downloadArticleDate));
        stopSelf();
    }

    private void storeQuickBits(QuickbitsArticleTable[] quickbitsArticleTables) {
        if(!DbHandler.isStarted()) {
            DbHandler.start(getApplicationContext());
        }
        DbHandler dbHandler = DbHandler.getDbHandler();
        boolean articleFound = false;
        long articleId = 0L;
        // Every returned article is saved. If several fall on the requested date, the id of the
        // last one is reported. An empty array ends in QuickBitsNotFound.
        for(QuickbitsArticleTable temp : quickbitsArticleTables) {
            temp.pubDate =DateTimeUtil.getDateFrom(temp.pub_date);
            // The match is by calendar date, not exact timestamp, comparing the requested millis
            // with the parsed pubDate.
            if(DateTimeUtil.isSameDate(downloadArticleDate,temp.pubDate)) {
                articleFound = true;
                articleId = temp.id;
            }
            dbHandler.saveQuickBitArticle(temp);
        }
        if(articleFound) {
            MainApplication.BUS.post(new QuickBitsAddedEvent(downloadArticleDate, articleId));
        }
        else {
            MainApplication.BUS.post(new QuickBitsNotFound(downloadArticleDate));
        }
        stopSelf();
    }

    //==================================================================================================================
    //                          inner class for Calculation of which date to start download from
    // ==================================================================================================================

    /**
     * Inner class for calculation of which date to start download from
     * This calculates the date in async way and updates the date which is to be downloaded
     */
    class DateCalculator extends AsyncTask<Integer,Integer,ArrayList> {

        Long dateHigherThanDownloadDate;
        String examId ;

        /**
         * Runs off the main thread because it reads the database; the two fields below carry its
         * results to onPostExecute.
         */
        @Override
        protected ArrayList doInBackground(Integer... params) {
            if(!DbHandler.isStarted()) {
                DbHandler.start(getApplicationContext());
            }
            DbHandler dbHandler = DbHandler.getDbHandler();
            TreeSet<Long> datesOnDevice = dbHandler.getAllDatesOfQuickBits();

            // ceiling gives the smallest stored date that is at or after the target date, or null
            // when none is.
            dateHigherThanDownloadDate = datesOnDevice.ceiling(downloadArticleDate);
            // A missing date, or a stored 0, is replaced by target minus ten days. Being below the
            // target, this makes getQuickBitsFor use the target -10d to +5d window.
            if(dateHigherThanDownloadDate == null || dateHigherThanDownloadDate == 0) {
                dateHigherThanDownloadDate = downloadArticleDate - DAY_10_CONSTANTS;//10 days less
            }
            else {
                // A later date more than ten days ahead is capped. Example: a stored date of D+20d
                // becomes D+10d.
                if((dateHigherThanDownloadDate - downloadArticleDate) > DAY_10_CONSTANTS) {
                    dateHigherThanDownloadDate = downloadArticleDate + DAY_10_CONSTANTS;//10 days more
                }
            }

            SharedPreferences sp = getSharedPreferences("selectedExamData", Context.MODE_PRIVATE);
            examId = sp.getString("selectedExamId","");

            return null;
        }

        /**
         * onPostExecute runs on the main thread, so the request is issued only after both fields
         * are filled.
         */
        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            getQuickBitsFor(examId, dateHigherThanDownloadDate, downloadArticleDate);
        }
    }

    // ==================================================================================================================
    //                              Notification Sender
    // ==================================================================================================================
    class NotificationSenderTask extends AsyncTask<Void, Integer, Bitmap> {

        String message;
        String imageurl;
        long articleId;
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap b = null;
            // An image URL ending in "no_img" is skipped, and the notification then has no big
            // picture.
            if(imageurl != null && !imageurl.endsWith("no_img")) {
                b = ImageUtils.getBitmapFromUrl(getApplicationContext(), UrlConstants.QUICK_BITS_MEDIA_BASE + imageurl);
            }
            return b;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if(!DbHandler.isStarted()) {
                DbHandler.start(getApplicationContext());
            }
            DbHandler dbHandler = DbHandler.getDbHandler();
            Intent notificationIntent;
            // Stored user data sends the tap to GlobalActivity; without it the tap opens
            // PublicQuickbitActivity. Both receive the article id.
            if(dbHandler.getUserData() != null) {
                notificationIntent = new Intent(QuickBitUpdateService.this, GlobalActivity.class);
            }
            else {
                notificationIntent = new Intent(QuickBitUpdateService.this, PublicQuickbitActivity.class);
            }

            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("article_id", articleId);
            // With request code 0 and FLAG_UPDATE_CURRENT, the extras of an earlier pending intent
            // are replaced by this article's id; FLAG_ONE_SHOT makes it usable once.
            PendingIntent intent = PendingIntent.getActivity(QuickBitUpdateService.this, 0,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Notification.Builder b = new Notification.Builder(QuickBitUpdateService.this)
                    .setSmallIcon(R.mipmap.sp_icon)
                    .setContentTitle("Quick Bits")
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(intent);
            if(bitmap != null) {
                b.setStyle(new Notification.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setBigContentTitle(message));
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 0 means each new quick-bit notification replaces the previous one.
            // Stopping here ends the single-article path only after the notification is shown.
            notificationManager.notify(0, b.build());
            stopSelf();

        }
    }
}
