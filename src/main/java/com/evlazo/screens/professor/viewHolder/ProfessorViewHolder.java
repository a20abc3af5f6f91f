/*
 * Holds the views of one child row in an expandable RecyclerView list, built on the expandable
 * recycler view library's ChildViewHolder. All eleven text and image views are found by id once,
 * in the constructor, and exposed through getters. This lets binding code set text, images and
 * visibility on each bind without repeated lookups. No state is kept besides these view references
 * and the row root.
 */
package com.evlazo.screens.professor.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.evlazo.R;

public class ProfessorViewHolder extends ChildViewHolder {

    private View view;
    private ImageView profImage;
    private TextView professorName;
    private TextView profCity;
    private TextView language;
    private TextView hours;
    private TextView joined;
    private TextView enabled;
    private TextView syllabusIncomplete;
    private TextView classExpiresSoon;
    private TextView studentJoinedCount;
    //for discontinued classroom
    private TextView discontinuedTextView;


    /**
     * Each id must exist in the inflated row layout; an id the layout lacks leaves that field
     * null, and its getter then returns null.
     */
    public ProfessorViewHolder(View itemView) {
        super(itemView);
        this.view = itemView;
        profImage = (ImageView) view.findViewById(R.id.iv_classroom_professor);
        professorName = (TextView) view.findViewById(R.id.tv_sb_prof_name);
        profCity = (TextView) view.findViewById(R.id.tv_sb_city);
        language = (TextView) view.findViewById(R.id.tv_sb_lang);
        hours = (TextView) view.findViewById(R.id.tv_sb_duration);
        joined = (TextView) view.findViewById(R.id.tv_sb_join_new);
        enabled = (TextView) view.findViewById(R.id.tv_sb_ask_enabled);
        syllabusIncomplete = (TextView) view.findViewById(R.id.tv_sb_syllabus_incomplete);
        classExpiresSoon = (TextView) view.findViewById(R.id.tv_sb_class_expires_soon);
        studentJoinedCount = (TextView) view.findViewById(R.id.tv_sb_student_joined);
        discontinuedTextView = (TextView) view.findViewById(R.id.discontinued);

    }

    /**
     * Static factory equivalent to the constructor; getView returns the row root passed in here.
     */
    public static ProfessorViewHolder getInstance(View view){
        return new ProfessorViewHolder(view);
    }

    public View getView() {
        return view;
    }

    public ImageView getProfImage() {
        return profImage;
    }

    public TextView getProfessorName() {
        return professorName;
    }

    public TextView getProfCity() {
        return profCity;
    }

    public TextView getLanguage() {
        return language;
    }

    public TextView getHours() {
        return hours;
    }

    public TextView getJoined() {
        return joined;
    }

    public TextView getEnabled() {
        return enabled;
    }

    public TextView getSyllabusIncomplete() {
        return syllabusIncomplete;
    }

    public TextView getClassExpiresSoon() {
        return classExpiresSoon;
    }

    public TextView getStudentJoinedCount() {
        return studentJoinedCount;
    }

    public TextView getDiscontinuedTextView() {
        return discontinuedTextView;
    }
}
