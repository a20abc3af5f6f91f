package com.evlazo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.evlazo.database.DbHandler;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.network.VolleySingleton;
import com.evlazo.screens.classroom.fragment.preferences.JoinNowClassroomFeedbackReasonsDialogFragment;
import com.evlazo.screens.classroom.fragment.preferences.LectureFeedbackReasonDialog;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;
import com.evlazo.screens.exam.fragment.ExamAttemptSelectionDialog;
import com.evlazo.screens.exam.fragment.ExamSelectionDialog;
import com.evlazo.screens.prelogin.activity.MainActivity;
import com.evlazo.screens.prelogin.activity.SignInActivity;
import com.evlazo.screens.prelogin.activity.StartActivity;
import com.evlazo.screens.pricingPlan.fragment.ExamAttemptSelectionPricingDialog;
import com.evlazo.screens.quickbits.service.QuickBitUpdateService;
import com.evlazo.screens.resources.dialog.CategorySelectorDialog;
import com.evlazo.screens.resources.dialog.ReportErrorDialog;
import com.evlazo.screens.sidebar.fragment.ChangeAttemptDialog;
import com.evlazo.services.ImportOldLecturService;
import com.evlazo.services.NewClassroomMappingService;
import com.evlazo.utils.MainApplication;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.segment.analytics.Analytics;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
            // Only this machine is reachable: what the app's libraries send elsewhere (analytics,
            // the Facebook SDK's settings) goes to a closed local port, never out or to DNS.
            ServerSocket socket = new ServerSocket(0);
            final Proxy closed = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", socket.getLocalPort()));
            socket.close();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    boolean local = "localhost".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost());
                    return Collections.singletonList(local ? Proxy.NO_PROXY : closed);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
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
        // Answers still on their way belong to this test's screens: the next test gets a new
        // request queue, as a new process would.
        Field queue = VolleySingleton.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            RequestQueue requestQueue = (RequestQueue) queue.get(null);
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
            queue.set(null, null);
        }
        Field instance = VolleySingleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The analytics client keeps its queue in this test's app folder: the next test, like a
        // new process, gets its own client.
        Field analytics = Analytics.class.getDeclaredField("singleton");
        analytics.setAccessible(true);
        Analytics client = (Analytics) analytics.get(null);
        if (client != null) {
            analytics.set(null, null);
            client.shutdown();
        }
        // A service that stopped itself is not destroyed under Robolectric, so its flag stays up.
        QuickBitUpdateService.IS_RUNNING = false;
        ImportOldLecturService.IS_RUNNING = false;
        Field started = NewClassroomMappingService.class.getDeclaredField("sIsStartted");
        started.setAccessible(true);
        started.set(null, false);
        // The dialogs that allow one of their kind at a time keep that in a static flag.
        for (Class<?> dialog : new Class<?>[]{ApiFatiFragment.class, ExamSelectionDialog.class, ExamAttemptSelectionDialog.class,
                ExamAttemptSelectionPricingDialog.class, LectureFeedbackReasonDialog.class, ViewPlanDialog.class,
                JoinNowClassroomFeedbackReasonsDialogFragment.class, CategorySelectorDialog.class, ReportErrorDialog.class,
                ChangeAttemptDialog.class}) {
            Field added = dialog.getDeclaredField("added");
            added.setAccessible(true);
            added.set(null, false);
        }
        Field noNet = NoNetDialogFragment.class.getDeclaredField("noNetDialogFragment");
        noNet.setAccessible(true);
        Field noNetAdded = NoNetDialogFragment.class.getDeclaredField("added");
        noNetAdded.setAccessible(true);
        noNetAdded.set(noNet.get(null), false);
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field field = com.squareup.otto.Bus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(MainApplication.BUS)).clear();
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private static int users = 0;

    /** A call to the stand-in server from outside the app (what another device or the backend's admin would do). */
    protected static JsonNode api(String method, String path, String token, Object body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            connection.setRequestProperty("Authorization", "bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(JSON.writeValueAsBytes(body));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return JSON.readTree(in);
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Makes an account on the server as another device would have left it: signed up, phone
     * verified and, when withAttempt, the first exam's first attempt chosen. Returns {email, phone}.
     */
    protected static String[] newAccount(boolean withAttempt) throws Exception {
        int n = ++users;
        String email = "user" + n + "." + System.nanoTime() % 100000 + "@example.com";
        String phone = String.valueOf(9000000000L + (System.nanoTime() % 1000000000L));
        JsonNode user = api("POST", "api/v1/users", null, map("firstName", "Asha", "lastName", "Rao",
                "email", email, "phoneNumber", phone, "password", PASSWORD));
        String token = user.path("oauth2AccessToken").path("access_token").asText();
        api("POST", "api/v1/users/phone/verify", token, map("otp", server.lastOtp(phone), "personId", user.path("id").asLong()));
        if (withAttempt) {
            JsonNode attempt = api("GET", "api/v1/exams", null, null).get(0).path("exams").get(0).path("examAttempts").get(0);
            api("POST", "api/v1/users/me/attempts", token, map("examAttempt", attempt.path("id").asLong()));
        }
        return new String[]{email, phone};
    }

    protected static final String PASSWORD = "secret12";

    /** Signs the account in through the app's own screens, from its start, and returns the screen it lands on. */
    protected static Intent signIn(String emailOrPhone) throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(start)).setup().get();
        main.findViewById(R.id.login_text).performClick();
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, nextStarted(main)).setup().get();
        ((EditText) signIn.findViewById(R.id.user_email_or_phone)).setText(emailOrPhone);
        ((EditText) signIn.findViewById(R.id.user_password)).setText(PASSWORD);
        signIn.findViewById(R.id.signin).performClick();
        final Intent[] next = new Intent[1];
        waitFor("the screen after sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = nextStarted(signIn);
                return next[0] != null && !next[0].getComponent().getClassName().endsWith("Service");
            }
        });
        return next[0];
    }

    /** Runs the main looper (Volley's answers, AsyncTask results, posts) until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Posts from other threads (Volley's answers among them) land a little ahead of the
            // main looper's clock, so the clock moves on with real time.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The screen turned as a user turns the device: the system stops it, keeps its state, destroys
     * it and makes a new one from that state (step by step, as the controller's own recreate waits
     * for window focus, which needs a frame).
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T rotated(T activity) throws Exception {
        Field controller = ShadowActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        Bundle state = new Bundle();
        ((ActivityController<T>) controller.get(Shadows.shadowOf(activity))).pause().stop().saveInstanceState(state).destroy();
        return Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible().get();
    }

    /** The activity that the given one started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }
}
