/*
 * Tests notes written over the playing lecture: writing one at the video's current time, viewing,
 * editing and deleting it through the toolbar menu, and writing one while the server cannot be
 * reached. Notes are written in a CreateNoteFragment and opened in a NoteViewFragment, both placed
 * over the video, and the notes tab lists them. Server state is read through the notes API with a
 * separate login; notes written offline stay in the local database as dirty notes until
 * NoteUpdateService uploads them. writeNoteOffline swaps the JVM-wide ProxySelector and restores
 * it before it returns.
 */
package com.evlazo.classroom;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.fragment.CreateNoteFragment;
import com.evlazo.screens.classroom.fragment.NoteViewFragment;
import com.evlazo.screens.classroom.fragment.NotesFragment;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;
import com.evlazo.screens.classroom.service.NoteUpdateService;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotesTest extends AppTest {

    /**
     * The note editor and the note viewer are both put in this container, so callers cast what it
     * holds.
     */
    static Fragment overVideo(CourseConsumptionActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_over_lecture_fragment_container);
    }

    /** Writes a note from the notes tab, at the video's current time, and waits until it is stored. */
    static void writeNote(final CourseConsumptionActivity activity, String text) throws Exception {
        // Tapping the tab's write text queues the editor; executePendingTransactions commits it at
        // once so overVideo finds it.
        ClassroomTest.tab(activity, NotesFragment.class).getView().findViewById(R.id.tv_class_notes).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        final Fragment create = overVideo(activity);
        assertTrue(create instanceof CreateNoteFragment);
        EditText field = (EditText) create.getView().findViewById(R.id.et_note_create);
        // The field the note screen focused is what the device reports as focused (Robolectric
        // reports none unless told).
        assertTrue(field.isFocused());
        Shadows.shadowOf(activity).setCurrentFocus(field);
        // With two characters the send icon stays hidden and with the full text it shows, so the
        // icon follows the text's length.
        field.setText("ab");
        assertEquals(View.INVISIBLE, create.getView().findViewById(R.id.iv_note_send).getVisibility());
        field.setText(text);
        assertEquals(View.VISIBLE, create.getView().findViewById(R.id.iv_note_send).getVisibility());
        // Sending stores the note and removes the editor; a removed fragment's getFragmentManager
        // returns null, which is what the wait watches.
        create.getView().findViewById(R.id.iv_note_send).performClick();
        waitFor("the note stored and its screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return create.getFragmentManager() == null;
            }
        });
    }

    /** The notes tab's row of the open lecture's note with this text, laid out. */
    static View noteRow(CourseConsumptionActivity activity, final String text) throws Exception {
        final ExpandableListView list = (ExpandableListView) ClassroomTest.tab(activity, NotesFragment.class)
                .getView().findViewById(R.id.elv_class_notes);
        final View[] row = new View[1];
        waitFor("the note " + text + " in the notes tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Layout runs inside the poll, because rows appear only after the list's data
                // changes and the list has children only once laid out.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 3000);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView note = (TextView) list.getChildAt(i).findViewById(R.id.tv_lecture_note);
                    // If several rows carry the text, the last one laid out is kept.
                    if (note != null && note.getText().toString().equals(text)) {
                        row[0] = list.getChildAt(i);
                    }
                }
                return row[0] != null;
            }
        });
        return row[0];
    }

    static NoteViewFragment openNote(CourseConsumptionActivity activity, String text) throws Exception {
        ExpandableListView list = (ExpandableListView) ClassroomTest.tab(activity, NotesFragment.class)
                .getView().findViewById(R.id.elv_class_notes);
        View row = noteRow(activity, text);
        int position = list.getPositionForView(row);
        // performItemClick runs the list's own click handling with the row's flat position and id,
        // which opens the viewer.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        activity.getSupportFragmentManager().executePendingTransactions();
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tb_course);
        // The viewer adds its edit and delete items to the toolbar, so their presence marks it as
        // ready.
        waitFor("the note's menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toolbar.getMenu().findItem(R.id.action_note_edit) != null;
            }
        });
        // The viewer sits in the same container the editor used.
        return (NoteViewFragment) overVideo(activity);
    }

    /**
     * Runs the menu item's action as a tap on it would.
     */
    static void menu(CourseConsumptionActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.tb_course)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Waits until the shown fragment has left its manager, which is how a note screen closes.
     */
    static void closed(final CourseConsumptionActivity activity, final Fragment shown) throws Exception {
        waitFor("the note screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.getFragmentManager() == null;
            }
        });
    }

    /**
     * Reads the classroom's notes as the server holds them, with a token from a separate login, so
     * local and queued notes do not count.
     */
    static JsonNode serverNotes(String[] account, long classroomId) throws Exception {
        return api("GET", "api/v1/classrooms/" + classroomId + "/notes", ClassroomTest.token(account), null);
    }

    @Test
    public void noteAtTheVideoTimeIsViewedEditedAndDeleted() throws Exception {
        String[] account = newAccount(true);
        CourseConsumptionActivity activity = ClassroomTest.openFromStudy(account, 501);
        PlaybackTest.playing(activity, PlaybackTest.stream(1001, "high"));
        // 65000 ms of simulated playback puts the video at 65 seconds.
        PlaybackTest.watch(65000);

        writeNote(activity, "Assets equal liabilities plus capital");
        JsonNode notes = serverNotes(account, 501);
        assertEquals(1, notes.size());
        assertEquals("Assets equal liabilities plus capital", notes.get(0).path("description").asText());
        // videoTime is in whole seconds: 65000 ms gives 65, which the viewer shows as 1:05.
        assertEquals(65, notes.get(0).path("videoTime").asLong());
        assertEquals(1001, notes.get(0).path("lectureId").asLong());

        // Viewing it: its text, lecture and time.
        NoteViewFragment view = openNote(activity, "Assets equal liabilities plus capital");
        assertEquals("Assets equal liabilities plus capital", ((TextView) view.getView().findViewById(R.id.tv_note_text)).getText().toString());
        assertEquals("What accounting is", ((TextView) view.getView().findViewById(R.id.tv_note_title)).getText().toString());
        assertEquals("1:05", ((TextView) view.getView().findViewById(R.id.tv_note_time)).getText().toString());

        // Editing: the first tap opens the text, the second sends it.
        menu(activity, R.id.action_note_edit);
        EditText text = (EditText) view.getView().findViewById(R.id.tv_note_text);
        assertTrue(text.isEnabled());
        menu(activity, R.id.action_note_edit);
        // Sending the unchanged text sets an error on the field and keeps the viewer open.
        assertEquals("Please edit some text", text.getError().toString());
        text.setText("Assets = liabilities + capital");
        // The third tap sends the changed text and closes the viewer.
        menu(activity, R.id.action_note_edit);
        closed(activity, view);
        assertEquals("Assets = liabilities + capital", serverNotes(account, 501).get(0).path("description").asText());

        // Deleting, after confirming.
        view = openNote(activity, "Assets = liabilities + capital");
        menu(activity, R.id.action_note_delete);
        // The delete confirmation reuses ViewPlanDialog under the shared tag.
        Dialog confirm = JoinTest.dialog(activity, ViewPlanDialog.class);
        confirm.findViewById(R.id.bt_select).performClick();
        closed(activity, view);
        assertEquals(0, serverNotes(account, 501).size());
    }

    /** Makes the server unreachable for the app: every connection goes to a port nothing listens on. */
    static ProxySelector unreachable() throws IOException {
        // Binding port 0 makes the system pick a free port; closing it at once leaves a port with
        // no listener, so connections to it are refused.
        ServerSocket socket = new ServerSocket(0);
        final int closedPort = socket.getLocalPort();
        socket.close();
        // The current selector is returned so the caller can put it back.
        ProxySelector reachable = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, the server's included, is sent to an HTTP proxy at that port, for
                // clients that consult the default selector.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", closedPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return reachable;
    }

    /**
     * Writes a note while the server cannot be reached, then the server can be reached again and
     * the user taps RETRY on the no-connection dialog.
     */
    static void writeNoteOffline(String[] account, CourseConsumptionActivity activity, String text) throws Exception {
        ProxySelector reachable = unreachable();
        try {
            // The finally restores reachability even if writing the note fails, since the selector
            // is shared by the whole JVM.
            writeNote(activity, text);
        } finally {
            ProxySelector.setDefault(reachable);
        }
        // The note is kept locally as the one dirty note, and the server has none yet.
        assertEquals(1, DbHandler.getDbHandler().getAllDirtyNotes().size());
        assertEquals(0, serverNotes(account, 501).size());
        // The notes tab still lists the note, from the local copy.
        noteRow(activity, text);
        // The no-connection dialog is found under its class's simple name as tag.
        final DialogFragment noNet = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NoNetDialogFragment.class.getSimpleName());
        // A 20 ms frame lets the shown dialog create its buttons before one is clicked.
        PlaybackTest.watch(20);
        ((AlertDialog) noNet.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The wait checks that the dialog fragment has left the manager after the button.
        waitFor("the no-connection dialog closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !noNet.isAdded();
            }
        });
    }

    static void uploadDirtyNotes(CourseConsumptionActivity activity) throws Exception {
        // Creates the service and calls onStartCommand with flags 0 and start id 1 directly, since
        // Robolectric runs no started service on its own.
        Robolectric.buildService(NoteUpdateService.class, new Intent(activity, NoteUpdateService.class)).create().startCommand(0, 1);
        waitFor("the note uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An empty dirty list means every queued note has been handled.
                return DbHandler.getDbHandler().getAllDirtyNotes().isEmpty();
            }
        });
    }

    @Test
    public void noteWrittenWhileTheServerCannotBeReachedIsUploadedLater() throws Exception {
        String[] account = newAccount(true);
        CourseConsumptionActivity activity = ClassroomTest.openFromStudy(account, 501);
        PlaybackTest.playing(activity, PlaybackTest.stream(1001, "high"));
        // Ten seconds in, so the offline note's stored time is 10.
        PlaybackTest.watch(10000);
        // The service the classroom screen starts uploads the note.
        writeNoteOffline(account, activity, "Journal comes before ledger");
        uploadDirtyNotes(activity);
        JsonNode notes = serverNotes(account, 501);
        assertEquals(1, notes.size());
        assertEquals("Journal comes before ledger", notes.get(0).path("description").asText());
        assertEquals(10, notes.get(0).path("videoTime").asLong());
    }

    @Test
    public void noteWrittenWhileTheServerCannotBeReachedAndDeletedIsNeverUploaded() throws Exception {
        String[] account = newAccount(true);
        CourseConsumptionActivity activity = ClassroomTest.openFromStudy(account, 501);
        PlaybackTest.playing(activity, PlaybackTest.stream(1001, "high"));
        PlaybackTest.watch(10000);
        writeNoteOffline(account, activity, "Journal comes before ledger");
        // The locally stored note is opened and deleted before any upload runs.
        NoteViewFragment view = openNote(activity, "Journal comes before ledger");
        menu(activity, R.id.action_note_delete);
        JoinTest.dialog(activity, ViewPlanDialog.class).findViewById(R.id.bt_select).performClick();
        closed(activity, view);
        // The upload run then has nothing to send, and the notes API stays empty.
        uploadDirtyNotes(activity);
        assertEquals(0, serverNotes(account, 501).size());
    }
}
