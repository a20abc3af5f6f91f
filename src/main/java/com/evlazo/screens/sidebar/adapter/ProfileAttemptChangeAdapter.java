/*
 * Binds a list of SelectedAttempt records to rows of the exam_attempt_item layout, showing each
 * attempt's name and its numeric id as text. The adapter keeps a reference to the list it was
 * given, so that list's size is the row count, and changes to it appear once the adapter is
 * notified.
 */
package com.evlazo.screens.sidebar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlazo.R;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.screens.exam.viewHolder.ExamAttemptViewHolder;

import java.util.ArrayList;

public class ProfileAttemptChangeAdapter extends RecyclerView.Adapter<ExamAttemptViewHolder> {
    private Context context;
    private ArrayList<SelectedAttempt> selectedAttempts;

    public ProfileAttemptChangeAdapter(Context context,ArrayList<SelectedAttempt> selectedAttempts) {
        this.context=context;
        this.selectedAttempts=selectedAttempts;
    }

    @Override
    public ExamAttemptViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.exam_attempt_item, parent, false);
        ExamAttemptViewHolder examAttemptViewHolder = ExamAttemptViewHolder.getInstance(v);
        return examAttemptViewHolder;
    }

    @Override
    public void onBindViewHolder(ExamAttemptViewHolder holder, int position) {
        SelectedAttempt selectedAttempt=selectedAttempts.get(position);

        // A null entry is skipped, which leaves the holder's views as they were.
        if(selectedAttempt!=null){
            holder.getExamAttemptView().setText(selectedAttempt.getExamAttemptName());
            // The id goes through String.valueOf so that setText receives a string rather than a
            // number it could treat as a resource id.
            holder.getExamAttemptIdView().setText(String.valueOf(selectedAttempt.getExamAttemptId()));
        }
    }

    @Override
    public int getItemCount() {
        return selectedAttempts.size();
    }
}
