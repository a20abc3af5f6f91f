/*
 * Binds a list of ContinueObject entries into "continue watching" cards and starts
 * CourseConsumptionActivity from a card's resume control. Each card shows the professor name, the
 * unit display name and the classroom id, all taken from the entry's classroom. The adapter keeps
 * the list reference it was given, so that list's size is the item count. It also holds the
 * activity that launches the next screen.
 */
package com.evlazo.screens.subject.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlazo.R;
import com.evlazo.models.continueWatching.ContinueObject;
import com.evlazo.screens.classroom.activity.CourseConsumptionActivity;
import com.evlazo.screens.subject.viewHolder.ContinueWatchingViewHolder;

import java.util.List;

public class ContinueWatchingAdapter extends RecyclerView.Adapter<ContinueWatchingViewHolder> {

    private List<ContinueObject> continueObjects;
    private Activity activity;
    private String examId;

    public ContinueWatchingAdapter(Activity activity, List<ContinueObject> continueObjects, String examId) {
        this.continueObjects = continueObjects;
        this.activity = activity;
        this.examId = examId;

    }

    @Override
    public ContinueWatchingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_continue_watching, parent, false);
        ContinueWatchingViewHolder viewHolder = ContinueWatchingViewHolder.getInstance(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ContinueWatchingViewHolder holder, final int position) {
        // The entry must have a classroom with a professor and a unit. A null anywhere in that
        // chain throws while the row is bound.
        final ContinueObject object = continueObjects.get(position);
        holder.getProfNameView().setText(object.getClassroom().getProfessor().getName());
        holder.getUnitNameView().setText(object.getClassroom().getUnit().getDisplayName());
        // The id is turned into text first, because setText takes either a CharSequence or a
        // resource id.
        holder.getClassroomIdView().setText(String.valueOf(object.getClassroom().getId()));

        holder.getResumeView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CourseConsumptionActivity.class);
                // The keys "clasroomId", "lectureId" and "updateAll" must match the keys the
                // receiving activity reads. Launches from this adapter always pass updateAll as
                // false.
                intent.putExtra("clasroomId", object.getClassroom().getId());
                intent.putExtra("lectureId", object.getLectureId());
                intent.putExtra("updateAll", false);
                activity.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return continueObjects.size();
    }

}
