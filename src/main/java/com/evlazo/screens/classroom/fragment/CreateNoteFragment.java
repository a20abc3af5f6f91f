/*
 * Lets the user type a note on the current lecture and posts it to the server, stamped with the
 * video position. The send icon shows only while the text is longer than two characters; tapping
 * it or pressing Enter calls sendTheDataToServer. A successful reply stores the server's note,
 * while a failed request stores the local note marked dirty. In both cases updateNotes appends the
 * note to the lecture and starts NotesCreateTask. That task writes the note to the database,
 * raises the lecture's note count by one, and then closes the note screen.
 */
package com.evlazo.screens.classroom.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.database.tables.NotesDownloaded;
import com.evlazo.models.classroom.LectureNotes;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.utils.UrlConstants;

public class CreateNoteFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private long lectureId;
    private String lectureName;
    private ImageView ivSend;
    private ImageView ivClose;
    private EditText etNoteText;

    ResponseListener<LectureNotes> lectureNotesResponseListener = new ResponseListener<LectureNotes>() {
        @Override
        public void response(LectureNotes responseObject) {
            updateNotes(responseObject, false);
        }
    };


    public CreateNoteFragment() {
        // Required empty public constructor
    }

    /**
     * param1 is stored as a long and read back in onCreate as lectureId; param2 goes to mParam2.
     */
    public static CreateNoteFragment newInstance(long param1, String param2) {
        CreateNoteFragment fragment = new CreateNoteFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lectureId = getArguments().getLong(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_note, container, false);

        ivSend = (ImageView) rootView.findViewById(R.id.iv_note_send);
        etNoteText = (EditText)rootView.findViewById(R.id.et_note_create);

        etNoteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same threshold as sendTheDataToServer: three or more characters show the send
                // icon. For example, "ok" keeps it hidden and "ok!" shows it.
                if(s!= null && s.toString().length() > 2){
                    ivSend.setVisibility(View.VISIBLE);
                }else{
                    ivSend.setVisibility(View.INVISIBLE);
                }
            }
        });


        etNoteText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter sends. Returning false lets the EditText still handle
                // the key itself.
                if(event != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            sendTheDataToServer();
                        }
                    }
                }
                return false;
            }
        });


        ivSend.setVisibility(View.INVISIBLE);
        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTheDataToServer();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the note field takes focus and the soft keyboard opens.
        etNoteText.requestFocus();
        showSoftkeyboard(getActivity(),etNoteText);
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the window token of whatever view has focus. A null activity is skipped.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void showSoftkeyboard(Activity activity, View view){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    private void sendTheDataToServer() {
        // The send icon is hidden before the length check, so it is hidden even when a short note
        // is rejected.
        ivSend.setVisibility(View.INVISIBLE);
        if(etNoteText.getText().toString().length() < 3){
            return;
        }
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        String postNoteUrl = UrlConstants.POST_NOTES;
        final LectureDownloadStatus lecture = classroomActivity.getLecture();
        if(lecture == null) {
            return;
        }
        final LectureNotes lectureNotes = new LectureNotes();
        // The video time is converted from milliseconds to whole seconds and used as both id and
        // videoTime. For example, 95,500 ms becomes 95.
        int lectureTime = (int)(getTimeOfLecture()/1000);
        lectureNotes.id = lectureTime;
        lectureNotes.description = etNoteText.getText().toString();
        lectureNotes.lectureId = lecture.getLectureId();
        lectureNotes.lectureName = lecture.getLectureName();
        lectureNotes.videoTime = lectureTime;
        // String.replace swaps every "?" in the URL template for the lecture id.
        postNoteUrl = postNoteUrl.replace("?",lecture.getLectureId().toString());


        SimpleHttpAgent<LectureNotes> notesSimpleHttpAgent = new SimpleHttpAgent<>(getActivity(), postNoteUrl, new ResponseListener<LectureNotes>() {
            @Override
            public void response(LectureNotes responseObject) {
                updateNotes(responseObject, false, lecture);
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int statusCode, String statusMessage) {
                // On failure, the locally built note is kept and flagged dirty (isDirty true); a
                // success stores the server's copy with isDirty false.
                updateNotes(lectureNotes,true,lecture);
            }
        }, LectureNotes.class);

        notesSimpleHttpAgent.post(lectureNotes);
    }

    /**
     * Stores a note under whatever lecture the activity has as current, but only while the
     * fragment is attached.
     */
    void updateNotes(LectureNotes note, boolean isDirty){
        if(isAdded()) {
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            LectureDownloadStatus lecture = classroomActivity.getLecture();
            updateNotes(note, isDirty, lecture);
        }
    }

    /**
     * Stores the note under the given lecture; dropped when the fragment is detached.
     */
    private void updateNotes(LectureNotes note, boolean isDirty, LectureDownloadStatus lecture){
        if(isAdded()) {
            if (lecture == null) {
                return;
            }

            // The note takes the lecture's name and id, overwriting any values it already had,
            // before it joins the lecture's in-memory list.
            note.lectureName = lecture.getLectureName();
            note.lectureId = lecture.getLectureId();
            lecture.getNotes().add(note);
            lecture.getNoteCount();
            // The database record also carries the lecture's classroom id and name.
            NotesDownloaded notesDownloaded = new NotesDownloaded(note, isDirty);
            notesDownloaded.setClassroomId(lecture.classroomId);
            notesDownloaded.setClassroomName(lecture.classroomName);
            //save in database
            NotesCreateTask notesCreateTask = new NotesCreateTask();
            notesCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,notesDownloaded);
        }
    }

    /**
     * Returns the host activity's video time; the caller treats it as milliseconds. Returns 0 when
     * the host is not a ClassroomActivity.
     */
    long getTimeOfLecture() {
        long videoTime = 0;
        if (getActivity() instanceof ClassroomActivity) {
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            videoTime = classroomActivity.getTimeOfVideo();
        }
        return videoTime;
    }


    private void closeCurrentFragment(){
        if(isAdded()){
            hideSoftKeyboard(getActivity());
            // Only a CourseConsumptionActivity host is told to end note taking; other hosts just
            // have the keyboard hidden.
            if (getActivity() instanceof CourseConsumptionActivity) {
                CourseConsumptionActivity courseConsumptionActivity = (CourseConsumptionActivity) getActivity();
                courseConsumptionActivity.endNoteTaking();
            }
        }
    }

    class NotesCreateTask extends AsyncTask<NotesDownloaded, Integer, Boolean> {


        @Override
        protected Boolean doInBackground(NotesDownloaded... params) {

            // Starts the database handler if it is not running, then saves the note and adds 1 to
            // that lecture's stored note count.
            if(!DbHandler.isStarted()){
                DbHandler.start(getContext());
            }
            NotesDownloaded notesDownloaded = params[0];
            DbHandler dbHAndler = DbHandler.getDbHandler();
            dbHAndler.saveNotesDownladed(notesDownloaded);
            dbHAndler.updateNoteCountInDataBaseForLecture(notesDownloaded.lectureId,1);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the UI thread once the save finishes, so the note screen closes only after
            // the note is stored.
            closeCurrentFragment();

        }
    }

}
