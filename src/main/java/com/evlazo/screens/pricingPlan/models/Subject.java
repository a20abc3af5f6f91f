package com.evlazo.screens.pricingPlan.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A subject of the exam as the pricing API returns it; subject plans point to it by subjectId.
 * The getter returns the stored list itself.
 */
public class Subject implements Serializable {

    private Integer id;
    private SubjectStat subjectStat;
    private ArrayList<Unit> units = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public SubjectStat getSubjectStat() {
        return subjectStat;
    }

    public void setSubjectStat(SubjectStat subjectStat) {
        this.subjectStat = subjectStat;
    }

    public ArrayList<Unit> getUnits() {
        return units;
    }

    public void setUnits(ArrayList<Unit> units) {
        this.units = units != null ? units : new ArrayList<Unit>();
    }
}
