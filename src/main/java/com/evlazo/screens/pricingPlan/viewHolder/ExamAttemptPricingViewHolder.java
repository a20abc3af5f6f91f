/*
 * Caches the row view of a RecyclerView item and its two text views, one for the exam attempt and
 * one for its id, so binding code can fill them without searching the layout again.
 */
package com.evlazo.screens.pricingPlan.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;

public class ExamAttemptPricingViewHolder extends RecyclerView.ViewHolder {

    private TextView examAttemptView;
    private TextView examAttemptIdView;
    private View mainView;

    public ExamAttemptPricingViewHolder(View itemView) {
        super(itemView);
        mainView = itemView;
        // findViewById returns null if the id is absent from the inflated layout, and the cast
        // fails if the id names a view that is not a TextView.
        examAttemptView = (TextView) itemView.findViewById(R.id.exam_attempt);
        examAttemptIdView = (TextView) itemView.findViewById(R.id.exam_attempt_id);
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
