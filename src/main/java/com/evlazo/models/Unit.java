package com.evlazo.models;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.evlazo.models.professor.Classroom;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A unit of a subject and the parent row of its classrooms in the expandable unit list. subject
 * is filled only where a unit is shown on its own (a professor's other classrooms).
 */
public class Unit implements Serializable, ParentListItem {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String displayName;
    private Stat unitStat;
    private Subject subject;
    private ArrayList<Classroom> classrooms = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Stat getUnitStat() {
        return unitStat;
    }

    public void setUnitStat(Stat unitStat) {
        this.unitStat = unitStat;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public ArrayList<Classroom> getClassrooms() {
        return classrooms;
    }

    public void setClassrooms(ArrayList<Classroom> classrooms) {
        this.classrooms = classrooms != null ? classrooms : new ArrayList<Classroom>();
    }

    /**
     * The classrooms are the children of the unit row.
     */
    @JsonIgnore
    @Override
    public List<?> getChildItemList() {
        return classrooms;
    }

    /**
     * Expanded from the start: with a single unit the header is hidden and only the classroom
     * cards show.
     */
    @JsonIgnore
    @Override
    public boolean isInitiallyExpanded() {
        return true;
    }
}
