package com.evlazo.models.professorDetail;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A professor's profile: summary is HTML; classrooms are the professor's other classrooms (never
 * null). Travels in the "professorDetail" argument.
 */
public class ProfessorDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String summary;
    private ArrayList<ClassroomDetail> classrooms = new ArrayList<>();

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public ArrayList<ClassroomDetail> getClassrooms() {
        return classrooms;
    }

    public void setClassrooms(ArrayList<ClassroomDetail> classrooms) {
        this.classrooms = classrooms != null ? classrooms : new ArrayList<ClassroomDetail>();
    }
}
