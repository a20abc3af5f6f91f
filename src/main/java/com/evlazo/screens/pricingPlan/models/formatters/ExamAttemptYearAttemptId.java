/*
 * Pairs a year label with an attempt id, and identity rests on the id alone. equals and hashCode
 * ignore the year, so two instances with the same id and different years are equal, while toString
 * shows only the year.
 */
package com.evlazo.screens.pricingPlan.models.formatters;

import java.io.Serializable;

public class ExamAttemptYearAttemptId implements Serializable {

    private String year;
    private Integer attemptId;

    public ExamAttemptYearAttemptId(String year, Integer id) {
        this.year = year;
        this.attemptId = id;
    }

    public String getYear() {
        return year;
    }

    public Integer getAttemptId() {
        return attemptId;
    }

    @Override
    public int hashCode() {
        // Auto-unboxing means a null attemptId throws a NullPointerException here.
        return attemptId;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof ExamAttemptYearAttemptId && ((ExamAttemptYearAttemptId) o).attemptId.equals(attemptId);
    }

    @Override
    public String toString() {
        return year;
    }
}
