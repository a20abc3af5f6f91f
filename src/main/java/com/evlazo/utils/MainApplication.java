package com.evlazo.utils;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evlazo.database.DbHandler;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.HashMap;
import java.util.UUID;

/**
 * The app's Application class. It opens the database, loads the stored access token, starts the
 * server time check and serves the app's fonts, and it holds the event bus and the session, device
 * and density values that the request headers and image choices read.
 */
public class MainApplication extends Application {

    private static final String TAG = MainApplication.class.getSimpleName();

    /**
     * Registered and posted from worker threads (downloader, services, AsyncTasks) as well as the
     * main thread, while the handlers touch views: any thread may register, and every post is
     * delivered on the main thread.
     */
    public static final Bus BUS = new MainThreadBus();

    private static MainApplication instance;
    private static String sessionId;
    /**
     * Fonts by name ("fontThin", "fontMedium", "fontRegular", "fontBold"), each loaded once from
     * assets/fonts/<name>.ttf.
     */
    private static final HashMap<String, Typeface> FONTS = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // One id per process start, sent as the analytics session header.
        sessionId = UUID.randomUUID().toString();

        if (!DbHandler.isStarted()) {
            DbHandler.start(getApplicationContext());
        }
        AppUtils.loadAccessToken(this);

        // The clock is checked against the server at start and again when a screen resumes after
        // the last check has aged, so the time checks before playback have a recent reference.
        AppUtils.startTimeChecks(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                AppUtils.syncServerTimeIfDue(activity.getApplicationContext());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Callers hold this object from Constants.FONT_FACTORY, which is read once; the assets are
     * opened through the current instance.
     */
    public Typeface getFont(String name) {
        synchronized (FONTS) {
            Typeface typeface = FONTS.get(name);
            if (typeface == null) {
                MainApplication application = (instance != null) ? instance : this;
                try {
                    typeface = Typeface.createFromAsset(application.getAssets(), "fonts/" + name + ".ttf");
                } catch (RuntimeException e) {
                    Log.e(TAG, "font not found in assets: " + name, e);
                    typeface = Typeface.DEFAULT;
                }
                FONTS.put(name, typeface);
            }
            return typeface;
        }
    }

    public static String getSessionId() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * The device id sent in the analytics header and with feedback; the same value as
     * DeviceUtils.getUniqueDeviceId.
     */
    public static String getUniqueDeviceId() {
        if (instance == null) {
            return null;
        }
        return DeviceUtils.getUniqueDeviceId(instance);
    }

    /**
     * The screen's density bucket ("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi" or "xxxhdpi"), the
     * type of the image to pick from a server image list.
     */
    public static String getDpi() {
        int density = DisplayMetrics.DENSITY_MEDIUM;
        if (instance != null) {
            density = instance.getResources().getDisplayMetrics().densityDpi;
        }
        if (density <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (density <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /**
     * Otto checks nothing about threads here (ThreadEnforcer.ANY); a post made off the main thread
     * is handed to the main looper, so subscribers always run where they may touch views.
     */
    static class MainThreadBus extends Bus {

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
