/*
 * Lists the three validity kinds a PlanSetting can carry in its validityType field.
 */
package com.evlazo.screens.pricingPlan.models;

public enum ValidityTypeEnum {
    Attempt, Absolute, Relative
}
