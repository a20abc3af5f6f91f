/*
 * Serializable holder for a small and a large image URL. Each getter returns one shared fallback
 * image URL when its own field is null, so callers never get null back.
 */
package com.evlazo.models;

import java.io.Serializable;

public class ClassroomProfessorImage implements Serializable {

    private String small;

    private String large;

    public String getSmallImageUrl() {
        if (small == null) {
            return "http://icons.iconarchive.com/icons/aha-soft/free-large-boss/512/Professor-icon.png";
        }
        return small;
    }

    public String getLargeImageUrl() {
        if (large == null) {
            return "http://icons.iconarchive.com/icons/aha-soft/free-large-boss/512/Professor-icon.png";
        }
        return large;
    }
}
