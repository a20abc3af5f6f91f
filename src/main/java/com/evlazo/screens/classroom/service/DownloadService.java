/*
 * Runs queued lecture video and attachment downloads in the background as a started Android
 * service, one item at a time on a single worker thread. onStartCommand checks the database for
 * pending items and, on the first start with work, launches DownloaderTask; its loop downloads at
 * most one attachment and one lecture per pass, and stops the service when no lecture work remains
 * or free space drops below 50 MB. Each downloader returns an integer status. The status is stored
 * in the static downloadStatus, passed to a handler that updates the record, posts a
 * LectureDownloadStatsEvent to the lectures screen and rewrites the notification, and is then
 * persisted. Two notifications are kept: a queue summary under id 32124 and per-lecture progress
 * under id 32123; their builders are shared with the downloaders under lectureBuilderLock, and
 * onDestroy turns the last status into a final queue message.
 */
package com.evlazo.screens.classroom.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.AttachementDownloadStatus;
import com.evlazo.database.tables.DownloadState;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.downloader.AttachmentDownloader;
import com.evlazo.downloader.LectureDownloader;
import com.evlazo.events.AttachmentCancelEvent;
import com.evlazo.events.LectureDownloadCancelEvent;
import com.evlazo.events.LectureDownloadStatsEvent;
import com.evlazo.models.classroom.LectureVideoNotesResponse;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.fragment.ClassroomLecturesFragment;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Device;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Started-only service: the worker thread owns the download loop, and the service instance holds
 * the shared notification state that the worker, the downloaders and the handlers all write to.
 */
public class DownloadService extends Service {

