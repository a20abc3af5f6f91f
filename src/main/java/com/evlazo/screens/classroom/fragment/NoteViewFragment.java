/*
 * Shows one lecture note, handed in through setLectureNote before the fragment resumes, and lets
 * the user edit or delete it from the options menu. Editing is a two-press toggle: the first press
 * unlocks the text field, and the second checks the text and saves it. A note flagged dirty is
 * written only to the local database through UpdateNoteTask or NoteDeleteTask. Any other note is
 * first sent to the server with SimpleHttpAgent, and the local task runs from the response
 * callback. Both tasks end by calling navigateBack, and the host is cast to ClassroomActivity in
 * several places, so it must be one.
 */
package com.evlazo.screens.classroom.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.database.tables.NotesDownloaded;
import com.evlazo.models.classroom.LectureNotes;
import com.evlazo.models.classroom.NotesResponse;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.fragment.preferences.ViewPlanDialog;
import com.evlazo.utils.UiWidgetUtils;
import com.evlazo.utils.UrlConstants;

import java.util.Locale;

/**
 * Shows a single lecture note and lets the user edit or delete it.
 * Use the {@link NoteViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NoteViewFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * True once the edit action has been pressed; from then on every press of that action submits
     * the text instead of unlocking the field, since nothing shown sets it back to false.
     */
    private boolean send = false;
    /**
     * Tracks the state shown by pauseVideo's icon: true after an odd number of presses, while the
     * play icon is displayed.
     */
    private boolean pause = false;

    EditText etNoteText;
    TextView tvLectureName;
    TextView tvTime;
    TextView tvBackToClass;

    /**
     * Must be set through setLectureNote before onResume, because updateView reads its fields
     * without a null check.
     */
    private LectureNotes lectureNote;

    private OnFragmentInteractionListener mListener;

    public NoteViewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NoteViewFragment.
     */
    public static NoteViewFragment newInstance(String param1, String param2) {
        NoteViewFragment fragment = new NoteViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // setHasOptionsMenu makes Android call this fragment's onCreateOptionsMenu and
        // onOptionsItemSelected, which is where the edit and delete actions come from.
        setMenuVisibility(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_note_view, container, false);
        etNoteText = (EditText) rootView.findViewById(R.id.tv_note_text);
        // Kept read-only until startEditing switches the fragment into edit mode.
        etNoteText.setEnabled(false);
        tvTime = (TextView) rootView.findViewById(R.id.tv_note_time);
        tvLectureName = (TextView) rootView.findViewById(R.id.tv_note_title);
        tvBackToClass = (TextView) rootView.findViewById(R.id.tv_note_back);
        tvBackToClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the host is not a ClassroomActivity the cast throws, the exception is
                // printed, and navigateBack still runs afterwards.
                try {
                    UiWidgetUtils.hideSoftKeyboard(getActivity());
                    ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
                    classroomActivity.playVideoIfPaused();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                navigateBack();
            }
        });

        return rootView;
    }

    /**
     * Ends the note-taking screen under CourseConsumptionActivity and does nothing under any other
     * host.
     */
    private void navigateBack() {
        if (getActivity() instanceof CourseConsumptionActivity) {
            CourseConsumptionActivity consumptionActivity = (CourseConsumptionActivity) getActivity();
            consumptionActivity.endNoteTaking();
        }
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    /**
     * Runs on every resume, so the views are refilled from lectureNote each time and text typed
     * into the field is overwritten.
     */
    public void updateView() {
        etNoteText.setText(lectureNote.description);
        tvLectureName.setText(lectureNote.lectureName);
        // minutes:seconds, seconds padded to two digits
        String text = String.format(Locale.US, "%d:%02d", lectureNote.videoTime / 60, lectureNote.videoTime % 60);
        tvTime.setText(text);
        // The keyboard is requested even though the field stays disabled until edit mode starts.
        UiWidgetUtils.showSoftkeyboard(getActivity(), etNoteText);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Keeps the reference itself, so the edits and removals below act on the same object the
     * caller passed in.
     */
    public void setLectureNote(LectureNotes lectureNotes) {
        this.lectureNote = lectureNotes;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items already in the menu, so only the note menu's items appear
        // while this fragment is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_note, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateBack();
                break;

            case R.id.action_note_edit:
                startEditing(item);
                break;

            case R.id.action_note_delete:
                deleteNote();
                break;
        }
        // Every selection, including ids not matched above, is reported as handled.
        return true;

    }

    private void deleteNote() {
        // Only shows a confirmation dialog tagged with ClassroomActivity.DELETE_NOTE; the removal
        // itself is done in deleteNoteOkClicked.
        ViewPlanDialog.checkAndShow(getActivity().getSupportFragmentManager(), "Do you want to delete a note", "Delete Note", ClassroomActivity.DELETE_NOTE, null, null, null, false);
    }

    public void deleteNoteOkClicked() {
        // A dirty note is removed from memory and the local database without a server call.
        // Other notes are deleted on the server first.
        if (lectureNote.dirty) {
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            LectureDownloadStatus currentLecture = classroomActivity.getLecture();
            // If the note belongs to the lecture that is open now, it is removed from that
            // lecture's note list.
            if (currentLecture.getLectureId().equals(lectureNote.getLectureId())) {
                currentLecture.getNotes().remove(lectureNote);
            } else {
                // Otherwise the owning lecture is looked up: if it has notes loaded the note is
                // removed from them, if its list is empty only its note count drops by one, and if
                // no lecture is found memory is left unchanged.
                currentLecture = classroomActivity.getLectureFor(lectureNote.lectureId);
                if (currentLecture != null) {
                    if (currentLecture.getNotes().size() > 0) {
                        currentLecture.getNotes().remove(lectureNote);
                    } else {
                        currentLecture.decreaseNoteCountBy(1);
                    }
                }
            }
            NoteDeleteTask noteDeleteTask = new NoteDeleteTask();
            // The database row is deleted and the stored count adjusted on a pool thread, after
            // the in-memory update.
            noteDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lectureNote);
        } else {
            // Same endpoint as the edit below, addressed by note id, but sent with delete().
            String url = UrlConstants.NOTE_UPDATE + lectureNote.id;
            SimpleHttpAgent<NotesResponse> noteSimpleHttpAgent = new SimpleHttpAgent<>(getActivity(), url, new ResponseListener<NotesResponse>() {


                @Override
                public void response(NotesResponse responseObject) {
                    // Runs only from the server's response, so the note stays in memory and in the
                    // database until the server has answered.
                    ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
                    LectureDownloadStatus currentLecture = classroomActivity.getLecture();
                    if (currentLecture.getLectureId().equals(lectureNote.getLectureId())) {
                        currentLecture.getNotes().remove(lectureNote);
                    } else {
                        // the note belongs to another lecture of the classroom
                        currentLecture = classroomActivity.getLectureFor(lectureNote.lectureId);
                        if (currentLecture != null) {
                            if (currentLecture.getNotes().size() > 0) {
                                currentLecture.getNotes().remove(lectureNote);
                                currentLecture.getNoteCount();
                            } else {
                                currentLecture.decreaseNoteCountBy(1);
                            }

                        }
                    }
                    // The local removal matches the dirty branch, once the server delete has
                    // returned.
                    NoteDeleteTask noteDeleteTask = new NoteDeleteTask();
                    noteDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lectureNote);
                }
            }, NotesResponse.class);
            noteSimpleHttpAgent.delete();
        }
    }
    /**
     * The first call enters edit mode and later calls check and save the text. Example: with
     * description "Intro", the text "Intro " is rejected as unchanged because both sides are
     * trimmed, and "Hi" is rejected as too short.
     */
    private void startEditing(MenuItem item) {
        if (send) {
            if (etNoteText.getText().toString().trim().equals(lectureNote.description.trim())) {
                etNoteText.setError("Please edit some text");
            } else {
                // Needs at least four characters, counted on the untrimmed text.
                if (etNoteText.getText().toString().length() > 3) {
                    // Assigned before either branch, so the local save and the PUT body both carry
                    // the new text.
                    lectureNote.description = etNoteText.getText().toString();
                    if (lectureNote.dirty) {
                        UpdateNoteTask updateNoteTask = new UpdateNoteTask();
                        updateNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lectureNote);
                    } else {
                        // A note known to the server is updated with a PUT of the whole note to
                        // NOTE_UPDATE plus its id.
                        String url = UrlConstants.NOTE_UPDATE + lectureNote.id;
                        SimpleHttpAgent<LectureNotes> noteSimpleHttpAgent = new SimpleHttpAgent<>(getActivity(), url, new ResponseListener<LectureNotes>() {


                            @Override
                            public void response(LectureNotes responseObject) {
                                // The server's text, time and image replace the local values
                                // before the note is saved locally.
                                lectureNote.description = responseObject.description;
                                lectureNote.videoTime = responseObject.videoTime;
                                lectureNote.imageUrl = responseObject.imageUrl;

                                UiWidgetUtils.hideSoftKeyboard(getActivity());
                                UpdateNoteTask updateNoteTask = new UpdateNoteTask();
                                updateNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lectureNote);
                            }
                        }, LectureNotes.class);
                        noteSimpleHttpAgent.put(lectureNote);
                    }
                } else {
                    etNoteText.setError("Please write some text");
                }
            }
        } else {
            // On entering edit mode the edit icon becomes a send icon, and the field is unlocked
            // and focused.
            item.setIcon(R.mipmap.ic_send_black_24dp);
            etNoteText.setEnabled(true);
            etNoteText.requestFocus();
            UiWidgetUtils.showSoftkeyboard(getActivity(), etNoteText);
            send = true;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Each press flips pause and the icon, but pauseLecture is called on every press, whichever
     * way the flag turned.
     */
    private void pauseVideo(MenuItem menuItem) {
        // set icon to play to user

        if (!pause) {
            menuItem.setIcon(R.mipmap.ic_play_circle_outline_black);
            pause = true;
        } else {
            menuItem.setIcon(R.mipmap.ic_pause_circle_outline_black_24dp);
            pause = false;
        }
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        classroomActivity.pauseLecture();

    }

    /**
     * Saves the note in the local database, then leaves the note screen.
     */
    class UpdateNoteTask extends AsyncTask<LectureNotes, Integer, LectureNotes> {
        long classroomId;
        String classroomName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The classroom id and name are read from the activity on the main thread, before the
            // background step, and attached to the stored row.
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            ClassroomDownloaded classroomDownloaded = classroomActivity.getmClassroom();
            classroomId = classroomDownloaded.getId();
            classroomName = classroomDownloaded.getName();
        }

        @Override
        protected LectureNotes doInBackground(LectureNotes... params) {
            LectureNotes note = params[0];
            // The database handler is started here if no earlier code has started it.
            if (!DbHandler.isStarted()) {
                DbHandler.start(getActivity());
            }
            DbHandler dbHandler = DbHandler.getDbHandler();
            // The note's dirty flag is passed into the stored row.
            NotesDownloaded notesDownloaded = new NotesDownloaded(note, note.dirty);
            notesDownloaded.classroomId = classroomId;
            notesDownloaded.classroomName = classroomName;
            dbHandler.saveNotesDownladed(notesDownloaded);
            return note;
        }

        @Override
        protected void onPostExecute(LectureNotes lectureNotes) {
            super.onPostExecute(lectureNotes);
            navigateBack();
        }
    }
    /**
     * Deletes the note's row and passes -1 for its lecture's stored note count in the same
     * background step, then leaves the note screen.
     */
    class NoteDeleteTask extends AsyncTask<LectureNotes, Integer, LectureNotes> {

        @Override
        protected LectureNotes doInBackground(LectureNotes... params) {
            LectureNotes note = params[0];
            if (!DbHandler.isStarted()) {
                DbHandler.start(getActivity());
            }
            DbHandler dbHandler = DbHandler.getDbHandler();
            NotesDownloaded notesDownloaded = new NotesDownloaded(note, note.dirty);

            dbHandler.deleteNote(notesDownloaded);
            dbHandler.updateNoteCountInDataBaseForLecture(note.lectureId, -1);
            return note;
        }

        @Override
        protected void onPostExecute(LectureNotes lectureNotes) {
            super.onPostExecute(lectureNotes);
            navigateBack();
        }
    }
}
