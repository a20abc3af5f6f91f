package com.evlazo.screens.classroom.fragment;

import android.os.Bundle;

/**
 * Offline variant of {@link NotesFragment}.
 * use the {@link NotesDownloadedFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotesDownloadedFragment extends NotesFragment {

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NotesDownloadedFragment() {
        isOffline = true;
    }

    @SuppressWarnings("unused")
    public static NotesFragment newInstance(long lectureId) {
        NotesDownloadedFragment fragment = new NotesDownloadedFragment();
        Bundle args = new Bundle();
        args.putLong(LECTURE_ID, lectureId);
        fragment.setArguments(args);
        // Set as a plain field. It makes updateNotes query the database even while the lecture's
        // notes list is null.
        fragment.isOffline = true;
        return fragment;
    }
}
