/*
 * Parent row holder for the expandable RecyclerView library that keeps the row view and its
 * unit-name TextView, with expansion and click behaviour overridden below.
 */
package com.evlazo.screens.subject.viewHolder;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.evlazo.R;

public class UnitViewHolder extends ParentViewHolder {
    private View view;
    private TextView unitNameView;

    public UnitViewHolder(View itemView) {
        super(itemView);
        this.view = itemView;
        this.unitNameView = (TextView)view.findViewById(R.id.unit_name);
    }

    public View getView() {
        return view;
    }

    /**
     * Replaces only the stored reference; unitNameView still points into the original itemView.
     */
    public void setView(View view) {
        this.view = view;
    }

    public TextView getUnitNameView() {
        return unitNameView;
    }

    /**
     * Returns true unconditionally, so any expansion check on this holder sees an open unit.
     */
    @Override
    public boolean isExpanded() {
        return true;
    }

    /**
     * The empty body does not call super, so the parent's click handling never runs for this row.
     */
    @Override
    public void onClick(View v) {

    }
}
