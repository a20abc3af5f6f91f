/*
 * Represents a chapter with its ordered lectures; equality and hash code depend only on id, so two
 * chapters with the same id, or both with null ids, count as equal.
 */
package com.evlazo.models.classroom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class Chapter implements Serializable {
    public Long id;
    public String name;
    public int order;
    public ArrayList<Lecture> lectures;

    @Override
    public boolean equals(Object o) {
        boolean sameSection = false;

        if (o instanceof Chapter) {
            Chapter otherChapter = (Chapter) o;
            sameSection = Objects.equals(otherChapter.id, this.id);
        }

        return sameSection;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
