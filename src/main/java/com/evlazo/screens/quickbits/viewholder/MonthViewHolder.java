/*
 * Holds one month cell. A tap on its text view sends the month field to the MonthUpdatable
 * callback, and a null callback ignores taps.
 */
package com.evlazo.screens.quickbits.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.screens.quickbits.contract.MonthUpdatable;

public class MonthViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public int month;
    MonthUpdatable monthUpdatable;
    public TextView tvMonth;
    public MonthViewHolder(View itemView, MonthUpdatable monthUpdatable) {
        super(itemView);
        this.monthUpdatable = monthUpdatable;
        // Uses the same view id as the day cell, so both holders can share a layout.
        tvMonth = (TextView) itemView.findViewById(R.id.tv_qbit_day_month);
        tvMonth.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(monthUpdatable != null) {
            monthUpdatable.updateMonth(month);
        }
    }
}
