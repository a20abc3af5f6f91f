package com.evlazo.models.exam;

import java.io.Serializable;
import java.util.List;

/**
 * Carries the exam categories into the exam picker's arguments; the list must be Serializable.
 */
public class ExamCategoryWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ExamCategory> examCategories;

    public ExamCategoryWrapper(List<ExamCategory> examCategories) {
        this.examCategories = examCategories;
    }

    public List<ExamCategory> getExamCategories() {
        return examCategories;
    }
}
