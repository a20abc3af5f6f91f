/*
 * Supplies grid cells for feedback categories, each cell showing a category name. Tapping a cell
 * opens FeedbackResaonActivity with that category as an extra and finishes the hosting activity.
 * The list given to the constructor is shared with the base ArrayAdapter and is also read directly
 * for counts and rows.
 */
package com.evlazo.screens.feedback.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.models.feedback.FeedbackCategory;
import com.evlazo.screens.feedback.activity.activity.FeedbackResaonActivity;

import java.util.List;

public class FeedbackAdapter extends ArrayAdapter<FeedbackCategory> {
    List<FeedbackCategory> feedbacks;
    private final LayoutInflater mInflater;


    public FeedbackAdapter(Activity activity, int resource, List<FeedbackCategory> items) {
        super(activity, resource, items);

        this.feedbacks = items;
        this.mInflater = LayoutInflater.from(activity);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated for each position, and its label and tag come from the category
        // at that index.
        View itemView = mInflater.inflate(R.layout.feedback_category_item, parent, false);

        TextView textView = (TextView) itemView.findViewById(R.id.tv_category);
        final FeedbackCategory feedback = feedbacks.get(position);
        textView.setText(feedback.name);
        itemView.setTag(feedback.id);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =  new Intent(getContext(), FeedbackResaonActivity.class);
                // Only the category is passed, so the reason screen reads "feedback_st" as its
                // default 0.
                intent.putExtra("feedback_category", feedback);
                getContext().startActivity(intent);
                //finish current
                Activity activity = (Activity)getContext();
                activity.finish();
            }
        });

        return itemView;
    }

    @Override
    public int getCount() {
        // Reads the same list given to the constructor, so the row count follows changes made to
        // that list.
        return feedbacks.size();
    }

}
