/*
 * Holds the views of one subject-level pricing row plus the row's group number and Plan, both set
 * by the caller after getInstance. Equality and hashing use only the group, so in a hash-based
 * collection one holder stands for each group.
 */
package com.evlazo.screens.pricingPlan.viewHolder;

import android.view.View;
import android.widget.CheckBox;

import com.evlazo.R;
import com.evlazo.screens.pricingPlan.models.Plan;
import com.evlazo.views.SpTextViewRegular;

public class SubjectLevelPricingPlanViewHolder {

    private View view;
    private CheckBox checkBox;
    private SpTextViewRegular realPriceSpTextViewRegular;
    private SpTextViewRegular discountedPriceSpTextViewRegular;
    private SpTextViewRegular unitsSpTextViewRegular;
    private SpTextViewRegular nameSpTextViewRegular;
    /**
     * Null until setGroup is called; equals and hashCode both read it, so it must be set on both
     * holders before they are compared and before a holder is hashed.
     */
    private Integer group;
    private Plan plan;


    private SubjectLevelPricingPlanViewHolder(View view) {
        this.view = view;
        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        realPriceSpTextViewRegular = (SpTextViewRegular) view.findViewById(R.id.original_price);
        discountedPriceSpTextViewRegular = (SpTextViewRegular) view.findViewById(R.id.discounted_price);
        nameSpTextViewRegular = (SpTextViewRegular) view.findViewById(R.id.subject);
    }


    public static SubjectLevelPricingPlanViewHolder getInstance(View view) {
        return new SubjectLevelPricingPlanViewHolder(view);
    }

    public SpTextViewRegular getRealPriceSpTextViewRegular() {
        return realPriceSpTextViewRegular;
    }

    public SpTextViewRegular getDiscountedPriceSpTextViewRegular() {
        return discountedPriceSpTextViewRegular;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public Integer getGroup() {
        return group;
    }

    public void setGroup(Integer group) {
        this.group = group;
    }

    public SpTextViewRegular getUnitsSpTextViewRegular() {
        return unitsSpTextViewRegular;
    }

    /**
     * Two holders are equal when their groups match, whatever their views or plans: holders with
     * group 2 showing different plans compare equal. Any argument that is not such a holder,
     * including null, gives false.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof SubjectLevelPricingPlanViewHolder) {
            SubjectLevelPricingPlanViewHolder that = (SubjectLevelPricingPlanViewHolder) obj;
            return that.getGroup().equals(group);
        } else {
            return false;
        }
    }

    /**
     * Changing the group after the holder is stored in a HashSet or HashMap leaves it under the
     * hash of the old group, where lookups with the new group miss it.
     */
    @Override
    public int hashCode() {
        return group.hashCode();
    }

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public SpTextViewRegular getNameSpTextViewRegular() {
        return nameSpTextViewRegular;
    }

    public View getView() {
        return view;
    }
}
