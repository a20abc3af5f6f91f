package com.evlazo.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evlazo.events.NoNetEvent;
import com.evlazo.network.BaseHttpAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Blocking GET for worker threads, with the headers BaseHttpAgent sends.
 *
 * A thread in get() is kept in THREAD_HASH_SET. When the connection fails for an Activity
 * caller, a NoNetEvent is posted (the screen shows NoNetDialogFragment) and the thread waits on
 * OBJECT: RETRY notifies OBJECT and the request is sent again; GO TO DOWNLOADS and cancel
 * interrupt the threads in THREAD_HASH_SET, and get() then returns null.
 */
public class HttpAgent {

    private static final String TAG = HttpAgent.class.getSimpleName();

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Threads blocked in get(). The dialogs swap in a new set after interrupting the old one's
     * threads.
     */
    public static HashSet<Thread> THREAD_HASH_SET = new HashSet<>();

    /**
     * The lock notified when the net is back (NoNetDialogFragment's RETRY).
     */
    public static final Object OBJECT = new Object();

    /**
     * Returns the body of a 2xx answer; null for any other status, for a failed connection of a
     * non-Activity caller, and when the waiting thread is interrupted.
     */
    public static String get(String url, Context context) {
        Thread thread = Thread.currentThread();
        synchronized (HttpAgent.class) {
            THREAD_HASH_SET.add(thread);
        }
        try {
            while (true) {
                try {
                    return fetch(url, context);
                } catch (IOException e) {
                    Log.e(TAG, "connection failed for " + url, e);
                    if (!(context instanceof Activity) || Thread.interrupted()) {
                        return null;
                    }
                    MainApplication.BUS.post(new NoNetEvent());
                    synchronized (OBJECT) {
                        OBJECT.wait();
                    }
                }
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "request cancelled: " + url);
            return null;
        } finally {
            synchronized (HttpAgent.class) {
                THREAD_HASH_SET.remove(thread);
            }
        }
    }

    /**
     * Asks the server for its epoch time: the answer (a positive number of seconds) when the
     * server is reachable, null otherwise. Blocks; call it off the main thread.
     */
    public static String checkNetConnection() {
        try {
            return fetch(UrlConstants.GET_EPOCH_TIME, MainApplication.getInstance());
        } catch (Exception e) {
            Log.e(TAG, "no connection to the server", e);
            return null;
        }
    }

    private static String fetch(String url, Context context) throws IOException {
        HashMap<String, String> headers = new HashMap<>();
        // BaseHttpAgent writes its request headers into the map it is given.
        new BaseHttpAgent<String>(context, headers, url, null, null, String.class);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, "status " + status + " for " + url);
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                return outputStream.toString("UTF-8");
            } finally {
                inputStream.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
