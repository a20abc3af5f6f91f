/*
 * Holds a selection of unit plans and subject plans in two sets, together with a discounted total
 * and a real total, and answers lookups over the sets. The totals are taken as given and are never
 * recomputed from the sets. Each query loops over the sets, so both sets must be non-null.
 */
package com.evlazo.screens.pricingPlan.models.formatters;

import com.evlazo.screens.pricingPlan.models.Plan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;

public class CustomPlanSelectedData  implements Serializable{

    private HashSet<Plan> unitPlanHashSet;
    private HashSet<Plan> subjectPlanHashSet;
    private BigDecimal totalDiscountedPrice;
    private BigDecimal totalRealPrice;
    public static final String TAG = CustomPlanSelectedData.class.getSimpleName();

    public CustomPlanSelectedData(HashSet<Plan> unitPlanHashSet, HashSet<Plan> subjectPlanHashSet, BigDecimal totalDiscountedPrice, BigDecimal totalRealPrice) {
        this.unitPlanHashSet = unitPlanHashSet;
        this.subjectPlanHashSet = subjectPlanHashSet;
        this.totalDiscountedPrice = totalDiscountedPrice;
        this.totalRealPrice = totalRealPrice;
    }

    public HashSet<Plan> getUnitPlanHashSet() {
        return unitPlanHashSet;
    }

    public HashSet<Plan> getSubjectPlanHashSet() {
        return subjectPlanHashSet;
    }

    public BigDecimal getTotalDiscountedPrice() {
        return totalDiscountedPrice;
    }

    public BigDecimal getTotalRealPrice() {
        return totalRealPrice;
    }

    /**
     * Merges the ids from both sets into one set, so an id that appears in both sets becomes a
     * single entry; for example, unit plan ids {3,5} and subject plan ids {5,9} give {3,5,9}.
     */
    public HashSet<Integer> getAllPlanIdsIntegerHashSet() {
        HashSet<Integer> integers = new HashSet<>();
        for (Plan plan : unitPlanHashSet) {
            integers.add(plan.getId());
        }
        for (Plan plan : subjectPlanHashSet) {
            integers.add(plan.getId());
        }
        return integers;
    }

    /**
     * Returns true at the first unit plan whose unit id matches. Every plan in the unit set needs
     * a non-null unit id, or the equals call throws.
     */
    public boolean containsPlanForUnitId(Integer unitId){
        for(Plan plan : unitPlanHashSet){
            if(plan.getUnitId().equals(unitId)){
                return true;
            }
        }
        return false;
    }

    public boolean containsPlansForSubjectId(Integer subjectId){
        for(Plan plan : subjectPlanHashSet){
            if(plan.getSubjectId().equals(subjectId)){
                return true;
            }
        }
        return false;
    }
}
