/*
 * Downloads one attachment URL into a local file, blocking the calling thread, and reports the
 * outcome as a DownloaderTaskCodes value. downloadAttachment first recreates the target file and
 * probes the remote length, then streams the body in 2048-byte chunks while it advances
 * downloadedSize. After each chunk, updateViewFor refreshes a progress notification under the
 * given ReentrantLock and posts a status event on the application bus. Other threads steer or
 * watch the loop through volatile flags: cancel and kill are polled between chunks, and
 * getDownloadedPercent reads the counters and terminal flags.
 */
package com.evlazo.downloader;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evlazo.R;
import com.evlazo.events.AttachementDownloadStatusUpdateEvent;
import com.evlazo.utils.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Implementing DownloaderTaskCodes brings ERROR, COMPLETED and the other result codes into scope
 * unqualified.
 */
public class AttachmentDownloader implements DownloaderTaskCodes {

    private static final String TAG = AttachmentDownloader.class.getSimpleName();
    private static final org.slf4j.Marker MARKER = MarkerFactory.getMarker(TAG);
    private static final Logger LOGGER = LoggerFactory.getLogger(TAG);


    // data
    private Context context;
    private String url;
    private String fileName;
    private String uid;
    /**
     * Expected size in bytes, given by the caller; getDownloadedPercent divides by it, and the
     * notification falls back to it when the server reports no length.
     */
    private volatile long totalSize = 0;
    private long attachmenId;
    /**
     * Stop requests written by cancel and kill and polled by the download loop; being volatile, a
     * write made on another thread is seen by the loop.
     */
    volatile private boolean cancelBoolean = false;
    volatile private boolean killBoolean = false;
    /**
     * Bytes on disk so far, counted from the resume offset; volatile because getDownloadedPercent
     * may read it while the loop adds to it.
     */
    volatile private long downloadedSize = 0;
    /**
     * Terminal flags read by getDownloadedPercent: isCompleted is set only on the COMPLETED
     * returns and isError only on the ERROR returns, so interrupted, paused, killed and no-space
     * outcomes leave both false.
     */
    volatile private boolean isCompleted = false;
    volatile private boolean isError = false;


    //notification stuff
    private String attachmentName;
    /**
     * Held while the builder is changed and posted, so downloaders given the same lock and builder
     * do not interleave their notification updates.
     */
    ReentrantLock lectureBuilderLock;
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mLectureNotificationBuilder;


    private static final String PREFIX = "X-Men";


    public AttachmentDownloader(long totalSize, long attachmentId, Context context, String url, String fileName, String uid, String attachmentName, ReentrantLock lectureBuilderLock, NotificationManager mNotificationManager, NotificationCompat.Builder mLectureNotificationBuilder) {

        this.totalSize = totalSize;
        this.attachmenId = attachmentId;
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.uid = uid;
        this.attachmentName = attachmentName;
        this.lectureBuilderLock = lectureBuilderLock;
        this.mNotificationManager = mNotificationManager;
        this.mLectureNotificationBuilder = mLectureNotificationBuilder;

    }


    /**
     * Gets the download percent.
     *
     * @return downloaded percentage
     */
    public int getDownloadedPercent() {
        if (isCompleted) return 100;
        if (isError) return 0;
        try {
            // The integer ratio is capped at 99 so that only a finished download shows 100; for
            // example, 5000 of 5000 bytes gives 99 until isCompleted is set. A totalSize of 0
            // throws ArithmeticException, which is caught here, and the method then returns 0.
            return Math.min((int) (100 * downloadedSize / totalSize), 99);
        } catch (Exception e) {
        }
        return 0;
    }


    public long getAttachmenId() {
        return attachmenId;
    }


    /**
     * Asks the running download to stop; it then reports PAUSED.
     */
    public void cancel() {
        // The loop checks this once per chunk, right after a read returns, so a blocked read
        // delays the stop, and the chunk just read is dropped rather than written.
        this.cancelBoolean = true;
    }


