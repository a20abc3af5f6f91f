package com.evlazo.screens.classroom.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.screens.classroom.activity.ClassroomActivity;

/**
 * The classroom's description tab. Use the {@link ClassromDesciptionFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class ClassromDesciptionFragment extends Fragment {

    private static final String LECTURE_ID = "lectureId";

    private long mLectureId;

    private TextView tvDescription;

    public ClassromDesciptionFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with the lecture id in its arguments bundle, so the id is restored when
     * the system recreates the fragment through the empty constructor.
     */
    public static ClassromDesciptionFragment newInstance(long lectureId) {
        ClassromDesciptionFragment fragment = new ClassromDesciptionFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_classroom_description, container, false);
        tvDescription = (TextView) rootView.findViewById(R.id.tv_classroom_description);
        return rootView;
    }

    /**
     * Refills the text on every resume, so it shows whatever classroom the host activity holds at
     * that moment.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    /**
     * The host is a ClassroomActivity; until its classroom has loaded the text stays empty.
     */
    private void updateView() {
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        ClassroomDownloaded classroomDownloaded = classroomActivity.getmClassroom();
        if (classroomDownloaded != null && classroomDownloaded.getDescription() != null) {
            tvDescription.setText(Html.fromHtml(classroomDownloaded.getDescription()));
        }
    }
}
