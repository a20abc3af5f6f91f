/*
 * Groups one subject-level plan with a list of unit-level plans. Both are stored as passed, and
 * getUnitPlans returns the same list reference, so callers share it and can change it.
 */
package com.evlazo.screens.pricingPlan.models.formatters;

import com.evlazo.screens.pricingPlan.models.Plan;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomPlan implements Serializable {

    private Plan subjectPlan;
    private ArrayList<Plan> unitPlans;

    public CustomPlan(Plan subjectPlan, ArrayList<Plan> unitPlans) {
        this.subjectPlan = subjectPlan;
        this.unitPlans = unitPlans;
    }

    public ArrayList<Plan> getUnitPlans() {
        return unitPlans;
    }

    public Plan getSubjectPlan() {
        return subjectPlan;
    }
}
