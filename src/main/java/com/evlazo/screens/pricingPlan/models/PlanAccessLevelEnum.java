/*
 * Names the level a plan gives access at: a subject, a unit or a whole exam.
 */
package com.evlazo.screens.pricingPlan.models;

public enum PlanAccessLevelEnum {
    Subject, Unit, Exam
}
