/*
 * Caches a row's root view and its subject-name TextView, found once by id when the holder is
 * built, so binding the row needs no further lookups.
 */
package com.evlazo.screens.subject.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;

public class SubjectViewHolder extends RecyclerView.ViewHolder{
    private View mainView;
    private TextView subjectNameView;

    public SubjectViewHolder(View itemView) {
        super(itemView);
        this.mainView = itemView;
        this.subjectNameView = (TextView) itemView.findViewById(R.id.subject_name);
    }

    public View getMainView() {
        return mainView;
    }

    public TextView getSubjectNameView() {
        return subjectNameView;
    }
}
