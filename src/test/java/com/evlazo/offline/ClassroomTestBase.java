/*
 * Provides the shared setup for the classroom download and offline tests on Robolectric. A test
 * opens a classroom from unit 111's server data and queues lectures through download(). It then
 * hands the DownloadService start intent the app issued to runDownloadService and polls the
 * database with stored(). Started services and opened screens are kept in lists, so the @After
 * hook and leaveClassrooms can tear them down. SlowNetwork replaces the JVM-wide default
 * ProxySelector, so each HTTP connection the app opens passes through it and can be recorded, held
 * or refused, while download(path) reads the server directly for comparison.
 */
package com.evlazo.offline;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.models.Unit;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.adapter.LectureItemViewHolder;
import com.evlazo.screens.classroom.service.DownloadService;
import com.evlazo.utils.JsonHandler;
import com.evlazo.videoSettings.SelectVideoFragment;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the download and offline tests share: a classroom opened as its card opens it, its lecture
 * rows, the download service run as the device runs a started service, and a network whose
 * requests the test can hold or drop.
 */
abstract class ClassroomTestBase extends AppTest {

    /** Classroom 501 (unit 111, exam 1): public lectures 1001 and 1002, attachments 901-903. */
    static final long CLASSROOM = 501;

    final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<DownloadService>> services = new ArrayList<>();
    private SlowNetwork network;
    /**
     * Screens opened by openClassroom that leaveClassrooms has not yet torn down.
     */
    private final List<ActivityController<CourseConsumptionActivity>> classrooms = new ArrayList<>();

    @After
    public void stopServicesAndNetwork() throws Exception {
        // The running-services list is emptied before the services are destroyed, so a worker that
        // loops while the service is listed as running is no longer told it runs.
        setServiceRunning(false);
        for (ServiceController<DownloadService> service : services) {
            service.destroy();
        }
        // Only tests that called network(...) replaced the default selector; restore() also
        // releases a request still held, so no app thread is left waiting up to 30 seconds after
        // the test.
        if (network != null) {
            network.restore();
        }
    }

    /** The signed-in user's token, as the app stored it. */
    String token() {
        // Reads the "accessToken" preferences file; null when nothing is stored there.
        return app.getSharedPreferences("accessToken", Context.MODE_PRIVATE).getString("accessToken", null);
    }

