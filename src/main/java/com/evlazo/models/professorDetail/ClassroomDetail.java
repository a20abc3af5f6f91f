package com.evlazo.models.professorDetail;

import com.evlazo.models.Unit;

import java.io.Serializable;

/**
 * One of a professor's other classrooms: its unit, with the unit's subject filled in.
 */
public class ClassroomDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Unit unit;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }
}
