/*
 * Wraps a list row and its checkbox. It is not a RecyclerView holder, so the caller keeps the
 * instance itself, and it can only be built through getInstance.
 */
package com.evlazo.screens.pricingPlan.viewHolder;

import android.view.View;
import android.widget.CheckBox;

import com.evlazo.R;

public class ListItemCustomPlanViewHolder {

    private CheckBox checkBox;
    private View mainView;

    private ListItemCustomPlanViewHolder() {
    }

    public static ListItemCustomPlanViewHolder getInstance(View view) {
        // The private constructor is empty, so the factory assigns both fields directly on the new
        // instance.
        ListItemCustomPlanViewHolder listItemCustomPlanViewHolder = new ListItemCustomPlanViewHolder();
        listItemCustomPlanViewHolder.mainView = view;
        listItemCustomPlanViewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        return listItemCustomPlanViewHolder;
    }

    public View getMainView() {
        return mainView;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }
}
