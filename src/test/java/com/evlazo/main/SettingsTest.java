/*
 * Opens the settings screen from the drawer and walks through its preferences one by one, checking
 * each against the state it changes: the download folder in Device, the default shared
 * preferences, the tour flags, started intents, dialogs and services. The single test shares one
 * SettingsFragment, taken once the fragment manager holds it. Every tap goes through click, which
 * finds a row by preference key and performs an item click on the fragment's ListView. The steps
 * must run in this order because later checks read the latest toast, the next started intent or
 * the next started service, and earlier steps produce those too.
 */
package com.evlazo.main;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.screens.classroom.activity.preferences.SettingsActivityNew;
import com.evlazo.screens.classroom.fragment.preferences.SettingsFragment;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.services.ImportOldLecturService;
import com.evlazo.utils.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    @Test
    public void preferencesAreShownAndSavedAndTheActionsRun() throws Exception {
        String[] account = newAccount(true);
        final GlobalActivity main = Robolectric.buildActivity(GlobalActivity.class, signIn(account[0])).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // A download folder chosen earlier on a card that is no longer there.
        File gone = new File(app.getCacheDir(), "card/evlazo");
        // setSpDir must report success, so the folder that goes missing is really recorded before
        // the settings screen opens.
        assertTrue(Device.setSpDir(app, gone.getPath()));
        StudyTest.tapDrawerRow(main, "Settings");
        // StudyTest.started polls until the drawer's choice has started a screen.
        Intent intent = StudyTest.started(main);
        assertEquals(SettingsActivityNew.class.getName(), intent.getComponent().getClassName());
        final SettingsActivityNew settings = Robolectric.buildActivity(SettingsActivityNew.class, intent).setup().get();
        // A one-slot array carries the fragment out of the anonymous Callable, which can only
        // capture final locals.
        final SettingsFragment[] fragment = new SettingsFragment[1];
        waitFor("the settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                fragment[0] = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.base);
                // Finding the fragment is not enough: its ListView must also exist before click
                // can find rows.
                return fragment[0] != null && fragment[0].getListView() != null;
            }
        });
        SettingsFragment prefs = fragment[0];

        // The lost folder falls back to the internal storage's.
        assertEquals("It seems like selected location has been unmounted, using default internal storage", ShadowToast.getTextOfLatestToast());
        // The fallback folder is the app's external files directory with "/evlazo" appended.
        String internal = app.getExternalFilesDir(null).getAbsolutePath();
        assertEquals(internal + "/evlazo", Device.getSpDir(app));
        ListPreference location = (ListPreference) prefs.findPreference("select_download_location");
        // The summary names the storage in use, here the internal one.
        assertTrue(location.getSummary().toString().startsWith("Internal Storage ("));
        // Choosing it from the list keeps it.
        click(prefs, "select_download_location");
        // The tap opens the ListPreference's dialog, which is the latest AlertDialog.
        final AlertDialog locations = ShadowAlertDialog.getLatestAlertDialog();
        waitFor("the list of locations on screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the dialog to reach the screen before its list is counted.
                return locations.getWindow().getDecorView().isAttachedToWindow();
            }
        });
        // Only one storage location is offered here, so index 0 is the internal folder.
        assertEquals(1, locations.getListView().getCount());
        shadowOf(locations).clickOnItem(0);
        waitFor("the chosen location", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The dialog closing marks the choice as applied.
                return !locations.isShowing();
            }
        });
        assertEquals("preference changed successfully", ShadowToast.getTextOfLatestToast());
        // Choosing the folder already in use leaves the path unchanged.
        assertEquals(internal + "/evlazo", Device.getSpDir(app));

        // The flags the downloader and the player read.
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
        // Only play_downloaded_videos starts checked. Each click must flip the box, and the stored
        // value must flip with it.
        for (String key : new String[]{"download_on_wifi_only", "save_data", "play_base_line", "play_downloaded_videos"}) {
            boolean before = ((CheckBoxPreference) prefs.findPreference(key)).isChecked();
            assertEquals(key, key.equals("play_downloaded_videos"), before);
            click(prefs, key);
            // The default passed is the old value, so a key that was never written reads as
            // unchanged and fails the check.
            assertEquals(key, !before, stored.getBoolean(key, before));
        }

        // Send logs mails the log files.
        File log = new File(Device.getLogFolder(), "app.log");
        log.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so exists covers a file left
        // from an earlier run.
        assertTrue(log.createNewFile() || log.exists());
        click(prefs, "send_logs");
        // send_logs starts a chooser that wraps the mail intent.
        Intent chooser = nextStarted(settings);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the first attached file is checked, and it must be the log just created.
        assertEquals(Uri.fromFile(log), files.get(0));

        // Retake guided tour clears what the classroom tours read.
        SharedPreferences tours = app.getSharedPreferences("tour_shown", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flags are stored before the click.
        tours.edit().putBoolean("is_join_tour_shown", true).putBoolean("is_chat_tour_shown", true).commit();
        click(prefs, "retake_guided_tour");
        assertEquals("you can retake guided tour now", ShadowToast.getTextOfLatestToast());
        // Reading with a default of false passes whether the flag was removed or set to false.
        assertFalse(tours.getBoolean("is_join_tour_shown", false));
        assertFalse(tours.getBoolean("is_chat_tour_shown", false));

        // Export goes to the downloads screen to pick the classrooms.
        click(prefs, "export_lectures");
        Intent export = nextStarted(settings);
        assertEquals(GlobalActivity.class.getName(), export.getComponent().getClassName());
        // The showFragment extra tells GlobalActivity which screen to show, here Downloads.
        assertEquals("Downloads", export.getStringExtra("showFragment"));

        // Import reads the export folder behind a progress dialog.
        click(prefs, "import_lectures");
        // The progress dialog is the latest dialog right after the click, and its closing marks
        // the end of the import.
        final ProgressDialog importing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Importing data ...", shadowOf(importing).getMessage().toString());
        waitFor("the import", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !importing.isShowing();
            }
        });
        // Draining the queue means the next read returns only the service that the following tap
        // starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services started earlier (sign-in, main screen)
        }
        click(prefs, "import_old_lectures");
        // import_old_lectures starts ImportOldLecturService rather than a screen.
        assertEquals(ImportOldLecturService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Taps the preference's row in the settings list. */
    private static void click(SettingsFragment prefs, String key) {
        // Rows are matched through the ListView's adapter by preference key, not by title.
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // getView builds a row view for the click. The first matching row wins, and the
                // method returns.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // A key with no row fails the test at once.
        throw new AssertionError("no preference " + key);
    }
}
