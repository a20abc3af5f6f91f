/*
 * Covers lectures used without the server: playing a downloaded lecture offline, and exporting,
 * importing after a simulated reinstall, and deleting downloaded classrooms. The play test walks
 * the screens a user sees, from the start screen through the no-network dialog and the downloads
 * list into the classroom screen opened with isOffline. It then reads chunks back through the
 * app's file data source and compares them with what the server sends. The export test uses the
 * drawer's downloads screen, the settings import preference and a rotation during the delete
 * question.
 */
package com.evlazo.offline;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.screens.classroom.activity.preferences.SettingsActivityNew;
import com.evlazo.screens.classroom.fragment.DownloadedClassroomFragment;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Device;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.exoplayer.custom.CustomFileDataSource;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.video.CourseVideoFragment;
import com.evlazo.screens.prelogin.activity.StartActivity;
import com.evlazo.screens.sidebar.activity.DownloadActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.google.android.exoplayer.C;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.upstream.DataSpec;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfflineTest extends ClassroomTestBase {

    /** What the device does: automatic time and time zone, as the downloads screen asks. */
    private void automaticTime() {
        ContentResolver resolver = app.getContentResolver();
        // Both settings are set to 1, that is, on.
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, 1);
    }

    private void goOffline() {
        // A selector that holds nothing but refuses every connection, plus a connectivity manager
        // reporting Wi-Fi disconnected, so the app's connection checks and its actual requests
        // both see no network.
        network(null).dropped = true;
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** The downloads list of a screen hosting DownloadedClassroomFragment, once loaded. */
    static ListView downloads(final android.app.Activity activity, final int count) throws Exception {
        // Waits for the adapter to report exactly count classrooms, so 0 waits for an empty list.
        waitFor(count + " downloaded classrooms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = activity.findViewById(R.id.lv_lecture_attachment);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        ListView list = activity.findViewById(R.id.lv_lecture_attachment);
        // Laid out at 1080 by 1920 so child views exist for getChildAt and item clicks.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void aDownloadedLecturePlaysFromItsFilesWithoutANetwork() throws Exception {
        signIn(newAccount(true)[0]);
        downloadLecture(openClassroom(CLASSROOM), 1001);
        // The classroom screen used for the download is torn down before the offline part starts.
        leaveClassrooms();

        goOffline();
        automaticTime();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // nextStarted(start) gives the intent the start screen launched, which is built here as
        // GlobalActivity.
        final GlobalActivity global = Robolectric.buildActivity(GlobalActivity.class, nextStarted(start)).setup().get();
        waitFor("the no-network dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment dialog = (DialogFragment) global.getSupportFragmentManager()
                        .findFragmentByTag(NoNetDialogFragment.class.getSimpleName());
                return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
            }
        });
        DialogFragment noNet = (DialogFragment) global.getSupportFragmentManager()
                .findFragmentByTag(NoNetDialogFragment.class.getSimpleName());
        ((AlertDialog) noNet.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent downloadsIntent = started(global);
        assertEquals(DownloadActivity.class.getName(), downloadsIntent.getComponent().getClassName());

        DownloadActivity downloadsScreen = Robolectric.buildActivity(DownloadActivity.class, downloadsIntent).setup().get();
        ListView list = downloads(downloadsScreen, 1);
        // The only entry must be classroom 501 with one lecture downloaded.
        ClassroomDownloaded classroom = (ClassroomDownloaded) list.getAdapter().getItem(0);
        assertEquals(CLASSROOM, classroom.getId().longValue());
        assertEquals(1, (int) classroom.getLecturesDownloaded());
        // Tapping the classroom must open the classroom screen with isOffline set.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent offline = started(downloadsScreen);
        assertTrue(offline.getBooleanExtra("isOffline", false));

        final CourseConsumptionActivity activity = Robolectric.buildActivity(CourseConsumptionActivity.class, offline).setup().get();
        waitFor("the downloaded lecture playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CourseVideoFragment video = (CourseVideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.course_video_framelayout);
                if (video == null || video.getView() == null) {
                    return false;
                }
                TextView state = video.getView().findViewById(R.id.player_state_view);
                // The player's state view text must end with the ready-state number followed by
                // "ready".
                return state != null && state.getText().toString().endsWith(ExoPlayer.STATE_READY + "ready");
            }
        });
        CourseVideoFragment video = (CourseVideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.course_video_framelayout);
        assertEquals(1001L, video.getPlayingLecture().getLectureId().longValue());
        // FILE means the lecture plays from local files, not from the server.
        assertEquals(CourseVideoFragment.ProtocolEnum.FILE, video.getProtocolEnum());

        // What the player reads back through the app's file source is what the server sent.
        File folder = new File(stored(1001).getCompletePath());
        CustomFileDataSource source = new CustomFileDataSource();
        // The playlist is opened and closed first; the bare chunk name "super2.ts" is opened right
        // after it.
        source.open(new DataSpec(Uri.fromFile(new File(folder, "chunklist.m3u8"))));
        source.close();
        source.open(new DataSpec(Uri.parse("super2.ts")));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            read.write(buffer, 0, n);
        }
        source.close();
        // super2.ts holds the second chunk, media_1.ts; reading it through the source gives the
        // server's bytes, so the inversion applied on storing is undone on read.
        assertArrayEquals(download("media/lectures/1001/high/media_1.ts"), read.toByteArray());
        // A chunk named by its full path, read into the buffer past its start, gives the same bytes.
        source.open(new DataSpec(Uri.fromFile(new File(folder, "super2.ts"))));
        read.reset();
        // Reading at offset 10 with length 990 checks that the source fills the buffer from the
        // given offset.
        while ((n = source.read(buffer, 10, buffer.length - 10)) != C.RESULT_END_OF_INPUT) {
            read.write(buffer, 10, n);
        }
        source.close();
        assertArrayEquals(download("media/lectures/1001/high/media_1.ts"), read.toByteArray());
    }

    /** The signed-in main screen, with the downloads chosen in its drawer once the exam is loaded. */
    private ActivityController<GlobalActivity> downloadsFromTheDrawer(Intent main) throws Exception {
        final ActivityController<GlobalActivity> controller = Robolectric.buildActivity(GlobalActivity.class, main).setup();
        waitFor("the first screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The drawer item is chosen only after a first fragment fills content_frame.
                return controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) != null;
            }
        });
        controller.get().onNavigationDrawerItemSelected(MenuOptionsMap.getMenuString(MenuOptions.DOWNLOADS));
        waitFor("the downloads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // The downloads fragment must be resumed, not merely added, before it counts as
                // shown.
                return shown instanceof DownloadedClassroomFragment && shown.isResumed();
            }
        });
        return controller;
    }

    /** Long-presses the first classroom and picks a menu action, confirming it. */
    private void selectFirstAnd(GlobalActivity global, ListView list, int action) throws Exception {
        // The long-click listener is called directly for the first child at position 0; the action
        // is then clicked as a menu item on the activity.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(global).clickMenuItem(action);
        // The chosen action asks for confirmation through the dialog tagged "TAG".
        confirm(global);
    }

    @Test
    public void exportedClassroomsComeBackByImportAfterAReinstallAndDeletedOnesGo() throws Exception {
        String[] account = newAccount(true);
        Intent main = signIn(account[0]);
        downloadLecture(openClassroom(CLASSROOM), 1001);
        leaveClassrooms();
        automaticTime();

        ActivityController<GlobalActivity> global = downloadsFromTheDrawer(main);
        selectFirstAnd(global.get(), downloads(global.get(), 1), R.id.action_export);
        waitFor("the export", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Export reports success only by a toast, so its text is polled.
                return "Export success".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Exported lectures go to a "lectures" folder under the export folder, each in a folder
        // named by its lecture id, with lectures.bin beside them.
        File exported = new File(Device.getExportFolder(app), "lectures");
        assertTrue(new File(exported, "1001/chunklist.m3u8").exists());
        assertTrue(new File(exported, "lectures.bin").exists());
        // The stored path now points into the export folder and the app's own copy is gone.
        assertEquals(new File(exported, "1001").getAbsolutePath(), stored(1001).getCompletePath());
        assertFalse(new File(AppUtils.getLectureFolderName(app, "1001")).exists());
        global.pause().stop().destroy();

        // The app is reinstalled: its database and its own folders go, the shared Downloads stay.
        OpenHelperManager.releaseHelper();
        // The DbHandler singleton field is set to null so the next use builds a new handler over
        // the fresh database.
        Field handler = DbHandler.class.getDeclaredField("dbHandler");
        handler.setAccessible(true);
        handler.set(null, null);
        // Deleting "evlazo.db" and the app's external files folder removes what the test treats as
        // the app's own data.
        app.deleteDatabase("evlazo.db");
        FileUtils.deleteDirectory(app.getExternalFilesDir(null));

        global = downloadsFromTheDrawer(signIn(account[0]));
        // After signing in again the downloads list must be empty, so the data is really gone.
        downloads(global.get(), 0);
        shadowOf(global.get()).clickMenuItem(R.id.action_settings);
        // The settings screen is built from the intent the main screen started for the menu click.
        SettingsActivityNew settings = Robolectric.buildActivity(SettingsActivityNew.class, started(global.get())).setup().get();
        PreferenceFragment preferences = (PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.base);
        Preference importLectures = preferences.findPreference("import_lectures");
        importLectures.getOnPreferenceClickListener().onPreferenceClick(importLectures);
        waitFor("the import", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // DbHandler.isStarted is checked first so stored(1001) is not called before the
                // new handler exists.
                return DbHandler.isStarted() && stored(1001) != null && stored(1001).getStatus() == 3;
            }
        });

        global = downloadsFromTheDrawer(main);
        ListView list = downloads(global.get(), 1);
        // The imported classroom again lists one downloaded lecture.
        assertEquals(1, (int) ((ClassroomDownloaded) list.getAdapter().getItem(0)).getLecturesDownloaded());
        // Turned while asking: the question, made again without its text, closes; asked anew, it deletes.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(global.get()).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        // rotated recreates the activity while the delete question is open.
        final GlobalActivity turned = rotated(global.get());
        waitFor("the question closed", () -> turned.getSupportFragmentManager().findFragmentByTag("TAG") == null);
        // A new main screen is opened for the second delete attempt.
        global = downloadsFromTheDrawer(main);
        list = downloads(global.get(), 1);
        selectFirstAnd(global.get(), list, R.id.action_delete);
        downloads(global.get(), 0);
        // After the confirmed delete the lecture's row stays with status 5 and its exported folder
        // is removed too.
        assertEquals(5, stored(1001).getStatus());
        assertFalse(new File(exported, "1001").exists());
    }
}
