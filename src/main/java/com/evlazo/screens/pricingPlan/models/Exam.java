package com.evlazo.screens.pricingPlan.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The exam of an attempt's plans, with its subjects and their units. The getter returns the
 * stored list itself.
 */
public class Exam implements Serializable {

    private Integer id;
    private ExamStat examStat;
    private ArrayList<Subject> subjects = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public ExamStat getExamStat() {
        return examStat;
    }

    public void setExamStat(ExamStat examStat) {
        this.examStat = examStat;
    }

    public ArrayList<Subject> getSubjects() {
        return subjects;
    }

    public void setSubjects(ArrayList<Subject> subjects) {
        this.subjects = subjects != null ? subjects : new ArrayList<Subject>();
    }
}
