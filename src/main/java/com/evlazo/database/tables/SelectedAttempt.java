/*
 * Maps one exam attempt choice to an ORMLite row holding exam and attempt ids and names plus a
 * selected flag, keyed by a caller-supplied id. The category name stays with the object in memory
 * and through Java serialization, but it is not a column, so it is lost when a row is read back.
 */
package com.evlazo.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Rows live in the table named SelectedExam rather than one named after the class, so queries and
 * schema changes must use that name.
 */
@DatabaseTable(tableName = "SelectedExam")
public class SelectedAttempt implements Serializable {

    /**
     * With id = true, ORMLite takes this value as the primary key exactly as given rather than
     * generating one, so each insert needs a distinct non-null id.
     */
    @DatabaseField(id = true, canBeNull = false, index = true)
    Long id;

    @DatabaseField(canBeNull = false)
    private String examId;

    @DatabaseField(canBeNull = false)
    private String examAttemptId;

    @DatabaseField(canBeNull = false)
    private String examAttemptName;

    @DatabaseField(canBeNull = false)
    private String examName;

    @DatabaseField(canBeNull = false)
    private boolean selected;

    /**
     * Without a DatabaseField annotation this value is never written to or read from the table,
     * and it is null after a load until set.
     */
    private String examCategoryName;

    /**
     * ORMLite builds loaded rows through this no-argument constructor before filling the annotated
     * fields.
     */
    public SelectedAttempt() {
    }


    public SelectedAttempt(Long id, String examId, String examAttemptId, String examAttemptName, String examName,
                           boolean selected) {
        super();
        this.id = id;
        this.examId = examId;
        this.examAttemptId = examAttemptId;
        this.examAttemptName = examAttemptName;
        this.examName = examName;
        this.selected = selected;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getExamId() {
        return examId;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public String getExamAttemptId() {
        return examAttemptId;
    }

    public void setExamAttemptId(String examAttemptId) {
        this.examAttemptId = examAttemptId;
    }

    public String getExamAttemptName() {
        return examAttemptName;
    }

    public void setExamAttemptName(String examAttemptName) {
        this.examAttemptName = examAttemptName;
    }

    public String getExamName() {
        return examName;
    }

    public void setExamName(String examName) {
        this.examName = examName;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public String getExamCategoryName() {
        return examCategoryName;
    }

    public void setExamCategoryName(String examCategoryName) {
        this.examCategoryName = examCategoryName;
    }

    @Override
    public String toString() {
        // Anything that renders this object as text shows the attempt name, and string
        // concatenation gives null when it is unset.
        return examAttemptName;
    }


}
