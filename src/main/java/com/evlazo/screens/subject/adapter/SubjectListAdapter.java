/*
 * Lists an exam's subjects and marks one row through the static field selected, which every
 * instance shares and SubjectListFragment.refreshList also sets. Tapping a row moves the mark,
 * redraws all rows and asks the BaseActivity to fetch that subject's details. The marked row is
 * drawn deep orange and the others in the primary colour. Both the rows and the item count come
 * straight from exam.getSubjects(), so the exam must not be null.
 */
package com.evlazo.screens.subject.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlazo.R;
import com.evlazo.models.Subject;
import com.evlazo.models.exam.Exam;
import com.evlazo.screens.sidebar.activity.BaseActivity;
import com.evlazo.screens.subject.viewHolder.SubjectViewHolder;

public class SubjectListAdapter extends RecyclerView.Adapter<SubjectViewHolder> {

    private Exam exam;
    private LayoutInflater layoutInflater;
    public static int selected = 0;
    private BaseActivity baseActivity;

    public SubjectListAdapter(Activity activity, Exam exam) {
        // The activity must be a BaseActivity or null. If it is null, taps on rows do nothing.
        this.baseActivity = (BaseActivity)activity;
        this.exam = exam;
        if(activity != null)
            this.layoutInflater = LayoutInflater.from(activity);
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.subject_item, parent, false);
        return new SubjectViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SubjectViewHolder holder, final int position) {
        final Subject subject = exam.getSubjects().get(position);
        holder.getSubjectNameView().setText(subject.getDisplayName());

        holder.getMainView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(baseActivity != null) {
                    selected = position;
                    SubjectListAdapter.this.notifyDataSetChanged();
                    baseActivity.fetchSubjectDetails(subject);
                }
            }
        });

        // Both branches set a colour on every bind, because a recycled holder otherwise keeps the
        // colour of its previous row.
        if(position == selected)
            holder.getSubjectNameView().setTextColor(ContextCompat.getColor(baseActivity, R.color.deep_orange));
        else
            holder.getSubjectNameView().setTextColor(ContextCompat.getColor(baseActivity, R.color.colorPrimary));
    }


    @Override
    public int getItemCount() {
        return exam.getSubjects().size();
    }
}
