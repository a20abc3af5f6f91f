/*
 * Pairs a subject-level plan with the unit plans of that subject, and orders such pairs by the
 * subject plan's prices and name.
 */
package com.evlazo.screens.pricingPlan.models.formatters;

import com.evlazo.screens.pricingPlan.models.Plan;

import java.io.Serializable;
import java.util.ArrayList;

public class SubjectPlan implements Serializable, Comparable<SubjectPlan> {

    private Plan subjectPlan;
    private ArrayList<Plan> unitPlans;

    public SubjectPlan(Plan subjectPlan, ArrayList<Plan> unitPlans) {
        this.subjectPlan = subjectPlan;
        this.unitPlans = unitPlans;
    }

    public Plan getSubjectPlan() {
        return subjectPlan;
    }

    public ArrayList<Plan> getUnitPlans() {
        return unitPlans;
    }

    @Override
    public int compareTo(SubjectPlan other) {
        int v = subjectPlan.getListPrice().compareTo(other.getSubjectPlan().getListPrice());
        if (v == 0) {
            v = subjectPlan.getMaxRetailPrice().compareTo(other.getSubjectPlan().getMaxRetailPrice());
            if (v == 0) {
                v = subjectPlan.getName().compareTo(other.getSubjectPlan().getName());
            } else {
                v = (-1)*v;
            }
        }
        return v;
    }
}
