/*
 * Wraps one visibility flag, false until set, so it can be passed or serialized as an object.
 */
package com.evlazo.screens.pricingPlan.models;

import java.io.Serializable;

public class PlanVisible implements Serializable {
    private boolean isPlanVisible;

    public boolean isPlanVisible() {
        return isPlanVisible;
    }

    public void setPlanVisible(boolean planVisible) {
        isPlanVisible = planVisible;
    }
}
