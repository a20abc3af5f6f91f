/*
 * Lists the units of one subject, with each row showing the unit's display name. Tapping a row
 * opens ProfessorListActivity and passes the whole subject, its id as a String and the tapped
 * unit's display name. The item count comes from subject.getUnits(). A null unit leaves its row's
 * text and click listener as they were.
 */
package com.evlazo.screens.subject.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlazo.R;
import com.evlazo.models.Subject;
import com.evlazo.models.Unit;
import com.evlazo.screens.professor.activity.ProfessorListActivity;
import com.evlazo.screens.subject.viewHolder.UnitViewHolder;

public class UnitListAdapter extends RecyclerView.Adapter<UnitViewHolder> {

    private Subject subject;
    private Activity activity;

    public UnitListAdapter(Activity activity, Subject subject) {
        this.activity = activity;
        this.subject = subject;
    }

    @Override
    public UnitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the root layout params of unit_item are not
        // applied. The RecyclerView's layout manager supplies default params when it adds the
        // view.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_item, null, false);
        return new UnitViewHolder(v);
    }

    @Override
    public void onBindViewHolder(UnitViewHolder holder, int position) {
        final Unit unit = subject.getUnits().get(position);
        if(unit != null) {
            holder.getUnitNameView().setText(unit.getDisplayName());

            if(unit.getUnitStat().getClassroomCount() > 1) {
            }

            holder.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ProfessorListActivity.class);
                    intent.putExtra("subject", subject);
                    // The subject is sent as a Serializable or Parcelable extra, and its id is
                    // sent separately as a String.
                    intent.putExtra("subjectId", String.valueOf(subject.getId()));
                    intent.putExtra("selectedUnit", unit.getDisplayName());
                    activity.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return subject.getUnits().size();
    }
}