    /** The classroom screen as a classroom card of unit 111 opens it; the lectures are listed. */
    CourseConsumptionActivity openClassroom(long classroomId) throws Exception {
        // The classroom list comes from the server's unit 111 response, so the intent carries what
        // a unit's classroom card passes rather than hand-built data.
        Unit unit = JsonHandler.parseNormal(api("GET", "api/v1/units/111", token(), null).toString(), Unit.class);
        Intent intent = new Intent(app, CourseConsumptionActivity.class);
        intent.putExtra("classroomList", unit.getClassrooms());
        intent.putExtra("unitId", "111");
        intent.putExtra("examId", "1");
        intent.putExtra("clasroomId", Long.valueOf(classroomId));
        // setup() takes the activity through create, start and resume; the controller is recorded
        // so leaveClassrooms can pause, stop and destroy it later.
        ActivityController<CourseConsumptionActivity> controller = Robolectric.buildActivity(CourseConsumptionActivity.class, intent).setup();
        classrooms.add(controller);
        final CourseConsumptionActivity activity = controller.get();
        // The screen is returned only once the expandable list exists and has an adapter, since
        // the list may be filled after the activity is set up.
        waitFor("the lecture list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ExpandableListView list = activity.findViewById(R.id.elv_lectures);
                return list != null && list.getExpandableListAdapter() != null;
            }
        });
        return activity;
    }

    /** The user leaves the classroom screens opened so far. */
    void leaveClassrooms() {
        for (ActivityController<CourseConsumptionActivity> controller : classrooms) {
            controller.pause().stop().destroy();
        }
        // Cleared so a later call does not drive the same controllers through destroy a second
        // time.
        classrooms.clear();
    }

    /** The row of a lecture in the classroom's lecture list, after a layout pass. */
    static LectureItemViewHolder row(FragmentActivity activity, long lectureId) {
        ExpandableListView list = activity.findViewById(R.id.elv_lectures);
        // A list creates no child views until it is measured and laid out; the fixed 4000-pixel
        // height gives more rows views than a phone screen would, and a row beyond it is not
        // found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Rows are matched through the LectureItemViewHolder stored as each child's tag; children
        // with any other tag are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof LectureItemViewHolder && ((LectureItemViewHolder) tag).lecture.id == lectureId) {
                return (LectureItemViewHolder) tag;
            }
        }
        // Reached when no laid-out row shows the lecture, for example for an unknown id.
        throw new AssertionError("no row for lecture " + lectureId);
    }

    /**
     * Taps a lecture's download icon and answers the quality dialog with the given row; waits
     * until the lecture is queued and its row shows the download's progress.
     */
    void download(final CourseConsumptionActivity activity, final long lectureId, int quality) throws Exception {
        row(activity, lectureId).getIvDownloadedLecture().performClick();
        waitFor("the quality dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag(SelectVideoFragment.class.getSimpleName());
                // shown: its show callback has taken the OK button
                return dialog != null && field(dialog, "button") != null;
            }
        });
        // Looked up again after the wait, since the wait's own lookup is not kept.
        SelectVideoFragment fragment = (SelectVideoFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SelectVideoFragment.class.getSimpleName());
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ListView qualities = dialog.getListView();
        // Exactly three qualities must be listed; quality is a position in that list, 0 to 2.
        assertEquals(3, qualities.getCount());
        // performItemClick needs a view, so a fresh one is taken from the adapter; position and id
        // are both set to the quality index.
        qualities.performItemClick(qualities.getAdapter().getView(quality, null, qualities), quality, quality);
        // Runs the selection's posted work on the main looper before OK is pressed, so OK acts on
        // the chosen quality.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close and then for the database lets callers rely on the
        // lecture being stored with status 0, which the wait names queued, and on its row showing
        // the progress bar.
        waitFor("the quality dialog closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(SelectVideoFragment.class.getSimpleName()) == null;
            }
        });
        waitFor("the lecture queued", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LectureDownloadStatus queued = stored(lectureId);
                return queued != null && queued.getStatus() == 0
                        && row(activity, lectureId).getBvPercentComplete().getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Downloads a lecture as the user does (default quality) and lets the service finish it. */
    void downloadLecture(CourseConsumptionActivity activity, final long lectureId) throws Exception {
        // Drains start requests issued so far, so the later call returns only the start made by
        // this download.
        startedDownloadService();
        download(activity, lectureId, 0);
        final DownloadService service = runDownloadService(startedDownloadService());
        waitFor("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Status 3 together with the service having stopped itself is what this helper
                // treats as a finished download.
                return stored(lectureId).getStatus() == 3 && shadowOf(service).isStoppedBySelf();
            }
        });
    }

    /** Waits for the next screen the activity starts. */
    static Intent started(final android.app.Activity activity) throws Exception {
        // One-element array because the anonymous Callable cannot assign a local variable of the
        // enclosing method.
        final Intent[] next = new Intent[1];
        waitFor("the next screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // nextStarted consumes the start, so the intent is saved at the moment it is seen.
                next[0] = nextStarted(activity);
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Presses the positive button of the confirmation dialog (ViewPlanDialog) on screen. */
    static void confirm(final FragmentActivity activity) throws Exception {
        waitFor("the confirmation dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The confirmation dialog is found by the fragment tag "TAG" and must be showing
                // before its button is pressed.
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG");
                return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
            }
        });
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG");
        // bt_select is a view in the dialog's own layout, not an AlertDialog button.
        dialog.getDialog().findViewById(R.id.bt_select).performClick();
    }

    /** Lets what other threads posted to the main thread arrive (about 200 ms). */
    static void settle() throws Exception {
        // Ten rounds of 20 ms: each advances the main looper's clock so delayed posts run, then
        // sleeps in real time so background threads get to post; together about 200 ms of each.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static LectureDownloadStatus stored(long lectureId) {
        // Reads through the DbHandler singleton, so it sees whatever database that singleton holds
        // at the time; null when no row exists for the id.
        return DbHandler.getDbHandler().getLectureDownloadStatusById(lectureId, false);
    }

    /** The last DownloadService start the app asked for since the previous call, or null. */
    Intent startedDownloadService() {
        // Keeps the last match, so if the app asked for the service twice since the previous call
        // the later intent wins; starts of other services are consumed and dropped.
        Intent found = null;
        Intent intent;
        ShadowApplication shadow = shadowOf(app);
        // The queue is drained completely, which is what makes each call see only starts since the
        // previous one.
        while ((intent = shadow.getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Runs the download service the app started, as the device would: the service is listed as
     * running (its worker loops while it is) and gets the start command.
     */
    DownloadService runDownloadService(Intent started) {
        // A null intent means the app did not ask for the service since the last drain.
        assertTrue("the app starts the download service", started != null);
        // Listed as running before create and the start command, so the service is already listed
        // when they run.
        setServiceRunning(true);
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    void setServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DownloadService.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the whole list, so false removes every entry, not only this service.
        shadowOf(manager).setServices(running ? Collections.singletonList(info)
                : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    /** What the server sends for a path, fetched past the device's network. */
    static byte[] download(String path) throws IOException {
        // Proxy.NO_PROXY bypasses the default ProxySelector, so these reads are neither recorded,
        // held nor refused by a SlowNetwork.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection(Proxy.NO_PROXY);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    SlowNetwork network(String heldPath) {
        // The new selector captures the current default as previous before it is installed, so
        // restore() can put that one back; a null heldPath holds no request.
        network = new SlowNetwork(heldPath);
        ProxySelector.setDefault(network);
        return network;
    }

    /**
     * The device's network as the app's HTTP connections see it: the first request whose path
     * ends with heldPath waits until released; once dropped, every connection is refused. Paths
     * requested are recorded.
     */
    static final class SlowNetwork extends ProxySelector {
        /**
         * Captured at construction, before network(...) installs this selector, so it is the
         * default that was in place.
         */
        final ProxySelector previous = ProxySelector.getDefault();
        final String heldPath;
        /**
         * reached opens when the held request arrives and released lets it go on; each counts down
         * once.
         */
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        /**
         * Synchronized because select runs on the app's network threads while the test reads the
         * list.
         */
        final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
        /**
         * volatile so a drop set on the test thread is seen by the next select on another thread.
         */
        volatile boolean dropped;
        private final int deadPort;

        SlowNetwork(String heldPath) {
            this.heldPath = heldPath;
            try {
                // Binding port 0 yields a free port, which is closed at once so nothing listens
                // there; a proxy pointing at it makes connections fail as refused.
                ServerSocket socket = new ServerSocket(0);
                deadPort = socket.getLocalPort();
                socket.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public List<Proxy> select(URI uri) {
            // Every selection records the URI path, including held and dropped ones.
            requested.add(uri.getPath());
            // Only the first matching request is held: once reached is 0, later matches pass
            // straight through, e.g. with "media_1.ts" the second chunk's first request waits and
            // a retry does not.
            if (heldPath != null && uri.getPath().endsWith(heldPath) && reached.getCount() > 0) {
                reached.countDown();
                try {
                    // Waits up to 30 seconds; on timeout the request goes on as if released.
                    released.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Checked after the hold, so a drop set while a request waits applies to that very
            // request.
            if (dropped) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", deadPort)));
            }
            // Falls back to a direct connection when there was no default selector.
            return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }

        void awaitHeld() throws Exception {
            // Fails the test if no matching request arrives within 20 seconds.
            assertTrue("a request for " + heldPath, reached.await(20, TimeUnit.SECONDS));
        }

        /**
         * Matches anywhere in a recorded path, e.g. "lectures/1002/" matches every request for
         * lecture 1002.
         */
        boolean requestedAny(String part) {
            // Iterating a synchronized list requires holding its lock, or a concurrent add could
            // break the loop.
            synchronized (requested) {
                for (String path : requested) {
                    if (path.contains(part)) {
                        return true;
                    }
                }
            }
            return false;
        }

        void restore() {
            // Released first so a request still held goes on before the earlier selector is put
            // back.
            released.countDown();
            ProxySelector.setDefault(previous);
        }
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, and
        // throws when the field is absent.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
