/*
 * Holds an exam row inside the expandable list and caches the text views for the exam's name and
 * id. The adapter writes both, and the selection dialog reads them back as the user's choice.
 */
package com.evlazo.screens.exam.viewHolder;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.evlazo.R;

public class ExamChildViewHolder extends ChildViewHolder {

    private TextView examName, examId;
    private View view;

    public ExamChildViewHolder(View itemView) {
        super(itemView);
        view = itemView;
        examName = (TextView) itemView.findViewById(R.id.exam_name);
        examId = (TextView) itemView.findViewById(R.id.exam_id);
    }

    public TextView getExamName() {
        return examName;
    }

    public TextView getExamId() {
        return examId;
    }

    public View getView() {
        return view;
    }
}
