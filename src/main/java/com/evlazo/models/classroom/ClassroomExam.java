/*
 * Serializable exam reference holding only an id and a display name.
 */
package com.evlazo.models.classroom;

import java.io.Serializable;

public class ClassroomExam implements Serializable {

    private static final long serialVersionUID = 1L;

    public long id;
    public String displayName;

}
