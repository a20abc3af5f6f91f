/*
 * Lists the days of one month as numbered cells. The selected day is shown white and underlined,
 * and every other day in the monthDaySelectedText colour. The month and the selected day are set
 * at construction and changed through changeMonth and changeDay. Those methods only update fields,
 * so the caller must notify the adapter for the change to be redrawn. For the current month the
 * list stops at today; for any other month it covers the whole month.
 */
package com.evlazo.screens.quickbits.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlazo.R;
import com.evlazo.screens.quickbits.contract.DayUpdatable;
import com.evlazo.screens.quickbits.viewholder.DayViewHolder;

import java.util.Calendar;

public class DayListAdapter extends RecyclerView.Adapter<DayViewHolder> {
    /**
     * The month is zero-based, as in Calendar.MONTH, because it is compared with
     * calendar.get(Calendar.MONTH).
     */
    int month;
    Context context;
    int dayofMonth;
    LayoutInflater inflater;
    private final DayUpdatable dayUpdatable;
    /**
     * These values are captured once, when the adapter is built.
     */
    int currentMonth, currentDay;

    public DayListAdapter(Context context, int month, int dayofmonth, DayUpdatable dayUpdatable) {
        this.context = context;
        this.month = month;
        this.dayofMonth = dayofmonth;
        this.dayUpdatable = dayUpdatable;
        this.inflater = LayoutInflater.from(context);
        Calendar calendar = Calendar.getInstance();
        currentMonth = calendar.get(Calendar.MONTH);
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.day_month_text, parent, false);
        DayViewHolder dayViewHolder = new DayViewHolder(itemView,dayUpdatable);
        return dayViewHolder;
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        // Positions are zero-based and days are one-based, so a dayofMonth of 5 matches position
        // 4.
        if (dayofMonth == position + 1) {
            holder.tvDay.setTextColor(ContextCompat.getColor(context,R.color.white));
            // Html.fromHtml turns the <u> tag into an underline span on the number.
            String underlineNum = "<u>"+(position+1)+"</u>";
            holder.tvDay.setText(Html.fromHtml(underlineNum));
        } else {
            holder.tvDay.setTextColor(ContextCompat.getColor(context,R.color.monthDaySelectedText));
            holder.tvDay.setText(""+(position+1));
        }
        // The holder keeps the one-based day it is showing.
        holder.day = position + 1;
    }

    @Override
    public int getItemCount() {
        int max;
        // Only the month is compared, not the year.
        if(month == currentMonth){
            // On the 14th of the current month, this gives 14 cells.
            max = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        }else {
            Calendar calendar = Calendar.getInstance();
            // Start from day 1 so switching month does not roll over into the next one
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, month);
            // getActualMaximum depends on the Calendar's year, which is the current one. Month 1
            // therefore gives 28 or 29.
            max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        return max;
    }

    public void changeMonth(int month) {
        this.month = month;
    }

    public void changeDay(int selectedDay) {
        this.dayofMonth = selectedDay;
    }
}
