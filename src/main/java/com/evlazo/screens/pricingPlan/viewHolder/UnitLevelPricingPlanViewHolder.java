/*
 * Holds the views of one unit-level pricing row along with state the caller attaches after
 * getInstance: the group and child numbers, the row's Plan and a SubjectPlan.
 */
package com.evlazo.screens.pricingPlan.viewHolder;

import android.view.View;
import android.widget.CheckBox;

import com.evlazo.R;
import com.evlazo.screens.pricingPlan.models.Plan;
import com.evlazo.screens.pricingPlan.models.formatters.SubjectPlan;
import com.evlazo.views.SpTextViewRegular;

public class UnitLevelPricingPlanViewHolder {

    private View view;
    private CheckBox checkBox;
    private SpTextViewRegular realPriceSpTextViewRegular;
    private SpTextViewRegular discountedPriceSpTextViewRegular;
    private SpTextViewRegular nameSpTextViewRegular;
    /**
     * group and child are primitive ints, so they read 0 until set; a holder set to group 0, child
     * 0 cannot be told apart from one never set.
     */
    private int group;
    private int child;
    /**
     * plan and subjectPlan stay null until their setters run. Unlike the subject-level holder,
     * this class keeps the default equals and hashCode, so two holders are equal only when they
     * are the same object.
     */
    private Plan plan;
    private SubjectPlan subjectPlan;

    private UnitLevelPricingPlanViewHolder(View view) {
        this.view = view;
        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        realPriceSpTextViewRegular = (SpTextViewRegular) view.findViewById(R.id.original_price);
        discountedPriceSpTextViewRegular = (SpTextViewRegular) view.findViewById(R.id.discounted_price);
        // The checkbox, price and name views are found once here, and later getter calls return
        // those same instances.
        nameSpTextViewRegular = (SpTextViewRegular) view.findViewById(R.id.subject);
    }

    public static UnitLevelPricingPlanViewHolder getInstance(View view) {
        return new UnitLevelPricingPlanViewHolder(view);
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getChild() {
        return child;
    }

    public void setChild(int child) {
        this.child = child;
    }

    public SpTextViewRegular getRealPriceSpTextViewRegular() {
        return realPriceSpTextViewRegular;
    }

    public SpTextViewRegular getDiscountedPriceSpTextViewRegular() {
        return discountedPriceSpTextViewRegular;
    }

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public View getView() {
        return view;
    }

    public SpTextViewRegular getNameSpTextViewRegular() {
        return nameSpTextViewRegular;
    }

    public SubjectPlan getSubjectPlan() {
        return subjectPlan;
    }

    public void setSubjectPlan(SubjectPlan subjectPlan) {
        this.subjectPlan = subjectPlan;
    }
}
