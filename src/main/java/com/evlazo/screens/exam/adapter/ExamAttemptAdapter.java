/*
 * Feeds a RecyclerView from a list of ExamAttempt records. Each row is inflated from
 * exam_attempt_item, wrapped in an ExamAttemptViewHolder, and filled with the attempt's name and
 * its numeric id as text. The adapter keeps the list it was given, so the row count follows that
 * list's current size.
 */
package com.evlazo.screens.exam.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlazo.R;
import com.evlazo.database.tables.ExamAttempt;
import com.evlazo.screens.exam.viewHolder.ExamAttemptViewHolder;

import java.util.ArrayList;

public class ExamAttemptAdapter extends RecyclerView.Adapter<ExamAttemptViewHolder> {

    private Context context;
    private ArrayList<ExamAttempt> examAttempts;

    public ExamAttemptAdapter(Context context, ArrayList<ExamAttempt> examAttempts) {
        this.context = context;
        this.examAttempts = examAttempts;
    }

    @Override
    public ExamAttemptViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.exam_attempt_item, parent, false);
        ExamAttemptViewHolder examAttemptViewHolder = ExamAttemptViewHolder.getInstance(v);
        return examAttemptViewHolder;
    }

    @Override
    public void onBindViewHolder(ExamAttemptViewHolder holder, int position) {
        ExamAttempt examAttempt = examAttempts.get(position);
        // A null entry still takes up a row, but its holder's text views are left as they were.
        if (examAttempt != null) {
            holder.getExamAttemptView().setText(examAttempt.getName());
            holder.getExamAttemptIdView().setText(String.valueOf(examAttempt.getId()));
        }
    }

    @Override
    public int getItemCount() {
        return examAttempts.size();
    }
}
