package com.evlazo.models.exam;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of exams and the parent row of its exams in the exam picker.
 */
public class ExamCategory implements Serializable, ParentListItem {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String displayName;
    private List<Exam> exams = new ArrayList<>();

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

    public List<Exam> getExams() {
        return exams;
    }

    public void setExams(List<Exam> exams) {
        this.exams = exams != null ? exams : new ArrayList<Exam>();
    }

    @JsonIgnore
    @Override
    public List<?> getChildItemList() {
        return exams;
    }

    /**
     * Collapsed: the picker learns the category from the tap that opens it.
     */
    @JsonIgnore
    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
