/*
 * Holds the row view of an exam attempt and looks up its two text views once, so the adapter can
 * set the attempt name and id without searching the view tree again.
 */
package com.evlazo.screens.exam.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;

public class ExamAttemptViewHolder extends RecyclerView.ViewHolder {

    private View mainView;
    private TextView examAttemptView, examAttemptIdView;

    public ExamAttemptViewHolder(View itemView) {
        super(itemView);
        this.mainView = itemView;
        this.examAttemptView = (TextView) itemView.findViewById(R.id.exam_attempt);
        this.examAttemptIdView = (TextView) itemView.findViewById(R.id.exam_attempt_id);
    }

    /**
     * A static factory that only delegates to the constructor; ExamAttemptAdapter builds each
     * holder through it.
     */
    public static ExamAttemptViewHolder getInstance(View itemView) {
        return new ExamAttemptViewHolder(itemView);
    }

    public View getMainView() {
        return mainView;
    }

    public TextView getExamAttemptView() {
        return examAttemptView;
    }

    public TextView getExamAttemptIdView() {
        return examAttemptIdView;
    }
}
