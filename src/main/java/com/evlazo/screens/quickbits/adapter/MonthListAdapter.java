/*
 * Shows twelve month cells labelled JAN to DEC and marks which ones can be picked. A month is
 * clickable only if it is not JAN, FEB or MAR and not later than the current month. The current
 * month is read from a Calendar captured when the adapter is built. The selected clickable month
 * is green, other clickable months are white, and the rest are gray and not clickable. changeMonth
 * only updates the selection, so redrawing is left to the caller.
 */
package com.evlazo.screens.quickbits.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlazo.R;
import com.evlazo.screens.quickbits.contract.MonthUpdatable;
import com.evlazo.screens.quickbits.viewholder.MonthViewHolder;

import java.util.Calendar;

public class MonthListAdapter extends RecyclerView.Adapter<MonthViewHolder> {
    MonthUpdatable monthUpdatable;
    LayoutInflater inflater;
    private final Context context;
    /**
     * The time is captured when the adapter is created, so the current month does not advance
     * while the adapter lives.
     */
    Calendar cuurentTime = Calendar.getInstance();
    private int month;

    public MonthListAdapter(Context context, int month, MonthUpdatable monthUpdatable) {
        this.month = month;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.monthUpdatable = monthUpdatable;
    }

    @Override
    public MonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.day_month_text, parent, false);
        MonthViewHolder monthViewHolder = new MonthViewHolder(itemView, monthUpdatable);
        return monthViewHolder;
    }

    @Override
    public void onBindViewHolder(MonthViewHolder holder, int position) {
        // With Calendar.MONTH at 5 (JUN), positions 3, 4 and 5 are enabled. With it at 1 (FEB),
        // none are.
        if (position != 0 && position != 1 && position != 2 && position <= cuurentTime.get(Calendar.MONTH)) {
            holder.tvMonth.setClickable(true);
            // The green highlight appears only if the selected month is also clickable. A selected
            // month outside that range stays gray.
            if (position == month){
                holder.tvMonth.setTextColor(ContextCompat.getColor(context, R.color.green));
            }else{
                holder.tvMonth.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        } else {
            holder.tvMonth.setClickable(false);
            holder.tvMonth.setTextColor(ContextCompat.getColor(context, R.color.gray));
        }
        // The holder keeps the zero-based month, matching Calendar.MONTH.
        holder.month = position;
        holder.tvMonth.setText(getMonthString(position));
    }

    /**
     * Maps 0 to 11 onto three-letter labels; any other value gives "---".
     */
    public static String getMonthString(int monthInt) {
        String month = "";
        switch (monthInt) {
            case 0:
                month = "JAN";
                break;
            case 1:
                month = "FEB";
                break;
            case 2:
                month = "MAR";
                break;
            case 3:
                month = "APR";
                break;
            case 4:
                month = "MAY";
                break;
            case 5:
                month = "JUN";
                break;
            case 6:
                month = "JUL";
                break;
            case 7:
                month = "AUG";
                break;
            case 8:
                month = "SEP";
                break;
            case 9:
                month = "OCT";
                break;
            case 10:
                month = "NOV";
                break;
            case 11:
                month = "DEC";
                break;
            default:
                month = "---";
                break;
        }
        return month;
    }

    @Override
    public int getItemCount() {
        // There are always twelve cells, whatever the year or the selection.
        return 12;
    }

    public void changeMonth(int selectedMonth) {
        this.month = selectedMonth;
    }
}
