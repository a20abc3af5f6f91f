package com.evlazo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.evlazo.R;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App-wide helpers: the user the logs are written for, the log files that the settings screen
 * mails, the stored access token, the checks of the device clock against the server and of the
 * time since the app was last online, and the download folders and their free space.
 */
public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * The stored access token ("accessToken" in the "accessToken" preferences). Loaded when the
     * app starts, refreshed when a user is set up and cleared on log out; access logs are signed
     * with it.
     */
    public static String ACCESS_TOKEN = null;

    private static String userName = null;
    private static String userEmail = null;

    /**
     * The clock reference: the server's epoch seconds at the last check, the device clock and the
     * time since boot at that moment, and the last time the app was known to be online.
     */
    private static final String TIME_CHECK_PREFERENCES = "timeCheck";
    private static final String SERVER_TIME = "serverTime";
    private static final String DEVICE_TIME_AT_SYNC = "deviceTimeAtSync";
    private static final String ELAPSED_AT_SYNC = "elapsedAtSync";
    private static final String LAST_ONLINE = "lastOnline";
    private static final String BOOT_AT_SYNC = "bootAtSync";
    /**
     * A clock that differs from the server's by more than 20 minutes counts as wrong, the same
     * tolerance the player's time check uses.
     */
    private static final long TIME_TOLERANCE_SECS = 20 * 60;
    /**
     * A resumed screen checks the clock again once the last check is older than this.
     */
    private static final long SYNC_INTERVAL_MS = 15 * 60 * 1000L;
    private static final AtomicBoolean SYNC_RUNNING = new AtomicBoolean(false);
    private static volatile long lastSyncElapsed = -1;

    private static final String LOG_FILE_SUFFIX = ".log";
    /**
     * Log files older than this many days are removed when a new day's file is started.
     */
    private static final int LOG_DAYS_KEPT = 7;
    private static final ExecutorService LOG_WRITER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "app-log-writer");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Names the signed-in user in the log files and reloads the stored access token.
     */
    public static void setupUser(String firstName, String email) {
        userName = firstName;
        userEmail = email;
        if (MainApplication.getInstance() != null) {
            loadAccessToken(MainApplication.getInstance());
        }
    }

    public static void loadAccessToken(Context context) {
        ACCESS_TOKEN = context.getSharedPreferences("accessToken", Context.MODE_PRIVATE).getString("accessToken", null);
    }

    public static void clearUser() {
        userName = null;
        userEmail = null;
        ACCESS_TOKEN = null;
    }

    public static void log(String tag, Exception e) {
        Log.e(tag, "" + e.getMessage(), e);
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        writeToLogFile("E", tag, stringWriter.toString());
    }

    public static void log(String tag, String message) {
        Log.i(tag, "" + message);
        writeToLogFile("I", tag, message);
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * Logs the event with its data and sends it to analytics as a track event.
     */
    public static void logEvent(String eventName, TreeMap<String, String> data) {
        String message = (data == null) ? eventName : eventName + " " + data;
        Log.i(TAG, "event: " + message);
        writeToLogFile("EVENT", TAG, message);
        MainApplication application = MainApplication.getInstance();
        if (application == null) {
            return;
        }
        try {
            Properties properties = new Properties();
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    properties.putValue(entry.getKey(), entry.getValue());
                }
            }
            Analytics.with(application).track(eventName, properties);
        } catch (Exception e) {
            Log.e(TAG, "unable to send event " + eventName, e);
        }
    }

    /**
     * Appends one entry to today's file in Device.getLogFolder(), on a background thread.
     */
    private static void writeToLogFile(final String level, final String tag, final String message) {
        if (MainApplication.getInstance() == null) {
            return;
        }
        final long time = System.currentTimeMillis();
        final String user = (userEmail != null) ? userName + " <" + userEmail + ">" : "-";
        try {
            LOG_WRITER.execute(new Runnable() {
                @Override
                public void run() {
                    File folder = Device.getLogFolder();
                    if (folder == null || !(folder.exists() || folder.mkdirs())) {
                        return;
                    }
                    String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
                    File logFile = new File(folder, day + LOG_FILE_SUFFIX);
                    if (!logFile.exists()) {
                        removeOldLogFiles(folder, time);
                    }
                    String stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(time));
                    FileWriter writer = null;
                    try {
                        writer = new FileWriter(logFile, true);
                        writer.write(stamp + " " + level + " " + tag + " [" + user + "] " + message + "\n");
                    } catch (IOException e) {
                        Log.e(TAG, "unable to write log file", e);
                    } finally {
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "unable to queue log entry", e);
        }
    }

    private static void removeOldLogFiles(File folder, long now) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        long oldest = now - LOG_DAYS_KEPT * 24 * 60 * 60 * 1000L;
        for (File file : files) {
            if (file.getName().endsWith(LOG_FILE_SUFFIX) && file.lastModified() < oldest) {
                file.delete();
            }
        }
    }

    /**
     * True when the device clock is off: after a check against the server in this boot, the clock
     * must stay within 20 minutes of the server time carried forward by the time since boot;
     * after a restart it must not be behind the last server time; without any server time it
     * must not be behind the last time the app was online.
     */
    public static boolean isTimeTampered() {
        SharedPreferences preferences = getTimePreferences();
        if (preferences == null) {
            return false;
        }
        long deviceTime = Device.getCurrentTimeSecs();
        long serverTime = preferences.getLong(SERVER_TIME, 0);
        if (serverTime > 0) {
            if (isSameBootAsSync(preferences)) {
                long elapsed = SystemClock.elapsedRealtime();
                long expected = serverTime + (elapsed - preferences.getLong(ELAPSED_AT_SYNC, 0)) / 1000;
                return Math.abs(deviceTime - expected) > TIME_TOLERANCE_SECS;
            }
            return deviceTime < serverTime - TIME_TOLERANCE_SECS;
        }
        long lastOnline = preferences.getLong(LAST_ONLINE, 0);
        return lastOnline > 0 && deviceTime < lastOnline - TIME_TOLERANCE_SECS;
    }

    /**
     * True when the app has not been online (a server time check or a sign-in) for longer than
     * Constants.TIMEOUT (5 days).
     */
    public static boolean isOfflineThresholdExceeded() {
        SharedPreferences preferences = getTimePreferences();
        if (preferences == null) {
            return false;
        }
        long lastOnline = preferences.getLong(LAST_ONLINE, 0);
        if (lastOnline <= 0) {
            return false;
        }
        return (getEstimatedTimeSecs(preferences) - lastOnline) * 1000 > Constants.TIMEOUT;
    }

    /**
     * The server time carried forward by the time since boot when a check ran in this boot,
     * otherwise the device clock.
     */
    private static long getEstimatedTimeSecs(SharedPreferences preferences) {
        long serverTime = preferences.getLong(SERVER_TIME, 0);
        if (serverTime > 0 && isSameBootAsSync(preferences)) {
            return serverTime + (SystemClock.elapsedRealtime() - preferences.getLong(ELAPSED_AT_SYNC, 0)) / 1000;
        }
        return Device.getCurrentTimeSecs();
    }

    /**
     * The time since boot measures the time since the last check only while the device has not
     * restarted: the boot count is unchanged and the time since boot has not gone back.
     */
    private static boolean isSameBootAsSync(SharedPreferences preferences) {
        long elapsedAtSync = preferences.getLong(ELAPSED_AT_SYNC, -1);
        return elapsedAtSync >= 0 && SystemClock.elapsedRealtime() >= elapsedAtSync
                && preferences.getInt(BOOT_AT_SYNC, -1) == getBootCount();
    }

    private static int getBootCount() {
        MainApplication application = MainApplication.getInstance();
        if (application == null) {
            return -1;
        }
        return Settings.Global.getInt(application.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private static SharedPreferences getTimePreferences() {
        MainApplication application = MainApplication.getInstance();
        if (application == null) {
            return null;
        }
        return application.getSharedPreferences(TIME_CHECK_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Records that the server has just answered (a sign-in or sign-up), by the device clock.
     */
    public static void markOnline(Context context) {
        context.getSharedPreferences(TIME_CHECK_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(LAST_ONLINE, Device.getCurrentTimeSecs()).commit();
    }

    /**
     * Starts the time checks: on the first start the install counts as the last time online, and
     * the server time is fetched.
     */
    public static void startTimeChecks(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TIME_CHECK_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getLong(LAST_ONLINE, 0) <= 0) {
            preferences.edit().putLong(LAST_ONLINE, Device.getCurrentTimeSecs()).commit();
        }
        syncServerTime(context);
    }

    public static void syncServerTimeIfDue(Context context) {
        long sinceLastSync = SystemClock.elapsedRealtime() - lastSyncElapsed;
        if (lastSyncElapsed < 0 || sinceLastSync < 0 || sinceLastSync > SYNC_INTERVAL_MS) {
            syncServerTime(context);
        }
    }

    /**
     * Fetches the server's epoch seconds on a background thread and stores it with the device
     * clock and the time since boot. Skipped without a signed-in user (the endpoint needs the
     * token), without a connection, or while a fetch is running.
     */
    public static void syncServerTime(Context context) {
        final Context appContext = context.getApplicationContext();
        final String token = appContext.getSharedPreferences("accessToken", Context.MODE_PRIVATE).getString("accessToken", null);
        if (token == null || !Device.isActiveNetConnectionAvailable(appContext)) {
            return;
        }
        if (!SYNC_RUNNING.compareAndSet(false, true)) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = getEpochTime(appContext, token);
                    if (body != null) {
                        long serverTime = Long.parseLong(body.trim());
                        long elapsed = SystemClock.elapsedRealtime();
                        appContext.getSharedPreferences(TIME_CHECK_PREFERENCES, Context.MODE_PRIVATE).edit()
                                .putLong(SERVER_TIME, serverTime)
                                .putLong(DEVICE_TIME_AT_SYNC, Device.getCurrentTimeSecs())
                                .putLong(ELAPSED_AT_SYNC, elapsed)
                                .putInt(BOOT_AT_SYNC, getBootCount())
                                .putLong(LAST_ONLINE, serverTime)
                                .commit();
                        lastSyncElapsed = elapsed;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "caught exception in fetching server time", e);
                } finally {
                    SYNC_RUNNING.set(false);
                }
            }
        }, "server-time-check");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * GET of the epoch time with the stored token and the app's headers; null unless the server
     * answers 200.
     */
    private static String getEpochTime(Context context, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(UrlConstants.GET_EPOCH_TIME).openConnection();
        InputStream inputStream = null;
        try {
            connection.setRequestProperty("Authorization", "bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("x-version", context.getResources().getString(R.string.version_code));
            connection.setRequestProperty("x-client-type", "android");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            connection.disconnect();
        }
    }

    /**
     * Deletes the folder (or file) and everything under it; false if it is still there.
     */
    public static boolean deleteFolder(String path, Context context) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File folder = new File(path);
        FileUtils.deleteQuietly(folder);
        return !folder.exists();
    }

    /**
     * A lecture's download folder: <download folder>/lectures/<lecture id>, where the export and
     * the bin file of downloaded lectures expect it.
     */
    public static String getLectureFolderName(Context context, String lectureId) {
        File lecturesFolder = new File(Device.getSpDir(context), Device.LECTURES_FOLDER);
        return new File(lecturesFolder, lectureId).getAbsolutePath();
    }

    /**
     * The file an attachment downloads to: <download folder>/attachment/<name>, with the folder
     * created (the downloader only creates the file).
     */
    public static String getAttachmentFileFromUrl(Context context, String name) {
        File attachmentFolder = new File(Device.getSpDir(context), Device.ATTACHMENT_FOLDER);
        if (!attachmentFolder.exists()) {
            attachmentFolder.mkdirs();
        }
        String fileName = (name == null || name.isEmpty()) ? String.valueOf(System.currentTimeMillis())
                : name.replaceAll("[\\\\/:*?\"<>|]", "_");
        return new File(attachmentFolder, fileName).getAbsolutePath();
    }

    /**
     * Free space of the volume holding the path, in MB; a path not created yet is measured at its
     * nearest existing parent. 0 when nothing can be measured.
     */
    public static long getFreeSpaceInMB(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return 0;
        }
        return file.getUsableSpace() / (1024 * 1024);
    }
}
