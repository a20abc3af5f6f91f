/*
 * Shows the user's continue-watching list for the selected exam, or a "no videos" message when
 * that list is known to be empty. onCreateView seeds the screen from the fragment arguments. Each
 * onResume fetches the list again from the server, using the exam id stored in the
 * "selectedExamData" shared preferences. Both paths end in setContinueData, which chooses between
 * the list and the message. The continueDataReceived flag separates "nothing loaded yet" from "the
 * data said empty".
 */
package com.evlazo.screens.subject.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.interfeces.OnContinueDataReceived;
import com.evlazo.models.continueWatching.ContinueObject;
import com.evlazo.models.exam.Exam;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.sidebar.activity.BaseActivity;
import com.evlazo.screens.subject.adapter.ContinueWatchingAdapter;
import com.evlazo.utils.Constants;
import com.evlazo.utils.TypeFaceSpan;
import com.evlazo.utils.UrlConstants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class ContinueWatchingFragment extends Fragment implements OnContinueDataReceived {

    private static final String TAG = ContinueWatchingFragment.class.getSimpleName();
    private RecyclerView continueList;
    private TextView noVideosView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ContinueWatchingAdapter adapter;
    /**
     * False until data is known to be a real result, either from the "continueDataReceived"
     * argument or from a server response; while it is false, a null or empty list leaves both
     * views as they are.
     */
    private boolean continueDataReceived;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_continue_watching, container, false);
        continueList = (RecyclerView) view.findViewById(R.id.recycler_view);
        noVideosView = (TextView) view.findViewById(R.id.no_videos);
        continueList.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        continueList.setLayoutManager(mLayoutManager);
        ArrayList<ContinueObject> continueData = (ArrayList<ContinueObject>) getArguments().getSerializable("continueData");
        // Read before setContinueData runs below, because that method checks this flag to decide
        // whether an empty argument list shows the "no videos" view.
        continueDataReceived = getArguments().getBoolean("continueDataReceived");
        setContinueData(continueData);
        SegmentIOUtils.sendClickEvent(getActivity(), "dashboard", "click-continue", null);
        setTitle();
        return view;
    }

    private void setTitle() {
        if (getActivity() != null) {
            BaseActivity baseActivity = ((BaseActivity) getActivity());
            SpannableString s = new SpannableString("Dashboard");
            s.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            baseActivity.getActivityActionBar().setTitle(s);
        }
    }

    @Override
    public void setContinueData(ArrayList<ContinueObject> continueData) {
        // A non-empty list gets a new adapter on every call, built with the stored exam id (empty
        // string when none is stored); nothing is built if the fragment is detached. A null or
        // empty list switches to the message only when continueDataReceived is true.
        if (continueData != null && continueData.size() > 0) {
            noVideosView.setVisibility(View.GONE);
            continueList.setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                String examId = getActivity().getSharedPreferences("selectedExamData", Context.MODE_PRIVATE).getString("selectedExamId", "");
                adapter = new ContinueWatchingAdapter(getActivity(), continueData, examId);
                continueList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } else if (continueDataReceived) {
            continueList.setVisibility(View.GONE);
            noVideosView.setVisibility(View.VISIBLE);
        }
    }

    public void refresh(final Exam exam) {
        String examId = getActivity().getSharedPreferences("selectedExamData",
                Context.MODE_PRIVATE).getString("selectedExamId", "");
        // With no stored exam id no request is sent, so the screen keeps whatever onCreateView put
        // there.
        if (!examId.isEmpty()) {
            SimpleHttpAgent<ContinueObject[]> httpAgent = new SimpleHttpAgent<>(getActivity(),
                    MessageFormat.format(UrlConstants.GET_CONTINUE_WATCHING, examId), new ResponseListener<ContinueObject[]>() {
                @Override
                public void response(ContinueObject[] responseObject) {
                    // The drawer is set up only if it is not set up yet, the fragment is still
                    // attached and an exam was passed; onResume passes null, so from there it
                    // never is.
                    if (!BaseActivity.isNavigationDrawerSetup && getActivity() != null && exam != null) {
                        ((BaseActivity) getActivity()).setNavigationDrawer(exam);
                    }
                    // A null response leaves the current list on screen. An empty response
                    // switches the screen to the "no videos" view.
                    if (responseObject != null) {
                        // Must be set before setContinueData, which reads it to decide on the
                        // empty view.
                        continueDataReceived = true;
                        final ArrayList<ContinueObject> continueData = new ArrayList<>(Arrays.asList(responseObject));
                        setContinueData(continueData);
                    }
                }
            }, ContinueObject[].class);
            httpAgent.get();
        }
    }

    @Override
    public void onResume() {
        // Every return to this fragment re-fetches the list; passing null leaves the navigation
        // drawer alone.
        refresh(null);
        super.onResume();
    }
}
