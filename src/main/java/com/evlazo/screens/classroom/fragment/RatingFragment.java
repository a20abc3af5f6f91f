package com.evlazo.screens.classroom.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.models.classroom.ClassroomStat;
import com.evlazo.screens.classroom.activity.ClassroomActivity;

/**
 * The classroom's ratings tab: its overall rating and review count. Use the
 * {@link RatingFragment#newInstance} factory method to create an instance of this fragment.
 */
public class RatingFragment extends Fragment {

    private static final String LECTURE_ID = "lectureId";

    private long mLectureId;

    private RatingBar rbOverallRating;
    private TextView tvReviewCount;

    public RatingFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with the lecture id in its arguments bundle, so the id is restored when
     * the system recreates the fragment through the empty constructor.
     */
    public static RatingFragment newInstance(long lectureId) {
        RatingFragment fragment = new RatingFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_classroom_rating, container, false);
        rbOverallRating = (RatingBar) rootView.findViewById(R.id.rb_classroom_overall_rating);
        tvReviewCount = (TextView) rootView.findViewById(R.id.tv_classroom_review_count);
        return rootView;
    }

    /**
     * Refills the views on every resume, so they show whatever classroom the host activity holds
     * at that moment.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    /**
     * The host is a ClassroomActivity; until its classroom has loaded, or for a value the server
     * left out, the view keeps its default.
     */
    private void updateView() {
        ClassroomActivity classroomActivity = (ClassroomActivity) getActivity();
        ClassroomDownloaded classroomDownloaded = classroomActivity.getmClassroom();
        if (classroomDownloaded == null || classroomDownloaded.getClassroomStat() == null) {
            return;
        }
        ClassroomStat classroomStat = classroomDownloaded.getClassroomStat();
        if (classroomStat.getOverallRating() != null) {
            rbOverallRating.setRating(classroomStat.getOverallRating().intValue());
        }
        if (classroomStat.getReviewCount() != null) {
            tvReviewCount.setText(classroomStat.getReviewCount() + " Reviews");
        }
    }
}
