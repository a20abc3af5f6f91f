/*
 * Shows a professor's summary in a single text view, rendered from HTML, using the professor
 * record stored in the fragment's arguments under the key "professorDetail".
 */
package com.evlazo.screens.professor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.models.professorDetail.ProfessorDetail;

public class AboutProfessorFragment extends Fragment {

    private TextView profDetails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_professor, container, false);
        profDetails = (TextView) view.findViewById(R.id.prof_detail);
        // The record must be in the arguments before the view is built, as the pager adapter in
        // ProfessorDetailFragment arranges.
        ProfessorDetail professorDetail = (ProfessorDetail) getArguments().getSerializable("professorDetail");
        profDetails.setText(Html.fromHtml(professorDetail.getSummary()));
        return view;
    }
}
