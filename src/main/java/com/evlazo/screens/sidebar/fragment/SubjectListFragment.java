/*
 * Shows the subjects of one exam as a vertical list inside the sidebar, and lets the host activity
 * close it. onCreateView reads the exam from the "exam" argument, builds a SubjectListAdapter for
 * it and fills the header from the "selectedExamData" preferences. If that argument holds no exam,
 * an ApiErrorEvent is posted on the app bus and no list is shown. The host must be a BaseActivity,
 * because onCreate casts to it and the back button and title code call it. refreshList moves the
 * highlight through the adapter's static selection and does nothing until an adapter exists.
 */
package com.evlazo.screens.sidebar.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.models.Subject;
import com.evlazo.models.exam.Exam;
import com.evlazo.screens.sidebar.activity.BaseActivity;
import com.evlazo.screens.subject.adapter.SubjectListAdapter;
import com.evlazo.utils.MainApplication;

public class SubjectListFragment extends Fragment {

    private RecyclerView subjectListView;
    private SubjectListAdapter subjectListAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private TextView examNameView;
    private BaseActivity baseActivity;
    private ImageView backButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as a BaseActivity so the back button can call hideSubjectList
        // later. A host of any other type fails at this cast.
        if (getActivity() != null)
            baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_subject_list, container, false);
        subjectListView = (RecyclerView) view.findViewById(R.id.recycler_view);
        examNameView = (TextView) view.findViewById(R.id.exam_name);
        subjectListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        subjectListView.setLayoutManager(mLayoutManager);
        // Whoever creates the fragment must set its arguments. The exam is read as a Serializable
        // under "exam" and may be null, which showSubjects handles by posting an error event.
        Exam exam = (Exam) getArguments().getSerializable("exam");

        showSubjects(exam);
        setTitle();
        backButton = (ImageView) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.hideSubjectList();
            }
        });
        return view;
    }


    private void setTitle() {
        if (getActivity() != null) {
            SharedPreferences settings;
            settings = getActivity().getSharedPreferences("selectedExamData", Context.MODE_PRIVATE);
            String examCategoryName = settings.getString("selectedExamCategory", "");
            String selectedExamName = settings.getString("selectedExam", "");
            examNameView.setText(selectedExamName);
            // The header takes the toolbar's current height so the two line up. A toolbar that has
            // not been laid out yet reports 0.
            examNameView.setHeight(((BaseActivity)getActivity()).getToolbar().getHeight());
        }
    }

    private void showSubjects(Exam exam) {
        if (exam != null) {
            subjectListAdapter = new SubjectListAdapter(getActivity(), exam);
            subjectListAdapter.notifyDataSetChanged();
            subjectListView.setAdapter(subjectListAdapter);
        } else {
            MainApplication.BUS.post(new ApiErrorEvent());
        }
    }

    public void refreshList(Subject selectedSubject, int position) {
        if (subjectListAdapter != null) {
            SubjectListAdapter.selected = position;
            subjectListAdapter.notifyDataSetChanged();
        }
    }
}
