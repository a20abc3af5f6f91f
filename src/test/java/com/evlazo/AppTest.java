package com.evlazo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evlazo.database.DbHandler;
import com.evlazo.utils.MainApplication;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

import static org.junit.Assert.fail;

/**
 * Base of the jobs' tests: the stand-in API server runs in-process on a free loopback port and the
 * app reaches it through its one base-URL setting; the process-wide state that a real process
 * would lose between runs (the database singleton, the bus's handlers) is dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("evlazo.api.url", server.baseUrl());
        }
    }

    /** What the device gives the app: its permissions (granted at install, or on asking). */
    @Before
    public void grantPermissions() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        // Frames come only when a test moves the clock: the start screens' fades repeat for ever.
        ShadowChoreographer.setPaused(true);
        // The advertising-id service of the device's Play Services is not there to bind to.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @After
    public void dropProcessState() throws Exception {
        if (DbHandler.isStarted()) {
            OpenHelperManager.releaseHelper();
            Field field = DbHandler.class.getDeclaredField("dbHandler");
            field.setAccessible(true);
            field.set(null, null);
        }
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field field = com.squareup.otto.Bus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(MainApplication.BUS)).clear();
        }
    }

    /** Runs the main looper (Volley's answers, AsyncTask results, posts) until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The activity that the given one started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }
}
