/*
 * Holds the views of one subject plan row and the Plan shown in it. Building a holder attaches a
 * listener shared by every instance to the row's root view, so a tap anywhere on the row is
 * forwarded to the checkbox.
 */
package com.evlazo.screens.pricingPlan.viewHolder;

import android.view.View;
import android.widget.CheckBox;

import com.evlazo.R;
import com.evlazo.screens.pricingPlan.models.Plan;
import com.evlazo.views.SpTextViewRegular;

public class SubjectPlanViewHolder {

    /**
     * The listener finds its holder through the clicked view's tag, so the caller must store this
     * holder as the root view's tag; the constructor does not, and a missing tag makes the cast
     * yield null and the next line throw.
     */
    private static final View.OnClickListener ON_CLICK_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SubjectPlanViewHolder subjectPlanViewHolder = (SubjectPlanViewHolder) v.getTag();
            // performClick toggles the checkbox and runs any listener set on it, so row taps and
            // checkbox taps take the same path.
            subjectPlanViewHolder.getCheckBox().performClick();
        }
    };
    private View root;
    private CheckBox checkBox;
    private SpTextViewRegular realPriceSpTextViewRegular;
    private SpTextViewRegular discountedPriceSpTextViewRegular;
    private SpTextViewRegular unitsSpTextViewRegular;
    private SpTextViewRegular nameSpTextViewRegular;
    private Plan plan;

    private SubjectPlanViewHolder(View view) {
        this.root = view;
        realPriceSpTextViewRegular = (SpTextViewRegular) view.findViewById(R.id.original_price);
        discountedPriceSpTextViewRegular = (SpTextViewRegular) view.findViewById(R.id.discounted_price);
        nameSpTextViewRegular = (SpTextViewRegular) view.findViewById(R.id.subject);
        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        root.setOnClickListener(ON_CLICK_LISTENER);

    }

    public static SubjectPlanViewHolder getInstance(View view) {
        return new SubjectPlanViewHolder(view);
    }

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public SpTextViewRegular getDiscountedPriceSpTextViewRegular() {
        return discountedPriceSpTextViewRegular;
    }

    public SpTextViewRegular getRealPriceSpTextViewRegular() {
        return realPriceSpTextViewRegular;
    }

    public SpTextViewRegular getUnitsSpTextViewRegular() {
        return unitsSpTextViewRegular;
    }

    public SpTextViewRegular getNameSpTextViewRegular() {
        return nameSpTextViewRegular;
    }
}