    /**
     * Asks the running download to stop; it then reports KILLED.
     */
    public void kill() {
        // The loop tests the cancel flag first, so if both flags are set the result is PAUSED.
        this.killBoolean = true;
    }


    private void decryptFile(File encryptedFile, File decryptedFile) {
        InputStream is = null;
        FileOutputStream fos;
        try {
            is = new FileInputStream(encryptedFile);
            fos = new FileOutputStream(decryptedFile);
            byte[] buffer = new byte[2048];
            byte[] bufferNew = new byte[2048];
            int len;
            while ((len = is.read(buffer)) != -1) {
                for (int i = 0; i < len; i++) {
                    bufferNew[i] = buffer[len - 1 - i];
                }
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
        } catch (Exception e) {
            LOGGER.error(MARKER, "caught exception in decrypting", e);
        }
    }


    public int downloadAttachment() {


        // Any existing file is deleted and recreated empty; a failure here returns ERROR before
        // any network call.
        File file = new File(this.fileName);
        try {
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            } else {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.error(MARKER, "caught FileNotFoundException", e);
            isError = true;
            return ERROR;
        }
        Log.i(TAG, "downloading file" + file);
        InputStream is = null;
        FileOutputStream fos = null;
        URL attachmentUrl;
        try {
            int len;
            long downloadFileSize = 0;

            attachmentUrl = new URL(this.url);
            // The resume offset is the current file length, which is normally 0 after the recreate
            // above.
            int start = (int) file.length();
            // This first connection only reads the content length to compare with the local file,
            // and it is disconnected before the real request.
            URLConnection uc = attachmentUrl.openConnection();
            uc.setConnectTimeout(30000);
            uc.setReadTimeout(30000);
            int remoteLength = uc.getContentLength();
            if (uc instanceof HttpURLConnection) ((HttpURLConnection) uc).disconnect();
            if (start == remoteLength) {
                Log.i(TAG, "file already downloaded");
                isCompleted = true;
                return COMPLETED;
            }
            // Starting the counter at start keeps downloadedSize equal to the file's size on disk,
            // not just the bytes of this session.
            downloadedSize = start;
            uc = attachmentUrl.openConnection();
            // Reads on this connection may block up to 1420000 ms, about 23.7 minutes, while the
            // probe allowed 30 s.
            uc.setReadTimeout(1420000);
            uc.setConnectTimeout(30000);
            // Asks for bytes from start onward; downloadFileSize then holds the length of this
            // response, or -1 when it is unknown.
            uc.setRequestProperty("Range", "bytes=" + start + "-");

            downloadFileSize = uc.getContentLength();
            is = uc.getInputStream();
            // Append mode places the new bytes after any content already at offset start.
            fos = new FileOutputStream(file, true);
            byte[] buffer = new byte[2048];
            // Here is the actual download loop:
            while ((len = is.read(buffer)) != -1) {

                // Returning here still runs the finally block, which closes both streams; the file
                // and downloadedSize keep what was written so far.
                if (cancelBoolean)
                    return PAUSED;

                if (killBoolean)
                    return KILLED;


                downloadedSize += len;
                fos.write(buffer, 0, len);
                // Each 2048-byte chunk triggers a notification refresh and a bus event.
                updateViewFor(downloadFileSize, downloadedSize);
            }

            // Reached only when read returns -1, the end of the response.
            isCompleted = true;
            return COMPLETED;
        } catch (Exception e) {
            // Only a malformed URL, a missing file or a failed file creation set isError and
            // return ERROR; network failures return INTERRUPTED.
            if (e instanceof MalformedURLException) {
                LOGGER.error(MARKER, "caught MalformedURLException in lecture downloader", e);
                isError = true;
                return ERROR;
            } else if (e instanceof SocketException) {
                LOGGER.error(MARKER, "caught SocketException in lecture downloader", e);

                return INTERRUPTED;
            } else if (e instanceof UnknownHostException) {
                LOGGER.error(MARKER, "caught UnknownHostException in lecture downloader", e);

                return INTERRUPTED;
            } else if (e instanceof SSLException) {
                LOGGER.error(MARKER, "caught SSLException in lecture downloader", e);

                return INTERRUPTED;
            } else if (e instanceof ProtocolException) {
                LOGGER.error(MARKER, "caught ProtocolException in lecture downloader", e);

                return INTERRUPTED;
            } else if ((e instanceof IOException) && (e.getMessage() != null) && StringUtils.isNotBlank(e.getMessage()) && e.getMessage().contains("ENOSPC")) {

                LOGGER.error(MARKER, "caught exception, NO SPACE LEFT ON DEVICE", e);
                return NO_SPACE;
            } else if (e instanceof FileNotFoundException) {
                LOGGER.error(MARKER, "caught FileNotFoundException", e);
                isError = true;
                return ERROR;
            } else if (e instanceof SocketTimeoutException) {
                // Same as SocketException
                LOGGER.error(MARKER, "caught SocketTimeoutException in lecture downloader", e);

                return INTERRUPTED;
            } else {
                // Any unmatched exception is only logged, then falls through to INTERRUPTED with
                // isError left false.
                LOGGER.error(MARKER, "----------------------------------------------------------");
                LOGGER.error(MARKER, "caught OTHER exception", e);
                LOGGER.error(MARKER, "----------------------------------------------------------");
            }

            return INTERRUPTED;
        } finally {
            // Each close is guarded on its own, so a failure closing the input still lets the
            // output close.
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
            }

        }

    }


