package com.evlazo.models.exam;

import com.evlazo.database.tables.ExamAttempt;
import com.evlazo.models.Subject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An exam: a child row of its category in the exam picker, and the answer of the subjects call
 * (subjects and the exam's attempts). Travels in the "exam" argument.
 */
public class Exam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String displayName;
    private List<Subject> subjects = new ArrayList<>();
    private ArrayList<ExamAttempt> examAttempts = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<Subject> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Subject> subjects) {
        this.subjects = subjects != null ? subjects : new ArrayList<Subject>();
    }

    public ArrayList<ExamAttempt> getExamAttempts() {
        return examAttempts;
    }

    public void setExamAttempts(ArrayList<ExamAttempt> examAttempts) {
        this.examAttempts = examAttempts != null ? examAttempts : new ArrayList<ExamAttempt>();
    }
}
