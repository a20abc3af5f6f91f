/*
 * Holds one day cell. A tap on its text view reports the day field to the DayUpdatable callback,
 * and a null callback makes taps do nothing.
 */
package com.evlazo.screens.quickbits.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.screens.quickbits.contract.DayUpdatable;

public class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Must be set by whoever binds the cell; it is the value passed to updateDay on a click.
     */
    public int day;
    public TextView tvDay;
    DayUpdatable dayUpdatable;
    public DayViewHolder(View itemView, DayUpdatable dayUpdatable) {
        super(itemView);

        this.dayUpdatable = dayUpdatable;
        tvDay = (TextView) itemView.findViewById(R.id.tv_qbit_day_month);
        tvDay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(dayUpdatable != null) {
            dayUpdatable.updateDay(day);
        }
    }
}
