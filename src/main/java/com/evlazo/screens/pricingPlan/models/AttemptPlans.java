/*
 * Holds one named grouping of plan settings tied to an exam, with plain getters and setters and no
 * checks or defaults, so every getter returns null until its setter runs; Serializable so it can
 * be passed whole.
 */
package com.evlazo.screens.pricingPlan.models;

import java.io.Serializable;
import java.util.ArrayList;

public class AttemptPlans implements Serializable {

    /**
     * getSimpleName yields "AttemptPlans", usable as a log tag.
     */
    public static final String TAG = AttemptPlans.class.getSimpleName();

    private Integer id;
    private String name;
    private Exam exam;
    /**
     * The list is kept and handed back as the same reference, not copied.
     */
    private ArrayList<PlanSetting> planSettings;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExam(Exam exam) {
        this.exam = exam;
    }

    public void setPlanSettings(ArrayList<PlanSetting> planSettings) {
        this.planSettings = planSettings;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Exam getExam() {
        return exam;
    }

    public ArrayList<PlanSetting> getPlanSettings() {
        return planSettings;
    }
}
