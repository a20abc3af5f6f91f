/*
 * Lists a professor's classrooms in a vertical RecyclerView and sends an analytics click event
 * whenever this page becomes the visible one. The classrooms come from the ProfessorDetail in the
 * arguments. OtherClassAdapter builds the rows only when that list has entries, so an empty list
 * leaves the RecyclerView without an adapter and blank. The event is sent from two places so it
 * fires whether the page is already visible when its view is made or only becomes visible later.
 */
package com.evlazo.screens.professor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.models.professorDetail.ProfessorDetail;
import com.evlazo.screens.professor.adapter.OtherClassAdapter;

public class OtherClassFragment extends Fragment {

    private RecyclerView otherClassListView;
    private RecyclerView.LayoutManager mLayoutManager;
    private OtherClassAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other_class, container, false);
        ProfessorDetail professorDetail = (ProfessorDetail) getArguments().getSerializable("professorDetail");

        // Sent only when this page is the one shown, not when the pager preloads it.
        if (getUserVisibleHint()) {
            SegmentIOUtils.sendClickEvent(getActivity(), "unit", "click-professor-other-classes", null);
        }

        otherClassListView = (RecyclerView)view.findViewById(R.id.recycler_view);
        // The RecyclerView's own size does not depend on its contents, so item changes need no
        // full relayout.
        otherClassListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        otherClassListView.setLayoutManager(mLayoutManager);

        if(professorDetail.getClassrooms().size() > 0){
            adapter = new OtherClassAdapter(getActivity(), professorDetail.getClassrooms());
            otherClassListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        return view;
    }

    /**
     * Covers a swipe to this page after its view already exists. The null-view check leaves the
     * first showing to onCreateView, so the event is not sent twice.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getView() != null) {
            SegmentIOUtils.sendClickEvent(getActivity(), "unit", "click-professor-other-classes", null);
        }
    }
}