  private final static String TAG = DownloadService.class.getSimpleName();
  private final static Marker MARKER = MarkerFactory.getMarker(TAG);
  private final static Logger LOGGER = LoggerFactory.getLogger(TAG);
  /**
   * Static, so it outlives a single service instance within the process. True means no worker has
   * been launched since the last onDestroy; onStartCommand clears it when it starts one, so
   * repeated start commands do not spawn a second worker.
   */
  static boolean firstTime = true;
  /**
   * Last status code returned by a downloader, or 5 set by showNoDiskToUser. onDestroy reads it to
   * choose the final queue message, so it must be written before stopSelf is called.
   */
  static int downloadStatus = 0;
  NotificationManager notificationManager;
  ExecutorService downloadExecutorService;
  ExecutorService lectureDownloadUpdaterExecutorService;
  ExecutorService attachmentDownloadUpdaterExecutorService;
  private static ScheduledExecutorService lectureDownloadNotificationUpdateExecutorService;
  public boolean isRunning = false;
  public boolean isNoDiskSpaceMessageShown = false;
  /**
   * Guards both notification builders; it is also handed to each LectureDownloader and
   * AttachmentDownloader, so their own notification updates are serialized with the ones made
   * here.
   */
  private ReentrantLock lectureBuilderLock = new ReentrantLock();
  private NotificationManager mNotificationManager = null;
  /**
   * Per-lecture progress builder, rebuilt by createNotification for each lecture. It is null until
   * the first lecture starts, and every user checks for that before posting.
   */
  private NotificationCompat.Builder mLectureNotificationBuilder = null;
  /**
   * Queue summary builder, created lazily by createLectureQueueCount; onDestroy posts a final
   * message only when it exists.
   */
  NotificationCompat.Builder lectureDownloadQueueBuilder = null;
  public DownloadService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported, so clients must use startService; a bind attempt reaches this
    // exception.
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public int onStartCommand( Intent intent,  int flags,  int startId) {
    Log.d("Tarun","Onstart for service");
    Toast.makeText(getApplicationContext(), "lecture service", Toast.LENGTH_LONG);
    notificationManager = (NotificationManager)
      getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
    // The database must be running before the pending counts below can be queried.
    if (!DbHandler.isStarted()) {
      DbHandler.start(getApplicationContext());
    }
    int lectureQueueCount = DbHandler.getDbHandler().getPendingLectureQueueCount();
    int attachementQueueCount = DbHandler.getDbHandler().getPendingAttachmentCount();
    if(lectureQueueCount > 0 || attachementQueueCount > 0) {
      // On this path the queue summary is refreshed only when no attachments are pending;
      // otherwise downloadAttachment refreshes it once the worker picks an attachment.
      if(attachementQueueCount <= 0) {
        createLectureQueueCount(lectureQueueCount, attachementQueueCount);
      }
      // A worker is already running, so later start commands only keep the service sticky and do
      // not restart the loop.
      if(!firstTime) {
        return START_STICKY;
      }
      firstTime = false;
      // Interrupts any executor left from an earlier run and waits up to one second for it, so two
      // loops never pull from the same queue.
      if (downloadExecutorService != null) {
        downloadExecutorService.shutdownNow();
        try {
          downloadExecutorService.awaitTermination(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      downloadExecutorService = Executors.newSingleThreadExecutor();
      downloadExecutorService.execute(getDownloadRunnable());
      return START_STICKY;
    }
    // Nothing is pending, so no worker is started and the system is told not to recreate the
    // service after killing it.
    return START_NOT_STICKY;
  }

  /**
   * Builds the "N lecture(s) M attachment(s) " text, skipping zero counts and adding a trailing
   * space after each part. For example, (2, 1) gives "2 lectures 1 attachment ", and (0, 0) gives
   * an empty string.
   */
  private String getQueueString(int lectureQueueCount, int attachementQueueCount) {
    String qStr = "";
    if(lectureQueueCount == 1) {
      qStr += lectureQueueCount + " lecture ";
    } else if(lectureQueueCount > 1) {
      qStr += lectureQueueCount + " lectures ";
    }
    if(attachementQueueCount == 1) {
      qStr += attachementQueueCount + " attachment ";
    } else if(attachementQueueCount > 1) {
      qStr += attachementQueueCount + " attachments ";
    }
    return qStr;
  }

  /**
   * Creates or updates the queue summary notification under the builder lock. Both counts zero
   * gives "Download complete" with a tap target; both non-negative gives "Downloading" with the
   * queue text; any negative count gives "Download Failed".
   */
  private void createLectureQueueCount(int lectureQueueCount, int attachementQueueCount) {
    lectureBuilderLock.lock();
    if(lectureDownloadQueueBuilder == null) {
      lectureDownloadQueueBuilder = new NotificationCompat.Builder(
        getApplicationContext()).setAutoCancel(true)
        .setSmallIcon(R.mipmap.sp_icon)
        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
          R.mipmap.sp_icon))
        .setContentTitle("Downloading");
      lectureDownloadQueueBuilder.setContentText(getQueueString(lectureQueueCount, attachementQueueCount));
    } else {
      lectureDownloadQueueBuilder.setContentText(getQueueString(lectureQueueCount,attachementQueueCount));
    }

    // An empty queue turns the summary into a link that opens GlobalActivity on the downloads menu
    // entry.
    if(lectureQueueCount == 0 && attachementQueueCount == 0) {
      Intent notificationIntent = new Intent(getApplicationContext(),
        GlobalActivity.class);
      notificationIntent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DOWNLOADS));
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // A random request code keeps this PendingIntent distinct from others made for the same
      // activity, so FLAG_UPDATE_CURRENT does not rewrite their extras.
      PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext()
        , new Random().nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      lectureDownloadQueueBuilder.setContentIntent(contentIntent);
      lectureDownloadQueueBuilder.setContentTitle("Download complete");
      lectureDownloadQueueBuilder.setContentText("Click to view the downloads");
    } else if(lectureQueueCount >= 0 && attachementQueueCount >= 0) {
      lectureDownloadQueueBuilder.setContentTitle("Downloading");
      lectureDownloadQueueBuilder.setContentText(getQueueString(lectureQueueCount,attachementQueueCount));
    } else {
      lectureDownloadQueueBuilder.setContentTitle("Download Failed");
      lectureDownloadQueueBuilder.setContentText("Please try after sometime");
    }
    // Fetched lazily because this method can run from onStartCommand before the worker thread has
    // assigned the manager.
    if(mNotificationManager == null) {
      mNotificationManager = (NotificationManager)
        getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
    }
    // Posting under the fixed id 32124 replaces the previous summary instead of stacking new ones.
    mNotificationManager.notify(32124
        , lectureDownloadQueueBuilder.build());
    lectureBuilderLock.unlock();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The summary builder exists only if a queue notification was shown, so nothing is posted for
    // a service that never had work.
    if(lectureDownloadQueueBuilder != null) {
      lectureBuilderLock.lock();
      // Removes the per-lecture progress notification; only the queue summary remains, carrying
      // the outcome.
      mNotificationManager.cancel(32123);
      if(downloadStatus == 1) {
        Intent notificationIntent = new Intent(getApplicationContext(),
          GlobalActivity.class);
        notificationIntent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DOWNLOADS));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext()
          , new Random().nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        lectureDownloadQueueBuilder.setContentIntent(contentIntent);
        lectureDownloadQueueBuilder.setContentTitle("Download complete");
        lectureDownloadQueueBuilder.setContentText("Click to view the downloads");
      }
      // Maps the last downloader status to the final message: 0 or 6 cancelled, 1 complete, 2, 3
      // or 7 stopped, 5 no space. Any other value leaves the text set by the last
      // createLectureQueueCount call.
      switch (downloadStatus) {
        case 0:
        case 6:
          lectureDownloadQueueBuilder.setContentTitle("Download Cancelled");
          lectureDownloadQueueBuilder.setContentText("Please restart download");
          break;
        case 1:
          Intent notificationIntent = new Intent(getApplicationContext(),
            GlobalActivity.class);
          notificationIntent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DOWNLOADS));
          notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext()
            , new Random().nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          lectureDownloadQueueBuilder.setContentIntent(contentIntent);
          lectureDownloadQueueBuilder.setContentTitle("Download complete");
          lectureDownloadQueueBuilder.setContentText("Click to view the downloads");
          break;
        case 7:
        case 2:
        case 3:
          lectureDownloadQueueBuilder.setContentTitle("Download stopped");
          lectureDownloadQueueBuilder.setContentText("Please try after sometime");
          break;
        case 5:
          lectureDownloadQueueBuilder.setContentTitle("Download failed");
          lectureDownloadQueueBuilder.setContentText("No space for download");
          break;
      }
      if (mNotificationManager == null) {
        mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
      }
      mNotificationManager.notify(32124, lectureDownloadQueueBuilder.build());
      lectureBuilderLock.unlock();
    }
    // Resets the static flag so the next start command with pending work launches a fresh worker.
    firstTime = true;
    // shutdownNow interrupts the worker thread; the short 100 ms wait does not block teardown for
    // long.
    if (downloadExecutorService != null) {
      downloadExecutorService.shutdownNow();
      try {
        downloadExecutorService.awaitTermination(100, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    closeAllDownloadUpdaterExecutors();
  }
  /**
   * Returns a new task each time, so each worker has its own downloader references for the cancel
   * subscribers.
   */
  Runnable getDownloadRunnable(){
    return new DownloaderTask();
  }

  /**
   * Looks for this class name among the running services the ActivityManager reports. The worker
   * loop uses this as its condition, so the loop ends once stopSelf has taken effect.
   */
  private boolean isServiceRunning() {
    ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (DownloadService.this.getClass().getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }
  /**
   * Fetches the lecture's notes endpoint and replaces the status's HLS URL with the first stream's
   * URL. The change is made only on the in-memory object; on a failed request, empty JSON or no
   * streams, the old URL is kept.
   */
  private void getNewUrl(LectureDownloadStatus status) {
    String url = UrlConstants.LECTURE_VIDEO_NOTES + status.getLectureId();
    String json;
    try {
      json = getImplementation(url);
      if (json != null) {
        LectureVideoNotesResponse videoNotesResponse = JsonHandler.parseNormal(json, LectureVideoNotesResponse.class);
        // A missing or empty stream list is logged with the lecture id and name, and the existing
        // URL stays in use.
        if (videoNotesResponse == null || videoNotesResponse.getStreams() == null ||
                videoNotesResponse.getStreams().size() <= 0) {
          AppUtils.log(TAG, " empty stream " +
                  "lecture id: "+status.getLectureId()+" name : "+status.getLectureName());
          return;
        }
        status.setHlsUrl(videoNotesResponse.getStreams().get(0).getHlsUrl());
        return;
      }
    } catch (Exception e) {
      AppUtils.log(TAG, e);
    }
  }
  /**
   * Performs an authenticated GET and returns the first line of the body, or null on any protocol,
   * URL or I/O failure.
   */
  private String getImplementation(String weburl) {
    String result = null;
    InputStream is = null;
    try {
      URL url = new URL(weburl);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      // The bearer token comes from the "accessToken" preferences file, and the literal default is
      // sent when no token is stored.
      String authKey = getApplicationContext().getSharedPreferences(("accessToken"), MODE_PRIVATE)
        .getString("accessToken", "00");
      conn.setRequestProperty("Authorization", "bearer " + authKey);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("x-version", getApplicationContext().getResources().getString(R.string.version_code));
      conn.setRequestProperty("x-client-type", "android");
      conn.setRequestProperty("content-type", "application/json");
      conn.setReadTimeout(10000 /* milliseconds */);
      conn.setConnectTimeout(15000 /* milliseconds */);
      conn.setRequestMethod("GET");
      conn.setDoInput(true);
      // Starts the query
      conn.connect();
      // Reading the response code sends the request. For an error status, HttpURLConnection's
      // getInputStream throws IOException, which the catch below turns into a null result.
      conn.getResponseCode();
      //Download the data as InputStream
      is = conn.getInputStream();
      result = readIt(is);
    } catch (ProtocolException e) {
      e.printStackTrace();
      return null;
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } finally {
      // The stream is closed whether reading succeeded or not; a failure while closing is only
      // printed.
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return result;
  }

  /**
   * Decodes the stream as UTF-8 and returns only its first line, or null when the body is empty.
   * The caller therefore parses the JSON correctly only when the whole response fits on one line.
   */
  public static String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
    BufferedReader r = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    StringBuilder total = new StringBuilder();
    String line;
    int len = 50;
    char[] c = new char[len];
    line = r.readLine();
    return line;
  }

  /**
   * The attachment handlers only change the in-memory record; downloadAttachment saves it, or
   * deletes it, after dispatching.
   */
  private void handleAttachmentDownloadComplete(AttachementDownloadStatus attachementDownloadStatus, AttachmentDownloader attachmentDownloader) {
    attachementDownloadStatus.setStatus(DownloadState.STATUS_FINISHED);
    attachementDownloadStatus.setPercentComplete(100);
  }
  /**
   * A killed attachment needs no field changes, because downloadAttachment deletes its record
   * right after this call.
   */
  private void handleAttachmentKilled(AttachementDownloadStatus attachementDownloadStatus, AttachmentDownloader attachmentDownloader) {
  }
  /**
   * Lack of space puts the attachment back to pending with the percent reached so far, instead of
   * marking it failed.
   */
  private void handleAttachmentPausedNoSpace(AttachementDownloadStatus attachementDownloadStatus, AttachmentDownloader attachmentDownloader
  ) {
    attachementDownloadStatus.setStatus(DownloadState.STATUS_PENDING);
    attachementDownloadStatus.setPercentComplete(attachmentDownloader.getDownloadedPercent());
  }
  private void handleAttachmentDownloadPaused(AttachementDownloadStatus attachementDownloadStatus, AttachmentDownloader attachmentDownloader) {
    attachementDownloadStatus.setStatus(DownloadState.STATUS_PAUSED);
    attachementDownloadStatus.setPercentComplete(attachmentDownloader.getDownloadedPercent());
  }

  /**
   * This is the only attachment handler that tolerates a null record or downloader; in that case
   * it changes nothing.
   */
  private void handleAttachmentDownloadInterrupted(AttachementDownloadStatus attachementDownloadStatus, AttachmentDownloader attachmentDownloader) {
    if (attachementDownloadStatus != null && attachmentDownloader != null) {
      attachementDownloadStatus.setStatus(DownloadState.STATUS_PENDING);
      attachementDownloadStatus.setPercentComplete(attachmentDownloader.getDownloadedPercent());
    }
  }


  /**
   * Marks the attachment as errored. The message goes on the per-lecture notification, so it is
   * shown only if a lecture has already built that builder in this process.
   */
  private void handleAttachmentDownloadError(AttachementDownloadStatus attachementDownloadStatus, AttachmentDownloader attachmentDownloader) {
    attachementDownloadStatus.setStatus(DownloadState.STATUS_ERROR);
    try {
      lectureBuilderLock.lock();
      if (mLectureNotificationBuilder != null) {
        mLectureNotificationBuilder.setContentTitle("Video Download - ERRORED");
        mLectureNotificationBuilder.setContentText("some problem while downloading the attachment");
        mNotificationManager.notify(32123, mLectureNotificationBuilder.build());
      }
    } catch (Exception e) {
      LOGGER.error(MARKER, "caught exception in mLectureBuilder", e);
    } finally {
      lectureBuilderLock.unlock();
    }
  }

  /**
   * Handles status 7: the lecture is paused with its percent kept. The event code 7 is forwarded
   * to the lectures screen, and the notification explains that mobile-data downloads are off.
   */
  private void handleLectureDownloadPausedDueToNetworkPrefChange(LectureDownloadStatus lectureDownloadStatus, LectureDownloader lectureDownloader) {
    lectureDownloadStatus.setStatus(DownloadState.STATUS_PAUSED);
    lectureDownloadStatus.setPercentCompleted(lectureDownloader.getDownloadedPercent());

    postStatusUpdateEvent(new LectureDownloadStatsEvent(7,
        lectureDownloader.getDownloadedPercent(),
        lectureDownloader.getLectureId()));

    try {
      lectureBuilderLock.lock();
      if (mLectureNotificationBuilder != null) {
        mLectureNotificationBuilder.setContentTitle("Video Download - Stopped");
        mLectureNotificationBuilder.setContentText("download disabled on mobile data");
        mNotificationManager.notify(32123, mLectureNotificationBuilder.build());
      }
    } catch (Exception e) {
      LOGGER.error(MARKER, "caught exception in mLectureBuilder", e);
    } finally {
      lectureBuilderLock.unlock();
    }
  }

  /**
   * Reports a killed lecture with 0 percent. The record is not updated here because
   * downloadLecture deletes it and its folder right afterwards.
   */
  private void handlelectureDownloadKilled(LectureDownloadStatus lectureDownloadStatus, LectureDownloader lectureDownloader) {
    postStatusUpdateEvent(new LectureDownloadStatsEvent(6, 0, lectureDownloader.getLectureId()));
    try {
      lectureBuilderLock.lock();
      if (mLectureNotificationBuilder != null) {
        mLectureNotificationBuilder.setContentTitle("Video Download - Stopped");
        mLectureNotificationBuilder.setContentText("lecture deleted");
        mNotificationManager.notify(32123, mLectureNotificationBuilder.build());
      }
    } catch (Exception e) {
      LOGGER.error(MARKER, "caught exception in mLectureBuilder", e);
    } finally {
      lectureBuilderLock.unlock();
    }
  }

  /**
   * Lack of space returns the lecture to pending with its progress kept, reports code 5 to the
   * screen and shows the reason in the notification.
   */
  private void handleLectureDownloadNoSpace(LectureDownloadStatus lectureDownloadStatus, LectureDownloader lectureDownloader) {
    lectureDownloadStatus.setStatus(DownloadState.STATUS_PENDING);
    lectureDownloadStatus.setPercentCompleted(lectureDownloader.getDownloadedPercent());
    postStatusUpdateEvent(new LectureDownloadStatsEvent(5, lectureDownloader.getDownloadedPercent(), lectureDownloader.getLectureId()));
    try {
      lectureBuilderLock.lock();
      if(mLectureNotificationBuilder != null) {
        mLectureNotificationBuilder.setContentTitle("Video Download - Stopped");
        mLectureNotificationBuilder.setContentText("no space left on device");
        mNotificationManager.notify(32123, mLectureNotificationBuilder.build());
      }
    } catch (Exception e) {
      LOGGER.error(MARKER, "caught exception in mLectureBuilder", e);
    } finally {
      lectureBuilderLock.unlock();
    }
  }

  /**
   * Marks the record finished at 100 percent and posts code 1. The notification is left to the
   * downloader and the queue summary.
   */
  private void handleLectureDownloadComplete(LectureDownloadStatus lectureDownloadStatus,
                                             LectureDownloader lectureDownloader) {
    lectureDownloadStatus.setStatus(DownloadState.STATUS_FINISHED);
    lectureDownloadStatus.setCompleted(true);
    lectureDownloadStatus.setPercentCompleted(100);
    postStatusUpdateEvent(new LectureDownloadStatsEvent(1, 100, lectureDownloader.getLectureId()));
  }

  /**
   * A paused lecture keeps its percent and is reported with code 3; only the notification title
   * changes, so the last percent text remains.
   */
  private void handleLectureDownloadPaused(LectureDownloadStatus lectureDownloadStatus, LectureDownloader lectureDownloader) {
    lectureDownloadStatus.setStatus(DownloadState.STATUS_PAUSED);
    lectureDownloadStatus.setPercentCompleted(lectureDownloader.getDownloadedPercent());
    postStatusUpdateEvent(new LectureDownloadStatsEvent(3, lectureDownloader.getDownloadedPercent(), lectureDownloader.getLectureId()));
    try {
      lectureBuilderLock.lock();
      if (mLectureNotificationBuilder != null) {
        mLectureNotificationBuilder.setContentTitle("Video Download - Paused");
        mNotificationManager.notify(32123, mLectureNotificationBuilder.build());
      }
    } catch (Exception e) {
      LOGGER.error(MARKER, "caught exception in mLectureBuilder", e);
    } finally {
      lectureBuilderLock.unlock();
    }
  }

  /**
   * An interrupted lecture goes back to pending (code 2) so it can be retried with its progress
   * kept.
   */
  private void handleLectureDownloadInterrupted(LectureDownloadStatus lectureDownloadStatus,
                                                LectureDownloader lectureDownloader) {
    lectureDownloadStatus.setStatus(DownloadState.STATUS_PENDING);
    lectureDownloadStatus.setPercentCompleted(lectureDownloader.getDownloadedPercent());
    postStatusUpdateEvent(new LectureDownloadStatsEvent(2, lectureDownloader.getDownloadedPercent(), lectureDownloader.getLectureId()));
    try {
      lectureBuilderLock.lock();
      if (mLectureNotificationBuilder != null) {
        mLectureNotificationBuilder.setContentTitle("Video Download - Interrupted");
        mNotificationManager.notify(32123, mLectureNotificationBuilder.build());
      }
    } catch (Exception e) {
      LOGGER.error(MARKER, "caught exception in mLectureBuilder", e);
    } finally {
      lectureBuilderLock.unlock();
    }
  }

  /**
   * Bus subscriber that stores the event's percent in the database and mirrors it in the
   * notification. For example, percent 42 produces "42% completed". Database errors are caught by
   * the outer block and only logged, so a failed update does not stop the notification flow.
   */
  @Subscribe
  public void updateLectureDownloadStatsEvent(LectureDownloadStatsEvent lectureDownloadStatsEvent) {
    if (lectureDownloadStatsEvent != null) {
      try {
        DbHandler.getDbHandler().updateLectureDownloadStatusPercent(
                lectureDownloadStatsEvent.getLectureId(), lectureDownloadStatsEvent.getPercent());
        try {
          lectureBuilderLock.lock();
          if (mLectureNotificationBuilder != null) {
            mLectureNotificationBuilder.setContentTitle("Video Download - InProgress");
            mLectureNotificationBuilder.setContentText(lectureDownloadStatsEvent.getPercent() + "% completed");
            mNotificationManager.notify(32123, mLectureNotificationBuilder.build());
          }
        } catch (Exception e) {
          LOGGER.error(MARKER, "caught exception in mLectureBuilder", e);
        } finally {
          lectureBuilderLock.unlock();
        }
      } catch (Exception e) {
        LOGGER.error(MARKER, "caught exception in updating lecture download percent,don't worry", e);
      }
    }
  }

  /**
   * Worker loop run on the single-thread executor. It registers itself on the event bus so that
   * cancel events can kill the downloader it is currently running.
   */
  class DownloaderTask implements Runnable {
    /**
     * Set while a download is in progress so the cancel subscribers, which run on the bus caller's
     * thread, can reach and kill it.
     */
    LectureDownloader lectureDownloader = null;
    AttachmentDownloader attachmentDownloader = null;

    public void run() {
      Log.d("Tarun", "IN run of the thread");
      Log.d("Tarun", "is service running" + isServiceRunning());
      // Background priority keeps the long download loop from competing with the UI thread.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
      // Must register before any download starts, otherwise cancel events for the first item would
      // be missed; run unregisters once the loop exits.
      MainApplication.BUS.register(this);
      int count = 0;

      while (isServiceRunning()) {
        Log.d("Tarun","count while => "+count);
        // Stops any progress updater executors left from the previous pass before starting a new
        // item.
        closeAllDownloadUpdaterExecutors();
        MainApplication evlaZoApp = (MainApplication) getApplicationContext();
        // Below 50 MB free in the download directory, the no-space status is recorded for
        // onDestroy and the service is stopped.
        if (AppUtils.getFreeSpaceInMB(Device.getSpDir(getApplicationContext())) < 50) {
          showNoDiskToUser(evlaZoApp);
          stopSelf();
          // continue re-checks isServiceRunning, so the loop may repeat this check until the
          // system removes the service.
          continue;
        }
        // At most one attachment is downloaded per pass, before the lecture; its result does not
        // affect the loop.
        if (Device.isActiveNetConnectionAvailable(getApplicationContext())) {
          if (!downloadAttachment()) {
          }
        }
        // Checked again after the attachment because the connection can drop during it. Without a
        // network the worker sleeps one minute and retries instead of failing the lecture.
        if (!Device.isActiveNetConnectionAvailable(getApplicationContext())) {
          LOGGER.error(MARKER, "no net connection available for download");
          try {
            Thread.sleep(60 * 1000l);
          } catch (Exception e) {
            LOGGER.error(MARKER, "caught exception in sleeping downloader executor service", e);
          }
          continue;
        }
        // downloadLecture returns false only when the lecture queue is empty, which ends the loop
        // and stops the service.
        if (!downloadLecture()) {
          Log.d("Tarun","going off bye bye");
          stopSelf();
          break;
        }
      }
      MainApplication.BUS.unregister(this);
    }
    /**
     * Downloads one pending attachment. It returns false only when none is pending; if the
     * Wi-Fi-only preference blocks the download, the record stays untouched and true is returned.
     */
    private boolean downloadAttachment() {
      AttachementDownloadStatus attachementDownloadStatus = DbHandler.getDbHandler().getOnePendingAttachmentStatus();
      if (attachementDownloadStatus == null) {
        return false;
      }

      int lectureQueueCount = DbHandler.getDbHandler().getPendingLectureQueueCount();
      int attachementQueueCount = DbHandler.getDbHandler().getPendingAttachmentCount();
      createLectureQueueCount(lectureQueueCount, attachementQueueCount);
      // The preference defaults to false, so downloads are allowed on any network unless the user
      // turns this on.
      Boolean downloadOnWifiOnly = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getBoolean(("download_on_wifi_only"), false);
      if (!downloadOnWifiOnly || Device.getNetworkType() == Device.NetworkTypeEnum.WIFI) {


        // The running state is saved before the blocking download so other readers of the database
        // see it in progress.
        attachementDownloadStatus.setStatus(DownloadState.STATUS_RUNNING);
        if (!DbHandler.getDbHandler().saveAttachmentDownloadStatus(attachementDownloadStatus)) {
          LOGGER.error(MARKER, "unable to save attachment for id" + attachementDownloadStatus.getId());
        }

        // The downloader gets the current per-lecture builder, which is null if no lecture has
        // started in this process.
        attachmentDownloader = new AttachmentDownloader(attachementDownloadStatus.getSize(),
          attachementDownloadStatus.getId(),
          getApplicationContext(),
          attachementDownloadStatus.getUrl(),
          attachementDownloadStatus.getCompletePath(),
          attachementDownloadStatus.getRandomId(),
          attachementDownloadStatus.getName(), lectureBuilderLock, mNotificationManager,
          mLectureNotificationBuilder);
        // Blocks until the attachment finishes or stops. The returned code is copied to
        // downloadStatus for onDestroy.
        int status = attachmentDownloader.downloadAttachment();
        downloadStatus = status;
        long attachmentStatusId = attachementDownloadStatus.getId();
        // Reloaded by id because the downloader may have written to the record during the
        // download.
        attachementDownloadStatus = DbHandler.getDbHandler().getAttachmentbyId(attachmentStatusId);
        switch (status) {
          case 3:
            handleAttachmentDownloadPaused(attachementDownloadStatus,
              attachmentDownloader);
            break;
          case 1:
            handleAttachmentDownloadComplete(attachementDownloadStatus, attachmentDownloader);
            break;
          case 2:
            handleAttachmentDownloadInterrupted(attachementDownloadStatus,
              attachmentDownloader);
            break;
          case 0:
            handleAttachmentDownloadError(attachementDownloadStatus, attachmentDownloader);
            break;

          case 5:
            handleAttachmentPausedNoSpace(attachementDownloadStatus, attachmentDownloader);
            break;
          case 6:
            handleAttachmentKilled(attachementDownloadStatus, attachmentDownloader);
            break;
        }

        // Status 6 deletes the record; every other status keeps it.
        if (status == 6) {
          if(attachementDownloadStatus != null) {
            DbHandler.getDbHandler().deleteAttachmentDownloadStatus(attachementDownloadStatus.getId(), false);
          }
        } else if(status == 1) {
          attachementDownloadStatus.setStatus(DownloadState.STATUS_FINISHED);
          DbHandler.getDbHandler().updateDownloadedCount(
            attachementDownloadStatus.getClassroomId(), 0, 1);
          DbHandler.getDbHandler().saveAttachmentDownloadStatus(attachementDownloadStatus);
          attachementDownloadStatus.classroomDownloaded = DbHandler.getDbHandler().getClassroomDownloadedForId(attachementDownloadStatus.getClassroomId());
          Device.writeAttachmentToBinFile(DownloadService.this.getApplicationContext(), attachementDownloadStatus);

        } else {
          // Every other status saves the state its handler set, such as pending or paused, so a
          // later pass can resume it.
          if (!DbHandler.getDbHandler().saveAttachmentDownloadStatus(attachementDownloadStatus)) {
            LOGGER.error(MARKER, "unable to save lecture download status");
          }
        }
      }
      return true;
    }

    /**
     * Kills the running lecture only when the event's lecture id matches, so cancelling an item
     * still in the queue does not interrupt the current download.
     */
    @Subscribe
    public void handleLectureDownloadCancelEvent(LectureDownloadCancelEvent event) {
      if (lectureDownloader != null && lectureDownloader.getLectureId() == event.getLectureId()) {
        lectureDownloader.kill();
      }
    }

    /**
     * Same id match for attachments, so cancelling a queued attachment does not interrupt the
     * current one.
     */
    @Subscribe
    public void handleAttachmentDownloadCancelEvent(AttachmentCancelEvent event) {
      if (attachmentDownloader != null && attachmentDownloader.getAttachmenId() == event.getAttchmentId()) {
        attachmentDownloader.kill();
      }
    }

    /**
     * Downloads one pending lecture. It returns false only when no record was found and the
     * pending count is at most zero; every other path returns true so the loop continues.
     */
    private boolean downloadLecture() {
      if(!DbHandler.isStarted()){
        DbHandler.start(getApplicationContext());
      }
      LectureDownloadStatus lectureDownloadStatus = DbHandler.getDbHandler().getOnePendingLectureDownloadStatus();
      int lectureQueueCount = DbHandler.getDbHandler().getPendingLectureQueueCount();
      int attachementQueueCount = DbHandler.getDbHandler().getPendingAttachmentCount();
      // Refreshing the summary here also shows "Download complete" once both queues reach zero.
      createLectureQueueCount(lectureQueueCount, attachementQueueCount);
      Log.d("tarun",lectureDownloadStatus+" <+==+> "+lectureQueueCount);
      if (lectureDownloadStatus == null && lectureQueueCount <= 0) {
        return false;
      }
      // The count says work remains but no record was returned, so the loop tries again on its
      // next pass.
      if (lectureDownloadStatus == null) {
        return true;
      }
      Boolean downloadOnWifiOnly = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getBoolean(("download_on_wifi_only"), false);
      // The same network rule as for attachments: allowed when Wi-Fi-only is off or the current
      // network is Wi-Fi.
      if (Boolean.FALSE.equals(downloadOnWifiOnly)
              || Device.getNetworkType() == Device.NetworkTypeEnum.WIFI) {
        lectureDownloadStatus.setStatus(DownloadState.STATUS_RUNNING);
        // Holds the lecture id, which is used to reload the record after the download.
        long lectureStatusId = lectureDownloadStatus.getLectureId();

        if (!DbHandler.getDbHandler().saveLectureDownloadStatus(lectureDownloadStatus)) {
          LOGGER.error(MARKER, "unable to save lecture download status");
        }
        // Must run before the LectureDownloader is created, because the downloader receives the
        // builder reference at construction.
        createNotificationManger(lectureDownloadStatus);
        Uri videoPath = Uri.parse(lectureDownloadStatus.getHlsUrl());
        // The URL carries its token expiry in seconds as a query parameter; multiplying by 1000
        // compares it with the current time in milliseconds.
        String endTime = videoPath.getQueryParameter("sptokenendtime");
        try {
          long endTimeL = Long.parseLong(endTime) * 1000;
          long currentTime = new Date().getTime();
          // If the token expires in 20 minutes, 1,200,000 ms is below the 1,800,000 ms threshold,
          // so a new URL is fetched before starting. A token with 2 hours left is kept.
          if ((endTimeL - currentTime) < 1800000) { // less than 30 minutes left
            getNewUrl(lectureDownloadStatus);
          }
        } catch (NumberFormatException nfe) {
          AppUtils.log(DownloadService.class.getSimpleName(), nfe);
          AppUtils.log(DownloadService.class.getSimpleName(), "Lecture hls url: "+lectureDownloadStatus.getHlsUrl()
                  +" and endTime: "+endTime);
        }

        LectureDownloader lectureDownloader = new LectureDownloader(
          lectureDownloadStatus.getCompletePath(),
          lectureDownloadStatus.getHlsUrl(),
          lectureDownloadStatus.getLectureId(),
          lectureDownloadStatus.getLectureName(),
          lectureDownloadStatus.getPercentCompleted(),
          lectureBuilderLock,
          mNotificationManager,
          mLectureNotificationBuilder,
          getApplicationContext());
        // Publishes the downloader so handleLectureDownloadCancelEvent can kill it while
        // downloadLecture blocks.
        this.lectureDownloader = lectureDownloader;
        // Device-wide byte counters before and after the download give the traffic used, logged
        // only when the platform supports them.
        long startTx = TrafficStats.getTotalTxBytes();
        long startRx = TrafficStats.getTotalRxBytes();
        int status = lectureDownloader.downloadLecture();
        if (startTx != TrafficStats.UNSUPPORTED) {
          long tx = TrafficStats.getTotalTxBytes() - startTx;
          long rx = TrafficStats.getTotalRxBytes() - startRx;

          Log.d("TARUN_DATA", "tx=" + tx + " rx=" + rx);
        } else {
          Log.d("TARUN_DATA", "not supported");
        }
        // Reloads the record by lecture id, replacing the in-memory object along with any URL
        // refreshed above, because the downloader may have updated it.
        lectureDownloadStatus = DbHandler.getDbHandler().getLectureDownloadStatusById(lectureStatusId, false);
        downloadStatus = status;
        Log.d("Tarun","DOWNLOAD => "+status);
        switch (status) {
          case 3:
            handleLectureDownloadPaused(lectureDownloadStatus, lectureDownloader);
            break;
          case 1:
            handleLectureDownloadComplete(lectureDownloadStatus, lectureDownloader);
            break;
          case 2:
            handleLectureDownloadInterrupted(lectureDownloadStatus, lectureDownloader);
            break;
          case 0:
            handleLectueDownloadErrored(lectureDownloadStatus, lectureDownloader);
            break;
          case 7:
            handleLectureDownloadPausedDueToNetworkPrefChange(lectureDownloadStatus, lectureDownloader);
            break;
          case 5:
            handleLectureDownloadNoSpace(lectureDownloadStatus, lectureDownloader);
            break;
          case 6:
            handlelectureDownloadKilled(lectureDownloadStatus, lectureDownloader);
            break;
        }
        Log.d("Tarun","down status=>+"+status);
        // A killed lecture has its record and downloaded folder removed; all other outcomes save
        // the state their handler set.
        if (status == 6) {
          DbHandler.getDbHandler().deleteLectureDownloadStatus(lectureDownloadStatus.getLectureId(), false);
          lectureDownloader.deleteLectureFolder();
        } else {
          if (!DbHandler.getDbHandler().saveLectureDownloadStatus(lectureDownloadStatus)) {
            AppUtils.log(TAG, "unable to save lecture donwload status");
            LOGGER.error(MARKER, "unable to save lecture download status");
          }
        }
        // Completion adds 1 lecture and 0 attachments to the classroom's counts, then writes the
        // lecture, with its classroom data, to the lecture bin file.
        if(status == 1) {
          DbHandler.getDbHandler().updateDownloadedCount(lectureDownloadStatus.getClassroomId(), 1, 0);
          lectureDownloadStatus.downloadedClassroom = DbHandler.getDbHandler().getClassroomDownloadedForId(lectureDownloadStatus.getClassroomId());
          Device.writeLectureToBinFile(DownloadService.this.getApplicationContext(), lectureDownloadStatus);

        }
      } else {
        // No download is attempted; returning true below lets the loop retry on a later pass.
        LOGGER.error(MARKER, "Download on wifi only, but no wifi available");
      }
      return true;
    }
  }

  /**
   * Builds the progress notification whose tap opens the lecture's course screen, under the
   * classroom id key that CourseConsumptionActivity reads.
   */
  private void createNotificationManger(LectureDownloadStatus lectureDownloadStatus) {
    Intent notificationIntent = new Intent(getApplicationContext(), CourseConsumptionActivity.class);
    Bundle bundle = new Bundle();
    // Exam id is stored as a string and classroom id as a long.
    bundle.putString("examId", String.valueOf(lectureDownloadStatus.getExamId()));
    bundle.putLong("clasroomId", lectureDownloadStatus.getClassroomId());
    bundle.putString("imageUrl", lectureDownloadStatus.getImageUrl());
    bundle.putString("courseName", lectureDownloadStatus.getClassroomName());
    notificationIntent.putExtras(bundle);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // A random request code keeps each lecture's PendingIntent separate, so FLAG_UPDATE_CURRENT
    // does not overwrite another lecture's extras.
    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
      new Random().nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    createNotification(contentIntent);
  }

  /**
   * Replaces the per-lecture builder under the lock but does not post it; it first appears when a
   * handler or downloader calls notify with id 32123.
   */
  private void createNotification(PendingIntent contentIntent) {
    lectureBuilderLock.lock();
    mLectureNotificationBuilder = new NotificationCompat.Builder(
      getApplicationContext())
      .setAutoCancel(true)
      .setContentIntent(contentIntent)
      .setSmallIcon(R.mipmap.ic_file_download_black_24dp)
      .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
        R.mipmap.sp_icon))
      .setContentTitle("Video Download - Started")
      .setStyle(new NotificationCompat.BigTextStyle()
          .bigText("Add the queue here"))
      .setContentText("0 % completed");
    lectureBuilderLock.unlock();
  }

  /**
   * Marks the lecture errored and reports code 0 with the percent reached. Saving is left to
   * downloadLecture.
   */
  private void handleLectueDownloadErrored(LectureDownloadStatus lectureDownloadStatus, LectureDownloader lectureDownloader) {
    lectureDownloadStatus.setStatus(DownloadState.STATUS_ERROR);

    postStatusUpdateEvent(new LectureDownloadStatsEvent(0, lectureDownloader.getDownloadedPercent(), lectureDownloader.getLectureId()));
    try {
      lectureBuilderLock.lock();
      if (mLectureNotificationBuilder != null) {
        mLectureNotificationBuilder.setContentTitle("Video Download - Error");
        mNotificationManager.notify(32123, mLectureNotificationBuilder.build());
      }
    } catch (Exception e) {
      LOGGER.error(MARKER, "caught exception in mLectureBuilder", e);
    } finally {
      lectureBuilderLock.unlock();
    }
  }

  /**
   * Delivers a status event to the lectures screen's handler as message 721 with the event as its
   * object. Posting a runnable means the message is obtained and sent on the handler's own thread.
   * When the screen has no handler, the event is dropped and only the database keeps the state.
   */
  private void postStatusUpdateEvent(final Object object){
    try{

      if(ClassroomLecturesFragment.getDownloadEventHandler() != null){
        try{
          ClassroomLecturesFragment.getDownloadEventHandler().post(new Runnable() {
            @Override
            public void run() {
              try{
                Message completeMessage = ClassroomLecturesFragment.getDownloadEventHandler()
                  .obtainMessage(721, object);
                completeMessage.sendToTarget();
              }catch (Exception e){
                LOGGER.error(MARKER, "caught exception in posting event in handler from downloader service", e);
              }
            }
          });
        }catch (Exception e){
          LOGGER.error(MARKER, "caught exception in posting event in handler from downloader service", e);
        }
      }
    } catch (Exception e) {
      LOGGER.error(MARKER, "caught exception in posting event in handler from downloader service", e);
    }
  }

  /**
   * Only records status 5 so that onDestroy shows the no-space message.
   */
  private void showNoDiskToUser(final MainApplication evlaZoApp) {
    downloadStatus = 5;
  }

  /**
   * Stops both updater executors if present, waiting up to 100 ms each, so no stale progress
   * update writes after a new item has started.
   */
  private void closeAllDownloadUpdaterExecutors() {
    if (lectureDownloadUpdaterExecutorService != null) {
      lectureDownloadUpdaterExecutorService.shutdownNow();
      try {
        lectureDownloadUpdaterExecutorService.awaitTermination(100, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    if (attachmentDownloadUpdaterExecutorService != null) {
      attachmentDownloadUpdaterExecutorService.shutdownNow();
      try {
        attachmentDownloadUpdaterExecutorService.awaitTermination(100, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Background runnable that stores an event's percent and updates the progress notification,
   * following the same steps as updateLectureDownloadStatsEvent.
   */
  class LectureDownloadStatusNotificationUpdaterRunnable implements Runnable {

    LectureDownloader lectureDownloader;
    LectureDownloadStatsEvent lectureDownloadStatsEvent;

    public LectureDownloadStatusNotificationUpdaterRunnable(LectureDownloader lectureDownloader, LectureDownloadStatsEvent lectureDownloadStatsEvent) {
      this.lectureDownloader = lectureDownloader;
      this.lectureDownloadStatsEvent = lectureDownloadStatsEvent;
    }

    @Override
    public void run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      try {
        // A null event does nothing; database errors are caught by the outer block so the updater
        // thread ends quietly.
        if (lectureDownloadStatsEvent != null) {
          DbHandler.getDbHandler().updateLectureDownloadStatusPercent(
                  lectureDownloadStatsEvent.getLectureId(), lectureDownloadStatsEvent.getPercent());
          try {
            lectureBuilderLock.lock();
            if (mLectureNotificationBuilder != null) {
              mLectureNotificationBuilder.setContentTitle("Video Download - InProgress");
              mLectureNotificationBuilder.setContentText(lectureDownloadStatsEvent.getPercent() + "% completed");
              mNotificationManager.notify(32123, mLectureNotificationBuilder.build());
            }
          } catch (Exception e) {
            LOGGER.error(MARKER, "caught exception in mLectureBuilder", e);
          } finally {
            lectureBuilderLock.unlock();
          }
        }
      } catch (Exception e) {
        LOGGER.error(MARKER, "caught exception in updating lecture download percent,don't worry", e);
      }
    }
  }
}