    private void updateViewFor(long downloadFileSize, long downloadedSize) {

        // Once a stop is requested no update is made, so a paused or killed download does not
        // repost its notification.
        if (killBoolean || cancelBoolean)
            return;

        // For example, 1536 of 2048 bytes gives 75. An unknown length falls back to totalSize.
        if (downloadFileSize <= 0) downloadFileSize = totalSize;
        // With neither length known no percentage can be formed, so nothing is shown or posted.
        if (downloadFileSize <= 0) return;
        long percentage = (downloadedSize * 100) / downloadFileSize;
        try {
            int percent = (int) percentage;
            // The builder is read, replaced and posted only while the lock is held.
            lectureBuilderLock.lock();
            // A null builder is replaced by a new one stored only in this instance's field; the
            // caller's reference is unchanged.
            mLectureNotificationBuilder = (mLectureNotificationBuilder != null) ? mLectureNotificationBuilder : new NotificationCompat.Builder(context).setAutoCancel(true).setSmallIcon(R.mipmap.ic_file_download_black_24dp).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.sp_icon)).setContentTitle("Video Download - Started").setStyle(new NotificationCompat.BigTextStyle().bigText("Add the queue here")).setContentText("0 % completed");
            if (mLectureNotificationBuilder != null) {
                mLectureNotificationBuilder.setContentTitle(attachmentName + " Downloading");
                // At 100 or more the bar is cleared and notification 32123 is removed; below that
                // the same ID is reposted, so each update replaces one notification. For example,
                // 1024 of 2048 bytes posts 50% completed, and the bus event follows in both cases.
                if (percent >= 100) {
                    mLectureNotificationBuilder.setProgress(0, 0, false);
                    mNotificationManager.cancel(32123);
                } else {
                    mLectureNotificationBuilder.setContentIntent(null);
                    mLectureNotificationBuilder.setProgress(100, percent, false);
                    mLectureNotificationBuilder.setContentText("" + percent + "% completed");
                    mLectureNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("" + percent + "% completed"));
                    mNotificationManager.notify(32123, mLectureNotificationBuilder.build());
                }

                // Fire event for the current attachment download
                MainApplication.BUS.post(new AttachementDownloadStatusUpdateEvent(attachmenId, percent));

            }


        } catch (Exception e) {
            // Failures while building or posting the notification are only logged, so the download
            // carries on.
            e.printStackTrace();
            LOGGER.error(MARKER, "caught exception in mLectureBuilder", e);
        } finally {
            lectureBuilderLock.unlock();
        }

    }

}
