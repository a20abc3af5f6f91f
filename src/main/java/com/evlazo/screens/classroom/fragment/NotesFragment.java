/*
 * Lists the classroom's notes grouped by lecture in an expandable list, and opens a note when one
 * is tapped. Each resume and each onViewVisible call runs NotesDownloadTask, which reads the
 * grouped notes from the local database on a pool thread and hands them to updateNotesList on the
 * main thread. The first result creates a NoteExpandableAdapter and hides the plain list, and
 * later results refill that same adapter. The view registers itself with the host
 * ClassroomActivity when created, and taps hand control back to the activity through
 * startNoteTaking.
 */
package com.evlazo.screens.classroom.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.segment.analytics.Properties;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.database.tables.NotesDownloaded;
import com.evlazo.models.classroom.LectureNotes;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.ClassroomActivity;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.classroom.adapter.NoteExpandableAdapter;
import com.evlazo.screens.classroom.contract.UpdateOnVisibleListener;
import com.evlazo.utils.UrlConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the notes of the classroom, grouped by lecture.
 * use the {@link NotesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotesFragment extends Fragment implements UpdateOnVisibleListener {
    /**
     * Argument key for the lecture id, written by newInstance and read in onCreate.
     */
    protected static final String LECTURE_ID = "lecture_id";
    /**
     * When true, notes are loaded even if the current lecture has no notes list in memory; the
     * offline subclass sets it.
     */
    protected boolean isOffline = false;

    /**
     * Stays 0 when the fragment was created without arguments.
     */
    protected long mLectureId;
    ListView mLectureNotesList;
    ExpandableListView mLectureNotesExpandableList;

    TextView mNoteTakingEditText;
    private OnFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NotesFragment() {
    }

    @SuppressWarnings("unused")
    public static NotesFragment newInstance(long lectureId) {
        NotesFragment fragment = new NotesFragment();
        Bundle args = new Bundle();
        args.putLong(LECTURE_ID, lectureId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLectureId = getArguments().getLong(LECTURE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notes, container, false);
        mLectureNotesList = (ListView) view.findViewById(R.id.lv_class_notes);
        mLectureNotesExpandableList = (ExpandableListView) view.findViewById(R.id.elv_class_notes);
        // Replaces the default expand arrow with the app's state drawable.
        mLectureNotesExpandableList.setGroupIndicator(getResources().getDrawable(R.drawable.group_state_list));
        mNoteTakingEditText = (TextView) view.findViewById(R.id.tv_class_notes);
        mLectureNotesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(view, position, id);
            }
        });

        mLectureNotesExpandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
               onChildItemClick(v, groupPosition, childPosition, id);
                // Returning true marks the click as handled.
                return true;
            }
        });
        mNoteTakingEditText.setClickable(true);
        mNoteTakingEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an empty note editor; the note argument is null because no existing note
                // is passed.
                if (getActivity() instanceof CourseConsumptionActivity) {
                    ((CourseConsumptionActivity) getActivity()).startNoteTaking(true, null);
                }
            }
        });
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        // Registers this fragment with the activity; the cast fails under any other host.
        classroomActivity.setNoteFragment(this);
        return view;
    }

    protected void onChildItemClick(View v, int groupPosition, int childPosition, long id) {
        if (getActivity() instanceof ClassroomActivity) {
            // Clicks that arrive before the first load has set an adapter are ignored.
            if(mLectureNotesExpandableList.getExpandableListAdapter()!=null) {
                ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
                NoteExpandableAdapter noteExpandableAdapter = (NoteExpandableAdapter) mLectureNotesExpandableList.getExpandableListAdapter();
                NotesDownloaded notesDownloaded = (NotesDownloaded) noteExpandableAdapter.getChild(groupPosition, childPosition);
                // Sends a click event carrying the note id and its lecture's id and name.
                SegmentIOUtils.sendClickEvent(getActivity(), "Clicked on Note",
                        new Properties().putValue("NOTE_ID", notesDownloaded.getId())
                                .putValue("LINK_ID", notesDownloaded.getLectureId())
                                .putValue("LECTURE_ID", notesDownloaded.getLectureId())
                                .putValue("LECTURE_NAME", notesDownloaded.getLectureName()));

                // The stored row is turned into a LectureNotes and handed to the activity as an
                // existing note, with false as the first argument.
                LectureNotes lectureNote = new LectureNotes(notesDownloaded);
                classroomActivity.startNoteTaking(false, lectureNote);
            }
        }
    }

    /**
     * Hides the keyboard using the window token of the view that currently has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Posts a new note built from the note-taking text at the current video position, then adds
     * the server's copy to the lecture. Example: with the video at 95,400 ms the note gets
     * videoTime 95, because integer division drops the fraction.
     */
    private void storeNote() {
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        LectureDownloadStatus lecture = classroomActivity.getLecture();
        if (lecture != null) {
            LectureNotes lectureNotes = new LectureNotes();
            lectureNotes.id = 0l;
            lectureNotes.description = mNoteTakingEditText.getText().toString();
            lectureNotes.lectureId = lecture.getLectureId();
            lectureNotes.lectureName = lecture.getLectureName();
            lectureNotes.videoTime = (getTimeOfLecture() / 1000);
            // Every "?" in the POST_NOTES template is replaced with the lecture id, since
            // String.replace substitutes all occurrences.
            String urlToPost = UrlConstants.POST_NOTES.replace("?", lecture.getLectureId()
                    .toString());
            SimpleHttpAgent<LectureNotes> notesSimpleHttpAgent = new SimpleHttpAgent<LectureNotes>(
                    getActivity(), urlToPost, new ResponseListener<LectureNotes>() {
                @Override
                public void response(LectureNotes responseObject) {

                    ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
                    // The lecture is read again when the response arrives; the server's note takes
                    // that lecture's name and id, is added to its notes, and the list is reloaded.
                    LectureDownloadStatus lecture = classroomActivity.getLecture();

                    if (lecture != null) {
                        responseObject.lectureName = lecture.getLectureName();
                        responseObject.lectureId = lecture.getLectureId();
                        lecture.getNotes().add(responseObject);
                        updateNotes();
                        hideSoftKeyboard(getActivity());

                    }
                }
            }, LectureNotes.class
            );
            notesSimpleHttpAgent.post(lectureNotes);
        }
    }

    /**
     * Playback position from the activity, which storeNote divides by 1000, or 0 when the host is
     * not a ClassroomActivity.
     */
    long getTimeOfLecture() {
        long videoTime = 0;
        if (getActivity() instanceof ClassroomActivity) {
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            videoTime = classroomActivity.getTimeOfVideo();
        }
        return videoTime;
    }

    private void onItemClicked(View view, int position, long id) {
        if (getActivity() instanceof ClassroomActivity) {
            ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
            // The plain list's adapter is expected to be an ArrayAdapter holding LectureNotes.
            ArrayAdapter arrayAdapter = (ArrayAdapter) mLectureNotesList.getAdapter();
            LectureNotes notesDownloaded = (LectureNotes) arrayAdapter.getItem(position);
            classroomActivity.startNoteTaking(false, notesDownloaded);
        }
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onViewVisible() {
        updateNotes();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateNotes();
    }

    /**
     * Nothing is loaded when there is no current lecture, or when its notes are not in memory and
     * the fragment is online.
     */
    public void updateNotes() {
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        LectureDownloadStatus lecture = classroomActivity.getLecture();
        if (lecture != null) {
            if (lecture.notes != null ||
                    isOffline) {
                NotesDownloadTask notesDownloadTask =
                        new NotesDownloadTask(lecture, isOffline);
                // The thread pool executor lets this load run in parallel instead of waiting
                // behind other AsyncTasks.
                notesDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lecture);
                return;
            }
        }
    }

    /**
     * Reads the grouped notes off the main thread and keeps them in a field for onPostExecute,
     * while its own result is the lecture's in-memory notes.
     */
    class NotesDownloadTask extends AsyncTask<LectureDownloadStatus, Integer, ArrayList> {
        List<NotesDownloaded> downloadedNotes;
        List<List<NotesDownloaded>> classroomNotesDownloaded;
        boolean isOffline = false;

        public NotesDownloadTask(LectureDownloadStatus lecture, boolean isOffline) {
            this.isOffline = isOffline;
        }

        public NotesDownloadTask(boolean isOffline) {
            this.isOffline = isOffline;
        }

        @Override
        protected ArrayList doInBackground(LectureDownloadStatus... downloadStatuses) {
            if (!DbHandler.isStarted()) {
                // Starts the database handler with the fragment's context if nothing has started
                // it yet.
                DbHandler.start(getContext());
            }
            DbHandler dbHandler = DbHandler.getDbHandler();
            downloadedNotes = new ArrayList<>();
            LectureDownloadStatus lecture = downloadStatuses[0];
            // Holds one inner list per group, read for the lecture's classroom and the lecture
            // itself.
            classroomNotesDownloaded = dbHandler.getClassromNotes(lecture.getClassroomId(), lecture.getLectureId());
            return lecture.getNotes();
        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            // Runs on the main thread, where the list views may be touched.
            updateNotesList(arrayList, downloadedNotes, classroomNotesDownloaded);
        }
    }

    private void updateNotesList(ArrayList arrayList, List<NotesDownloaded> downloadedNotes, List<List<NotesDownloaded>> classroomNotesDownloaded) {
        // The task may finish after the fragment has left its activity, and then the result is
        // dropped.
        if (getActivity() != null &&
                getActivity().getApplicationContext() != null) {
            // The first load builds the adapter and shows the expandable list in place of the
            // plain one; later loads reuse that adapter.
            if (mLectureNotesExpandableList.getExpandableListAdapter() == null) {
                NoteExpandableAdapter noteExpandableAdapter = new NoteExpandableAdapter(getActivity(),
                        mLectureNotesExpandableList, classroomNotesDownloaded);
                mLectureNotesExpandableList.setAdapter(noteExpandableAdapter);
                mLectureNotesExpandableList.setVisibility(View.VISIBLE);
                mLectureNotesList.setVisibility(View.GONE);
            } else {
                NoteExpandableAdapter noteExpandableAdapter = (NoteExpandableAdapter) mLectureNotesExpandableList.getExpandableListAdapter();
                noteExpandableAdapter.updateNotes(classroomNotesDownloaded);
                noteExpandableAdapter.notifyDataSetChanged();
            }

            // The first group is expanded again after every load.
            mLectureNotesExpandableList.expandGroup(0);
        }
    }
}
