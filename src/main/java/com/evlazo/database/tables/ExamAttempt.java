package com.evlazo.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One attempt (sitting) of an exam, e.g. "May 2018". Comes from the backend inside the exam's
 * JSON, is stored for the pricing screens and travels in extras under TAG. Two attempts are equal
 * when their ids are.
 */
@DatabaseTable(tableName = "ExamAttempt")
public class ExamAttempt implements Serializable {

    public static final String TAG = ExamAttempt.class.getSimpleName();

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true, canBeNull = false, index = true)
    private Long id;

    @DatabaseField
    private String name;

    /**
     * Needed by ORMLite and Jackson.
     */
    public ExamAttempt() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExamAttempt)) {
            return false;
        }
        ExamAttempt other = (ExamAttempt) o;
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
