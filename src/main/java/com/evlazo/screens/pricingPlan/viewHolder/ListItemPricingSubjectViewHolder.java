/*
 * Holds a list row together with its checkbox and original-price text view, both looked up once
 * when getInstance builds the holder.
 */
package com.evlazo.screens.pricingPlan.viewHolder;

import android.view.View;
import android.widget.CheckBox;

import com.evlazo.R;
import com.evlazo.views.SpTextViewRegular;

public class ListItemPricingSubjectViewHolder {

    private CheckBox checkBox;
    private SpTextViewRegular originalPriceSpTextViewRegular;
    private View mainView;

    private ListItemPricingSubjectViewHolder(View view) {
        this.mainView = view;
        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        originalPriceSpTextViewRegular = (SpTextViewRegular) view.findViewById(R.id.original_price);
    }

    /**
     * Each call creates a new holder and repeats the view lookups, so callers that reuse a row
     * should keep the returned instance rather than call this on every bind.
     */
    public static ListItemPricingSubjectViewHolder getInstance(View view) {
        return new ListItemPricingSubjectViewHolder(view);
    }

    public View getMainView() {
        return mainView;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public SpTextViewRegular getOriginalPriceSpTextViewRegular() {
        return originalPriceSpTextViewRegular;
    }
}
