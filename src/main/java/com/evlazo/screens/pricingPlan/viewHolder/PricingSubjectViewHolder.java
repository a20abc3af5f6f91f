/*
 * RecyclerView holder for a subject pricing row: the constructor finds the checkbox and the
 * subject-name, original-price and discounted-price text views once, and the getters hand them to
 * the binding code.
 */
package com.evlazo.screens.pricingPlan.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evlazo.R;

public class PricingSubjectViewHolder extends RecyclerView.ViewHolder {

    private CheckBox checkBox;
    private TextView subjectName;
    private TextView originalPrice;
    private TextView discountedPrice;
    private View mainView;

    public PricingSubjectViewHolder(View itemView) {
        // The RecyclerView base class requires the item view; it is also kept in mainView so
        // callers can reach the whole row through getMainView.
        super(itemView);
        mainView = itemView;
        checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        subjectName = (TextView) itemView.findViewById(R.id.subject_name);
        originalPrice = (TextView) itemView.findViewById(R.id.original_price);
        discountedPrice = (TextView) itemView.findViewById(R.id.discounted_price);
    }

    public View getMainView() {
        return mainView;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public TextView getSubjectName() {
        return subjectName;
    }

    public TextView getOriginalPrice() {
        return originalPrice;
    }

    public TextView getDiscountedPrice() {
        return discountedPrice;
    }

}
