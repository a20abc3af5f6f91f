/*
 * Lists the units of one subject of an exam, with their classrooms, and lets the user switch
 * subjects through a spinner. The list needs two separate requests: getUnitsForSubject fetches the
 * subject's units and classrooms, and getUserData, run on each onResume, fetches the ids of
 * classrooms the user has joined. Each response stores its data and sets its own flag. Whichever
 * response arrives second calls showUnitsAndClassrooms, which builds the list once per load, as
 * guarded by viewCreated. Suspended classrooms are shown only if the user has joined them.
 */
package com.evlazo.screens.subject.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.UserData;
import com.evlazo.models.Subject;
import com.evlazo.models.Unit;
import com.evlazo.models.exam.Exam;
import com.evlazo.models.professor.Classroom;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.professor.adapter.ProfessorListAdapter;
import com.evlazo.screens.sidebar.activity.BaseActivity;
import com.evlazo.utils.Constants;
import com.evlazo.utils.TypeFaceSpan;
import com.evlazo.utils.UrlConstants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class StudyFragment extends Fragment {

    private RecyclerView recyclerView;
    private Spinner spinner;
    private ProgressBar progressBar;
    private String selectedSubjectId;
    private BaseActivity baseActivity;
    private Subject subjectResponse;
    /**
     * Set when the joined-classroom ids arrive; set back to false only in onCreateView, so after
     * the first load a new units response renders at once with the ids already stored.
     */
    private boolean userDataReceived;
    /**
     * Set when a units response for the current subject arrives; like userDataReceived it is reset
     * only in onCreateView.
     */
    private boolean examReceived;
    private Integer[] joinedClassrooms;
    private UserData userData;
    /**
     * True once the list has been built for the current load; showUnitsAndClassrooms does nothing
     * while it is true. Reset on resume and on each spinner pick.
     */
    private boolean viewCreated;
    private Exam exam;
    private Subject selectedSubject;
    private ProfessorListAdapter professorListAdapter;

    /**
     * The host must be a BaseActivity; the cast fails otherwise, and the stored reference is used
     * to refresh the sidebar on spinner picks.
     */
    public void onAttach(Context context) {
        baseActivity = (BaseActivity) context;
        super.onAttach(context);
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_study, container, false);

        // The database is started on demand before reading the user data, whose id getUserData
        // puts into its request URL.
        if (!DbHandler.isStarted()) {
            DbHandler.start(getActivity());
        }
        userData = DbHandler.getDbHandler().getUserData();
        exam = (Exam) getArguments().getSerializable("exam");
        selectedSubject = (Subject) getArguments().getSerializable("subject");
        // A "subject" argument wins; otherwise the exam's first subject is chosen. With neither,
        // selectedSubjectId stays null and getUnitsForSubject sends nothing. The "exam" argument
        // is required either way, since its subject list is read here and in setSubjectList.
        if (selectedSubject == null && exam.getSubjects().size() > 0) {
            selectedSubject = exam.getSubjects().get(0);
            selectedSubjectId = String.valueOf(selectedSubject.getId());
        } else if (selectedSubject != null) {
            selectedSubjectId = String.valueOf(selectedSubject.getId());
        }
        // All three flags start false, so both responses must arrive before this view shows a
        // list.
        userDataReceived = false;
        examReceived = false;
        viewCreated = false;
        loadViews(view);
        setTitle();
        setSubjectList();
        progressBar.setVisibility(View.VISIBLE);
        // The units request starts here, while the joined-classroom request starts in onResume;
        // either may answer first, which is why each listener checks the other's flag.
        getUnitsForSubject();
        setDropDownSelection();
        return view;
    }

    private void setDropDownSelection() {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The subject id is found by matching display names against the exam's subjects;
                // the first match wins. If none matches, the sidebar is still refreshed but no
                // units are loaded.
                String subjectName = ((Subject) parent.getItemAtPosition(position)).getDisplayName();
                selectedSubject = (Subject) parent.getItemAtPosition(position);
                baseActivity.refreshSideBarOnDropdownSelection(selectedSubject, position);
                for (Subject s : exam.getSubjects()) {
                    if (s.getDisplayName().equals(subjectName)) {
                        selectedSubjectId = String.valueOf(s.getId());
                        // Reset so the new subject's response can rebuild the list; the progress
                        // bar stays visible until that response or an error arrives.
                        viewCreated = false;
                        progressBar.setVisibility(View.VISIBLE);
                        getUnitsForSubject();
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setSubjectList() {
        if (getActivity() != null) {
            // Both overrides reuse convertView when given and cast it to TextView. getView styles
            // the closed spinner as one line, ellipsized at the end, in the secondary colour.
            // getDropDownView styles the open rows with more padding and the primary colour.
            // setTextAlignment exists only from API 17, hence the version checks.
            ArrayAdapter<Subject> adapter = new ArrayAdapter<Subject>((AppCompatActivity) getActivity(),
                    R.layout.custom_simple_spinner_dropdown, exam.getSubjects()) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = new TextView(getActivity());
                    }
                    TextView name = (TextView) convertView;
                    name.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSecondary));
                    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    name.setPadding(20, 0, 0, 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    SpannableString s = new SpannableString(getItem(position).toString());
                    s.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    name.setText(s);
                    name.setSingleLine();
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    return convertView;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = new TextView(getActivity());
                    }
                    TextView name = (TextView) convertView;
                    name.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    name.setPadding(10, 16, 10, 16);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    SpannableString s = new SpannableString(getItem(position).toString());
                    s.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    name.setText(s);
                    name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    return convertView;
                }
            };
            spinner.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorBlue), PorterDuff.Mode.SRC_ATOP);
            spinner.setAdapter(adapter);
            // getPosition finds the entry equal to selectedSubject, so the spinner opens on the
            // subject chosen in onCreateView.
            int spinnerPosition = adapter.getPosition(selectedSubject);
            spinner.setSelection(spinnerPosition);
        }
    }

    private void getUnitsForSubject() {
        if (getActivity() != null && selectedSubjectId != null) {
            // The id is captured at request time and compared with the current one when the reply
            // comes. For example, if the user picks subject 5 and then 7, the late reply for 5
            // fails "5".equals("7") and is dropped, and its error does not hide the progress bar
            // of the load for 7.
            final String requestedSubjectId = selectedSubjectId;
            SimpleHttpAgent<Subject> simpleHttpAgent = new SimpleHttpAgent<>(getActivity(),
                    MessageFormat.format(UrlConstants.GET_UNITS_WITH_CLASSROOM, selectedSubjectId), new ResponseListener<Subject>() {
                @Override
                public void response(Subject subjectResponse) {
                    //Success
                    if (subjectResponse != null && requestedSubjectId.equals(selectedSubjectId)) {
                        examReceived = true;
                        setSubjectResponse(subjectResponse);
                        // If the joined ids have not arrived yet, the getUserData listener does
                        // the rendering instead.
                        if (userDataReceived) {
                            showUnitsAndClassrooms();
                        }
                    }
                }
            }, new ContextErrorListener() {
                @Override
                public void handleError(int errorCode, String error) {
                    //Error
                    if (requestedSubjectId.equals(selectedSubjectId)) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }, Subject.class);
            simpleHttpAgent.get();
        }
    }

    private void setSubjectResponse(Subject subjectResponse) {
        this.subjectResponse = subjectResponse;
    }

    public void getUserData() {
        if (getActivity() != null) {
            // A null array leaves userDataReceived false and the progress bar showing; an error
            // only hides the bar.
            SimpleHttpAgent<Integer[]> simpleHttpAgent = new SimpleHttpAgent<>(getActivity(),
                    MessageFormat.format(UrlConstants.PERSON_JOINED_CLASSROOM,
                            String.valueOf(userData.getId())), new ResponseListener<Integer[]>() {
                @Override
                public void response(Integer[] joinedClassrooms) {
                    if (joinedClassrooms != null) {
                        userDataReceived = true;
                        setJoinedClassrooms(joinedClassrooms);
                        // Mirror of the check in getUnitsForSubject: this renders only when the
                        // units response is already stored.
                        if (examReceived) {
                            showUnitsAndClassrooms();
                        }
                    }
                }
            }, new ContextErrorListener() {
                @Override
                public void handleError(int errorCode, String error) {
                    progressBar.setVisibility(View.GONE);
                }
            }, Integer[].class);
            simpleHttpAgent.get();
        }
    }

    public void setJoinedClassrooms(Integer[] joinedClassrooms) {
        this.joinedClassrooms = joinedClassrooms;
    }

    public void showUnitsAndClassrooms() {
        // Both listeners may call this, so the flag lets only the first call build the list for
        // the current load.
        if (!viewCreated) {
            progressBar.setVisibility(View.GONE);
            viewCreated = true;
            if (professorListAdapter != null) {
                professorListAdapter = null;
            }
            //Show unit list
            final HashSet<Integer> integerHashSet = new HashSet<>(Arrays.asList(joinedClassrooms));
            // The units of subjectResponse are filtered in place: a classroom with no suspension
            // date is kept, and a suspended one is kept only if the user joined it. For example,
            // with joined ids {3}, suspended classroom 3 stays and suspended classroom 4 is
            // removed.
            for (final Unit unit : subjectResponse.getUnits()) {
                ArrayList<Classroom> classrooms = new ArrayList<>();
                for (Classroom classroom : unit.getClassrooms()) {
                    if (classroom.getStatus().getSuspendedFrom() == null) {
                        classrooms.add(classroom);
                    } else if (integerHashSet.contains(classroom.getId().intValue())) {
                        classrooms.add(classroom);
                    }
                }
                unit.setClassrooms(classrooms);
            }
            // A new adapter is built on every render; it also gets the exam id and the joined ids
            // as a list.
            professorListAdapter = new ProfessorListAdapter(getActivity(), subjectResponse.getUnits(), true,
                    String.valueOf(exam.getId()), Arrays.asList(joinedClassrooms));
            recyclerView.setAdapter(professorListAdapter);
            professorListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This method is used for initializing the views
     */
    private void loadViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        if (getActivity() != null) {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(mLayoutManager);
        }
        spinner = (Spinner) view.findViewById(R.id.spinner);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    }

    private void setTitle() {
        if (getActivity() != null) {
            BaseActivity baseActivity = ((BaseActivity) getActivity());
            SharedPreferences settings = getActivity().getSharedPreferences("selectedExamData",
                    Context.MODE_PRIVATE);
            settings.getString("selectedExamCategory", "");
            String examName = settings.getString("selectedExam", "");
            // The title is the stored exam name, or an empty string when none is stored.
            SpannableString s = new SpannableString(examName);
            s.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            baseActivity.getActivityActionBar().setTitle(s);
        }
    }

    /**
     * Requests units for the current subject again and rebuilds the spinner's adapter and
     * listener. viewCreated is not reset here, so the reply redraws the list only if that flag is
     * already false.
     */
    public void refresh() {
        setTitle();
        getUnitsForSubject();
        setSubjectList();
        setDropDownSelection();
    }

    @Override
    public void onResume() {
        // Each resume allows a new render and fetches the joined ids again. After the first load
        // examReceived is still true, so the list is rebuilt from the stored units as soon as
        // these ids arrive.
        viewCreated = false;
        getUserData();
        super.onResume();
    }

}
