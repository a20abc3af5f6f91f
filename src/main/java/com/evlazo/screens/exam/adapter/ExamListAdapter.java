/*
 * Adapts a list of ExamCategory parents, each expanding to its Exam children, for the expandable
 * RecyclerView library. Parent rows come from exam_parent_layout and show the category's display
 * name. Child rows come from exam_child_layout and show the exam's display name and its id as
 * text. The casts in the bind methods assume that every parent item is an ExamCategory and every
 * child item is an Exam.
 */
package com.evlazo.screens.exam.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.evlazo.R;
import com.evlazo.models.exam.Exam;
import com.evlazo.models.exam.ExamCategory;
import com.evlazo.screens.exam.viewHolder.ExamChildViewHolder;
import com.evlazo.screens.exam.viewHolder.ExamParentViewHolder;

import java.util.List;

public class ExamListAdapter extends ExpandableRecyclerAdapter<ExamParentViewHolder, ExamChildViewHolder> {
    private LayoutInflater mInflater;

    private Context context;
    public ExamListAdapter(@NonNull List<ExamCategory> examCategories, Context context) {
        super(examCategories);
        this.context = context;
        // One inflater, built from the given context, is reused for every row of both kinds.
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ExamParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        View view = mInflater.inflate(R.layout.exam_parent_layout, parentViewGroup, false);
        // The parent holder gets the context so it can load its arrow drawables when it is
        // clicked.
        return new ExamParentViewHolder(view, context);
    }

    @Override
    public ExamChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        View view = mInflater.inflate(R.layout.exam_child_layout, childViewGroup, false);
        return new ExamChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(ExamParentViewHolder parentViewHolder, int position, ParentListItem parentListItem) {
        ExamCategory examCategory = (ExamCategory) parentListItem;
        parentViewHolder.getExamCategoryName().setText(examCategory.getDisplayName());
    }

    @Override
    public void onBindChildViewHolder(ExamChildViewHolder childViewHolder, int position, Object childListItem) {
        Exam exam = (Exam) childListItem;
        childViewHolder.getExamName().setText(exam.getDisplayName());
        // The id is written as text because the selection dialog reads it back from this view when
        // the row is tapped.
        childViewHolder.getExamId().setText(String.valueOf(exam.getId()));
    }
}
