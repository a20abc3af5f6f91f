/*
 * Downloads one HLS lecture into a local folder for offline playback. downloadLecture fetches the
 * playlist to chunklist.m3u8, or reuses it if it already holds an end marker. It reads the key
 * URI, chunk names and durations from it, fetches the key, then saves each chunk as super<n>.ts
 * with its bytes inverted, and finally rewrites the playlist to point at those local files. Other
 * threads stop a run through three volatile flags that are polled between steps and on every
 * buffer read. Progress is read from fields that the download loop updates.
 */
package com.evlazo.downloader;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evlazo.database.DbHandler;
import com.evlazo.events.LectureDownloadCancelEvent;
import com.evlazo.events.LectureDownloadStatusUpdateEvent;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.MainApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class LectureDownloader implements DownloaderTaskCodes {
    private static final String TAG = LectureDownloader.class.getSimpleName();
    private static final Marker MARKER = MarkerFactory.getMarker(TAG);
    private static final Logger LOGGER = LoggerFactory.getLogger(TAG);

    /**
     * Set from other threads through cancel(), kill(), setPausedDueToNetworkChange() and the bus
     * handler, and polled by downloadLecture and downloadFile. Nothing ever clears them, so once
     * one is set, every later check on this instance exits.
     */
    private volatile boolean cancelBoolean = false;
    private volatile boolean killBoolean = false;
    private volatile boolean pausedDueToNetworkChangeBoolean = false;
    /**
     * Chunk names carrying this suffix have it replaced by ".ts" when the request URL is built,
     * and renameChunkNameInFile rewrites lines containing it.
     */
    private static final String EXTENSION = ".beta.com.evlazo";
    /**
     * Marks a key line. The key URI is taken from the text after AES_URL_SEPERATOR.
     */
    private static final String METHOD_AES = "METHOD=AES-128";
    private static final String AES_URL_SEPERATOR = "URI=";
    private static final String AES_KEY_FILE_NAME = "key.m3u8key";
    /**
     * validateChunkListFile treats a saved playlist as complete only if some line contains this
     * text.
     */
    private static final String HLS_END_LIST = "ENDLIST";

    private String lectureFolder;
    private String hlsUrl;
    private long lectureId;
    private String lectureName;
    /**
     * Caches the content length per chunk URL, so getFileLength reports the length from the first
     * request for that URL.
     */
    private HashMap<String, Integer> urlSizeHashMap = new HashMap<>();
    /**
     * Chunk names in playlist order. A name at position n (counting from 1) is stored as
     * super<n>.ts.
     */
    private ArrayList<String> chunkNameArrayList = new ArrayList<>();
    /**
     * Maps each chunk name to its duration. A repeated name keeps only the last duration.
     */
    private HashMap<String, Float> chunkNameTimeHashMap = new HashMap<>();
    /**
     * Lower bound for the reported percent, passed in from the stored status.
     */
    private int downloadPercentageFromDb = 0;
    /**
     * Sum of the durations of chunks fetched or confirmed in this run.
     */
    private double alreadyDownloadedTotalChunkTime = 0;
    private double currentDownloadingChunkAlreadyDownloadedSize = 0;
    private double currentDownloadingChunkTime = 0;
    /**
     * Both denominators start at 1, so a division before any parsing cannot divide by zero.
     * Durations are added to the 1, so chunks of 10 s and 10 s give 21.
     */
    private double totalAllChunksTimeDenominator = 1;
    private double currentDownloadingChunkTotalSizeDenominator = 1;
    /**
     * Guards the notification builder in updateStatusThoughEvent.
     */
    private ReentrantLock lectureBuilderLock = null;
    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder mLectureNotificationBuilder = null;
    /**
     * Set only after every chunk is handled. While it is false, getDownloadedPercent never reports
     * more than 99.
     */
    private boolean isCompleted = false;
    private Context context;

    public LectureDownloader(String lectureFolder, String hlsUrl, long lectureId, String
            lectureName, int downloadPercentageFromDb, ReentrantLock lectureBuilderLock,
                             NotificationManager mNotificationManager, NotificationCompat
                                     .Builder mLectureNotificationBuilder, Context context) {
        this.lectureFolder = lectureFolder;
        this.hlsUrl = hlsUrl;
        this.lectureId = lectureId;
        this.lectureName = lectureName;
        this.downloadPercentageFromDb = downloadPercentageFromDb;
        this.lectureBuilderLock = lectureBuilderLock;
        this.mNotificationManager = mNotificationManager;
        this.mLectureNotificationBuilder = mLectureNotificationBuilder;
        this.context = context;
    }

    public void cancel() {
        cancelBoolean = true;
    }

    public void kill() {
        killBoolean = true;
    }

    public void setPausedDueToNetworkChange() {
        pausedDueToNetworkChangeBoolean = true;
    }

    /**
     * major is the share of total duration already fetched. minor is the byte share of the current
     * chunk, weighted by that chunk's duration. Example: denominator 101, 50 s done, current chunk
     * 10 s with 500 of 1000 bytes gives 49.5 + 4.95, so 54.
     */
    public int getDownloadedPercent() {
        if (isCompleted) {
            return 100;
        }
        int percent = 0;
        double major = 0;
        double minor = 0;
        try {
            try {
                if (totalAllChunksTimeDenominator > 0)
                    major = ((alreadyDownloadedTotalChunkTime * 100.0) / totalAllChunksTimeDenominator);
            } catch (Exception e) {
                Log.i(TAG, "caught exception in calculating major", e);
                major = 0;
            }
            try {
                if (totalAllChunksTimeDenominator > 0 && currentDownloadingChunkTotalSizeDenominator > 0)
                    minor = (currentDownloadingChunkAlreadyDownloadedSize * 100D * currentDownloadingChunkTime) / (currentDownloadingChunkTotalSizeDenominator * totalAllChunksTimeDenominator);
            } catch (Exception e) {
                Log.i(TAG, "caught exception in calculating minor", e);
                minor = 0;
            }
            // If minor is NaN only major counts. If major is NaN, percent stays 0.
            if (!Double.isNaN(major) && !Double.isNaN(minor)) {
                percent = (int) (major + minor);
            } else if (!Double.isNaN(major)) {
                percent = (int) (major);
            }
            percent = Math.min(percent, 99);
        } catch (Exception e) {
            Log.e(TAG, "caught exception in %age calculation", e);
            return 0;
        }
        // On resume, chunks skipped as already present add no duration, so the computed value
        // starts low. The stored percent keeps the result from going backward.
        percent = Math.max(percent, this.downloadPercentageFromDb);
        return percent;
    }

    public long getLectureId() {
        return lectureId;
    }

    /**
     * @return -- 1 : completed
     * -- 3 : paused by the user
     * -- 6 : stopped as all lectures were deleted
     * -- 7 : paused due to a network preference change
     * -- 5 : no space left on the device
     * -- 2 : failed
     * -- 0 : malformed url or missing file
     */
    public int downloadLecture() {
        // Registered for the whole run so onLectureDownloadCancelEvent can set the cancel flag.
        // The finally block unregisters it.
        MainApplication.BUS.register(this);
        BufferedReader reader = null;
        AppUtils.log(TAG, "download started for: " + this.hlsUrl);
        isCompleted = false;
        URL chunksUrl;
        try {
            chunksUrl = new URL(hlsUrl);
        } catch (MalformedURLException e) {
            AppUtils.log(TAG, this.hlsUrl);
            AppUtils.log(TAG, e);
            LOGGER.error(MARKER, "caught malformed url exception for : " + this.hlsUrl, e);
            // Needed here because this return happens before the try whose finally unregisters.
            MainApplication.BUS.unregister(this);
            return 0;
        }
        File f = null;
        HttpURLConnection chunkHttpURLConnection = null;
        try {
            // If the playlist exists but has no end marker, or does not exist, every file in the
            // lecture folder is deleted before it is fetched again. Chunk files left from an
            // earlier playlist are then never reused.
            f = new File(lectureFolder + File.separator + "chunklist.m3u8");
            if (!f.exists()) {
                deleteFiles(f, lectureFolder);
                if (cancelBoolean) {
                    return 3;
                }
                if (killBoolean) {
                    return 6;
                }
                if (pausedDueToNetworkChangeBoolean) {
                    return 7;
                }
                // Both the connect timeout and the read timeout are 30 seconds.
                FileUtils.copyURLToFile(chunksUrl, f, 1000 * 30, 1000 * 30);
            } else {
                if (cancelBoolean) {
                    return 3;
                }
                if (killBoolean) {
                    return 6;
                }
                if (pausedDueToNetworkChangeBoolean) {
                    return 7;
                }
                if (!validateChunkListFile(f)) {
                    f.delete();
                    deleteFiles(f, lectureFolder);
                    if (cancelBoolean) {
                        return 3;
                    }
                    if (killBoolean) {
                        return 6;
                    }
                    if (pausedDueToNetworkChangeBoolean) {
                        return 7;
                    }
                    FileUtils.copyURLToFile(chunksUrl, f, 1000 * 30, 1000 * 30);
                }
            }
            // Between steps the checks run in the order cancel, kill, network, and return 3, 6 or
            // 7.
            if (cancelBoolean) {
                return 3;
            }
            if (killBoolean) {
                return 6;
            }
            if (pausedDueToNetworkChangeBoolean) {
                return 7;
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            // Chunk URLs are relative to the playlist. A URL ending in /a/list.m3u8 gives a prefix
            // ending in /a/.
            String chunkUrlWithoutConditions = hlsUrl.substring(0, hlsUrl.lastIndexOf("/")) + "/";
            String line = "";
            float time = 0;
            URL currentAESKeyUrl = null;
            String[] chunkLineParts;
            String[] chunkTimeParts;
            while ((line = reader.readLine()) != null) {
                if (cancelBoolean) {
                    return 3;
                }
                if (killBoolean) {
                    return 6;
                }
                if (pausedDueToNetworkChangeBoolean) {
                    return 7;
                }
                // Takes the text after the last "URI=". If quoted, it runs to the closing quote,
                // otherwise to the first comma, so URI="k.key",IV=0x1 yields k.key. The value must
                // be an absolute URL; otherwise the MalformedURLException leads to code 0. Only
                // the last key line in the playlist is kept.
                if (line.contains(METHOD_AES)) {
                    chunkLineParts = line.split(AES_URL_SEPERATOR);
                    String uriPart = chunkLineParts[chunkLineParts.length - 1];
                    String uriLine = uriPart.startsWith("\"") ? StringUtils.substringBefore(
                            uriPart.substring(1), "\"") : StringUtils.substringBefore(uriPart, ",");
                    currentAESKeyUrl = new URL(uriLine);
                    continue;
                } else if (line.contains("#EXTINF")) {
                    // The duration sits between the first colon and the first comma, so
                    // "#EXTINF:9.97," gives 9.97. If parsing fails, the previous value of time
                    // carries over to the next chunk.
                    try {
                        String chunkTimeString = line.substring(line.indexOf(":") + 1, line.indexOf
                                (","));
                        time = Float.parseFloat(chunkTimeString);
                        totalAllChunksTimeDenominator += time;
                    } catch (Exception e) {
                        LOGGER.error(MARKER, "caught exception while calculating chunk time from "
                                + line, e);
                    }
                } else if (line.trim().contains("#") && (!line.contains("media") || !line
                        .endsWith(".ts")) || line.isEmpty()) {
                    continue;
                } else {
                    // The chunk takes the duration of the EXTINF line before it. The reset to 0
                    // gives a chunk with no EXTINF line a duration of 0.
                    chunkNameArrayList.add(line);
                    chunkNameTimeHashMap.put(line, time);
                    time = 0;
                }
            }
            try {
                reader.close();
            } catch (Exception e) {

            }
            HashSet<String> existingFilesList = new HashSet<String>();
            // The key is fetched on every run and overwrites any earlier key file.
            if (currentAESKeyUrl != null) {
                FileUtils.copyURLToFile(currentAESKeyUrl, new File(lectureFolder + File.separator +
                        AES_KEY_FILE_NAME), 1000 * 30, 1000 * 30);
            }
            int countOfDownloadedChunks = 0;
            int existingFilesIndex = -1;
            String lastExistingFileChunkName = null;
            // Finds which super<n>.ts files already exist and remembers the chunk name of the last
            // one found.
            for (String chunkName : chunkNameArrayList) {
                ++countOfDownloadedChunks;
                File extractedTsFile = new File(lectureFolder + File.separator + "super" +
                        countOfDownloadedChunks + ".ts");
                if (extractedTsFile.exists()) {
                    existingFilesList.add(chunkName);
                    existingFilesIndex = countOfDownloadedChunks;
                    lastExistingFileChunkName = chunkName;
                }
            }
            // the last chunk found on disk may be incomplete, so it is fetched again
            if (existingFilesIndex > -1) {
                existingFilesList.remove(lastExistingFileChunkName);
            }
            // The count starts at the number of chunks to be skipped, so numbering carries on
            // after them.
            countOfDownloadedChunks = existingFilesList.size();
            URL currentChunkUrl = null;
            String currentChunkName = null;
            for (Iterator<String> chunkLineIterator = chunkNameArrayList.iterator();
                 chunkLineIterator.hasNext(); ) {
                currentChunkName = chunkLineIterator.next();
                if (cancelBoolean) {
                    return 3;
                }
                if (killBoolean) {
                    return 6;
                }
                if (pausedDueToNetworkChangeBoolean) {
                    return 7;
                }
                // skip chunks that are already on disk
                if (existingFilesList.size() > 0) {
                    if (existingFilesList.contains(currentChunkName)) {
                        existingFilesList.remove(currentChunkName);
                    }
                    continue;
                }
                // The count is incremented before use, so the file name matches the chunk's
                // position. The status update then reports that count, for example 3 of 10 gives
                // 30%, while chunk 3 is still loading.
                ++countOfDownloadedChunks;
                updateStatusThoughEvent(countOfDownloadedChunks, chunkNameArrayList.size(),
                        lectureId, lectureName);
                // The request URL swaps EXTENSION for ".ts". The name kept in the playlist is
                // unchanged.
                currentChunkUrl = new URL(chunkUrlWithoutConditions + currentChunkName.replace
                        (EXTENSION, ".ts"));
                chunkHttpURLConnection = (HttpURLConnection) currentChunkUrl.openConnection();
                chunkHttpURLConnection.setConnectTimeout(1000 * 30);
                chunkHttpURLConnection.setReadTimeout(1000 * 30);
                chunkHttpURLConnection.setDoOutput(false);
                chunkHttpURLConnection.connect();
                chunkTimeParts = currentChunkName.split(".ts");
                String chunkBaseName = chunkTimeParts[0];
                String tsFileName = "super" + countOfDownloadedChunks + ".ts";
                File extractedTsFile = new File(lectureFolder + File.separator + tsFileName);
                // The reported length is -1 when the server sends none. An existing file never has
                // that length, so such chunks are always fetched again.
                long existingFileLength = getFileLength(chunkHttpURLConnection);
                if (!extractedTsFile.exists() || extractedTsFile.length() != existingFileLength) {
                    if (cancelBoolean) {
                        return 3;
                    }
                    if (killBoolean) {
                        return 6;
                    }
                    if (pausedDueToNetworkChangeBoolean) {
                        return 7;
                    }
                    if (extractedTsFile.exists()) {
                        extractedTsFile.delete();
                    }
                    // These let getDownloadedPercent compute minor while downloadFile runs. With a
                    // length of -1, the denominator check there leaves minor at 0.
                    currentDownloadingChunkTotalSizeDenominator = existingFileLength;
                    Float singleChunkTime = chunkNameTimeHashMap.get(currentChunkName);
                    if (singleChunkTime != null) {
                        currentDownloadingChunkTime = singleChunkTime;
                    }
                    downloadFile(chunkHttpURLConnection, extractedTsFile);
                    if (singleChunkTime != null) {
                        alreadyDownloadedTotalChunkTime += singleChunkTime;
                    }
                    currentDownloadingChunkTime = 0;
                    currentDownloadingChunkAlreadyDownloadedSize = 0;
                    // downloadFile has already disconnected, so this skips the disconnect below.
                    continue;
                } else {
                    if (cancelBoolean) {
                        return 3;
                    }
                    if (killBoolean) {
                        return 6;
                    }
                    if (pausedDueToNetworkChangeBoolean) {
                        return 7;
                    }
                    // A chunk whose file already has the server's length is kept, and its duration
                    // still counts toward progress.
                    Float singleChunkTime = chunkNameTimeHashMap.get(currentChunkName);
                    if (singleChunkTime != null) {
                        alreadyDownloadedTotalChunkTime += singleChunkTime;
                    }
                    Log.i(TAG, "file already downloaded : " + extractedTsFile.toString());
                }
                if (chunkHttpURLConnection != null) {
                    try {
                        chunkHttpURLConnection.disconnect();
                    } catch (Exception e) {

                    }
                }
            }
            // Set before the rewrite so percent reads 100. A failed rewrite is only logged and the
            // result is still 1.
            isCompleted = true;
            renameChunkNameInFile(f);
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            // Unless cancel or kill is set, this reports 0% to the notification, the bus and the
            // database.
            updateStatusThoughEvent(0, 10, lectureId, lectureName);
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e1) {

                }
            }
            try {
                // A flag set during this two-second pause is still seen by the checks below.
                Thread.sleep(2000L);
            } catch (Exception e1) {

            }
            // Flags are checked before the exception type, here in the order network, kill,
            // cancel. The codes they return are those of the flag checks in the try.
            if (pausedDueToNetworkChangeBoolean) {
                LOGGER.info(MARKER, "caught InterruptedDueToNetworkPreferenceChange exception", e);
                return 7;
            }
            if (killBoolean) {
                LOGGER.info(MARKER, "caught KilledException in lecture downloader", e);
                return 6;
            }
            if (cancelBoolean) {
                LOGGER.info(MARKER, "caught DownloadPausedException in lecture downloader", e);
                return 3;
            }
            if (e instanceof DownloadPausedException) {
                LOGGER.info(MARKER, "caught DownloadPausedException in lecture downloader", e);
                return 3;
            }
            if (e instanceof MalformedURLException) {
                LOGGER.error(MARKER, "caught MalformedURLException in lecture downloader", e);
                return 0;
            }
            if (e instanceof SocketException) {
                LOGGER.error(MARKER, "caught SocketException in lecture downloader", e);
                return 2;
            }
            if (e instanceof UnknownHostException) {
                LOGGER.error(MARKER, "caught UnknownHostException in lecture downloader", e);
                return 2;
            }
            if (e instanceof SSLException) {
                LOGGER.error(MARKER, "caught SSLException in lecture downloader", e);
                return 2;
            }
            if (e instanceof ProtocolException) {
                LOGGER.error(MARKER, "caught ProtocolException in lecture downloader", e);
                return 2;
            }
            // Checked before the FileNotFoundException case, which is also an IOException. A
            // message containing ENOSPC gives 5.
            if (e instanceof IOException) {
                if (e.getMessage() != null && StringUtils.isNotBlank(e.getMessage()) && e
                        .getMessage().contains("ENOSPC")) {
                    LOGGER.error(MARKER, "caught exception, NO SPACE LEFT ON DEVICE", e);
                    return 5;
                }
            }
            if (e instanceof FileNotFoundException) {
                LOGGER.error(MARKER, "caught FileNotFoundException", e);
                // The folder is emptied so the next run fetches everything again.
                deleteFiles(f, lectureFolder);
                return 0;
            }
            if (e instanceof SocketTimeoutException) {
                LOGGER.error(MARKER, "caught SocketTimeoutException in lecture downloader", e);
                return 2;
            }
            if (e instanceof KilledException) {
                LOGGER.info(MARKER, "caught KilledException in lecture downloader", e);
                return 6;
            }
            if (e instanceof NetworkPreferenceChangeException) {
                LOGGER.info(MARKER, "caught InterruptedDueToNetworkPreferenceChange exception", e);
                return 7;
            }
            LOGGER.error(MARKER, "----------------------------------------------------------");
            LOGGER.error(MARKER, "caught OTHER exception", e);
            LOGGER.error(MARKER, "----------------------------------------------------------");
            return 2;
        } finally {
            // Also runs for the early flag returns inside the try. It closes the reader and the
            // last connection and ends the bus registration.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {

                }
            }
            if (chunkHttpURLConnection != null) {
                try {
                    chunkHttpURLConnection.disconnect();
                } catch (Exception e) {

                }
            }
            MainApplication.BUS.unregister(this);
        }
    }

    /*
    Handles a cancel request posted on the event bus.
     */
    public void onLectureDownloadCancelEvent(LectureDownloadCancelEvent lectureDownloadCancelEvent) {
        cancelBoolean = true;
    }

    /**
     * Percent uses integer division, so 3 of 7 chunks gives 42, capped at 100. Nothing is updated
     * once cancel or kill is set. The bus event and the database write happen only when a builder
     * exists.
     */
    private void updateStatusThoughEvent(int countOfDownloadedChunks, int
            listSize, long lectureId, String lectureName) {
        int percent = countOfDownloadedChunks * 100 / listSize;
        if (percent > 100) {
            percent = 100;
        }
        if (cancelBoolean || killBoolean) {
            return;
        }
        try {
            lectureBuilderLock.lock();
            if (mLectureNotificationBuilder != null) {
                mLectureNotificationBuilder.setContentTitle(lectureName + " Downloading");
                // The count reaches the list size when the last chunk starts. At that point the
                // progress bar is cleared and the notification cancelled.
                if (percent >= 100) {
                    mLectureNotificationBuilder.setProgress(0, 0, false);
                    mNotificationManager.cancel(32123);
                } else {
                    mLectureNotificationBuilder.setContentIntent(null);
                    mLectureNotificationBuilder.setProgress(100, percent, false);
                    mLectureNotificationBuilder.setContentText(percent + "% completed");
                    mLectureNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(percent + "% completed"));
                    mNotificationManager.notify(32123,
                            mLectureNotificationBuilder.build());
                }
                MainApplication.BUS.post(new LectureDownloadStatusUpdateEvent(lectureId, percent));
                if (DbHandler.isStarted()) {
                    DbHandler.getDbHandler().updateLectureDownloadStatusPercent(lectureId, percent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(MARKER, "caught exception in mLectureBuilder", e);
        } finally {
            lectureBuilderLock.unlock();
        }
    }

    /**
     * Rewrites the playlist in place. The n-th line containing ".ts" or EXTENSION becomes super<n>.ts,
     * matching the files saved on disk, and AES key lines point to the key file in
     * lectureFolder.
     */
    private void renameChunkNameInFile(File previousChunkListFile) {
        BufferedReader reader = null;
        PrintWriter writer = null;
        try {
            File tmpfile = new File(previousChunkListFile.getAbsolutePath() + ".tmp");
            // The original is moved aside and a new file is written under the original name,
            // reading from the moved copy.
            FileUtils.moveFile(previousChunkListFile, tmpfile);
            previousChunkListFile.delete();
            reader = new BufferedReader(new FileReader(tmpfile));
            writer = new PrintWriter(previousChunkListFile);
            String line = "";
            int count = 0;
            while ((line = reader.readLine()) != null) {
                // This check comes first, so a key line that also contains ".ts" is renamed as a
                // chunk.
                if (line.contains(".ts") || line.contains(EXTENSION)) {
                    line = "super" + (++count) + ".ts";
                } else if (line.contains(LectureDownloader.METHOD_AES)) {
                    // Keeps the text before the first "URI=" and the attributes after the URI
                    // value, and points the URI at the local key file. URI="k",IV=0x1 becomes
                    // URI="file:<lectureFolder>/key.m3u8key",IV=0x1, and an unquoted URI=k,IV=1
                    // keeps ",IV=1".
                    String[] tokens = line.split(AES_URL_SEPERATOR);
                    String extinfString = tokens[0];
                    String keyUriString = "file:" + lectureFolder + File.separator +
                            AES_KEY_FILE_NAME;
                    String uriRest = tokens[tokens.length - 1];
                    String attrsAfterUri = uriRest.startsWith("\"")
                            ? StringUtils.substringAfter(uriRest.substring(1), "\"")
                            : (uriRest.contains(",") ? "," + StringUtils.substringAfter(uriRest, ",") : "");
                    line = extinfString + AES_URL_SEPERATOR + "\"" + keyUriString + "\"" + attrsAfterUri;
                }
                writer.println(line);
            }
            // Only reached without an IOException. After an error the temporary copy stays, and
            // the new file holds whatever was written so far.
            tmpfile.delete();
            writer.flush();
            writer.close();
        } catch (IOException e) {
            LOGGER.error(MARKER, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" +
                    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            LOGGER.error(MARKER, "caught exception in rewriting chunklist file, exiting", e);
            LOGGER.error(MARKER, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" +
                    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {

                }
            }
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Deletes f, then each direct entry of folderPath. File.delete fails on a non-empty directory,
     * so nested folders with content remain. Failures are logged, not thrown.
     */
    private void deleteFiles(File f, String folderPath) {

        try {
            if (f != null) {
                if (f.exists()) {
                    f.delete();
                }
            }
            File folder = new File(folderPath);
            File[] files = folder.listFiles();
            if (files != null) {
                if (files.length > 0) {
                    for (File file : files) {
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LectureDownloader.class.getSimpleName(), "caught exception during deleting " +
                    "files");
            LOGGER.error(MARKER, "caught exception in deleting files", e);
        }


    }

    /**
     * Streams the response in 2 KB reads. Each read first checks the flags and throws the
     * exception that downloadLecture maps to 3, 6 or 7. Bytes are counted for progress before they
     * are written. The connection is always disconnected on exit, so the caller must not reuse it.
     */
    private void downloadFile(HttpURLConnection httpURLConnection, File outputTempFile) throws
            Exception {
        if (!outputTempFile.exists()) {
            outputTempFile.createNewFile();
        }
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        int bytesRead = 0;
        byte[] buffer;
        try {
            buffer = new byte[2048];
            inputStream = httpURLConnection.getInputStream();
            outputStream = new FileOutputStream(outputTempFile);
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (cancelBoolean) {
                    throw new DownloadPausedException("User paused the download");
                }
                if (killBoolean) {
                    throw new KilledException("User deleted all the lectures");
                }
                if (pausedDueToNetworkChangeBoolean) {
                    throw new NetworkPreferenceChangeException("Download paused as " +
                            "network preference changed");
                }
                // chunks are stored with every byte inverted
                if (bytesRead > 0) {
                    for (int i = 0; i < bytesRead; i++) {
                        Byte b1 = buffer[i];
                        buffer[i] = (byte) ~b1;
                    }
                }
                // getDownloadedPercent divides this by the chunk length to compute minor.
                currentDownloadingChunkAlreadyDownloadedSize += bytesRead;
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {

                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {

                }
            }
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Returns the content length, which is -1 when unknown. After the first request for a URL, the
     * cached value is returned.
     */
    private int getFileLength(HttpURLConnection httpURLConnection) throws Exception {
        try {
            String url = httpURLConnection.getURL().toString();
            if (urlSizeHashMap.containsKey(url)) {
                return urlSizeHashMap.get(url);
            } else {
                int hashLength = httpURLConnection.getContentLength();
                urlSizeHashMap.put(url, hashLength);
                return hashLength;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns true only if some line contains the end-list marker. A read error yields false, so
     * the caller deletes the folder and fetches the playlist again.
     */
    private static boolean validateChunkListFile(File chunkListFile) {
        BufferedReader reader = null;
        boolean isValidChunkListFile = false;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(chunkListFile)));
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (line.contains(HLS_END_LIST)) {
                    isValidChunkListFile = true;
                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.error(MARKER, "caught exception in validating chunk file list", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {

                }
            }
        }
        return isValidChunkListFile;
    }

    /**
     * Takes the folder path from AppUtils by lecture id; the lectureFolder field is not used here.
     */
    public void deleteLectureFolder() {
        String lectureFldrPath = AppUtils.getLectureFolderName(context, String.valueOf
                (lectureId));
        AppUtils.deleteFolder(lectureFldrPath, context);
    }
}
