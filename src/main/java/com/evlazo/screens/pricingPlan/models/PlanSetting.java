/*
 * Groups the plans offered under one setting with its rules: where they can be used (web, app), an
 * offering type, a validity type and end value, and which of exam, subject and unit levels are
 * enabled. It only stores values and enforces no link between them. Every Boolean and the Long may
 * be null, so callers must check before unboxing.
 */
package com.evlazo.screens.pricingPlan.models;

import java.io.Serializable;
import java.util.ArrayList;

public class PlanSetting implements Serializable {
    private Integer id;
    private Boolean accessibleOnWeb;
    private Boolean accessibleOnApp;
    private String offeringType;
    private ValidityTypeEnum validityType;
    /**
     * Boxed, so a value never supplied stays null instead of 0.
     */
    private Long validTill;
    private Boolean examLevelEnabled;
    private Boolean subjectLevelEnabled;
    private Boolean unitLevelEnabled;
    /**
     * Stored and returned as the same reference, so changes through either the caller's list or
     * getPlans show in both.
     */
    private ArrayList<Plan> plans;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getAccessibleOnWeb() {
        return accessibleOnWeb;
    }

    public void setAccessibleOnWeb(Boolean accessibleOnWeb) {
        this.accessibleOnWeb = accessibleOnWeb;
    }

    public Boolean getAccessibleOnApp() {
        return accessibleOnApp;
    }

    public void setAccessibleOnApp(Boolean accessibleOnApp) {
        this.accessibleOnApp = accessibleOnApp;
    }

    public String getOfferingType() {
        return offeringType;
    }

    public void setOfferingType(String offeringType) {
        this.offeringType = offeringType;
    }

    public ValidityTypeEnum getValidityType() {
        return validityType;
    }

    public void setValidityType(ValidityTypeEnum validityType) {
        this.validityType = validityType;
    }

    public Long getValidTill() {
        return validTill;
    }

    public void setValidTill(Long validTill) {
        this.validTill = validTill;
    }

    public Boolean getExamLevelEnabled() {
        return examLevelEnabled;
    }

    public void setExamLevelEnabled(Boolean examLevelEnabled) {
        this.examLevelEnabled = examLevelEnabled;
    }

    public Boolean getSubjectLevelEnabled() {
        return subjectLevelEnabled;
    }

    public void setSubjectLevelEnabled(Boolean subjectLevelEnabled) {
        this.subjectLevelEnabled = subjectLevelEnabled;
    }

    public Boolean getUnitLevelEnabled() {
        return unitLevelEnabled;
    }

    public void setUnitLevelEnabled(Boolean unitLevelEnabled) {
        this.unitLevelEnabled = unitLevelEnabled;
    }

    public ArrayList<Plan> getPlans() {
        return plans;
    }

    public void setPlans(ArrayList<Plan> plans) {
        this.plans = plans;
    }
}
