/*
 * Holds one classroom as a serializable bean whose identity is its id alone. equals and hashCode
 * both read only id, so two instances with different names, flags or status still match, and one
 * can stand in for another as a hash key. Setters store what they are given, except setImages,
 * which swaps null for a new empty list.
 */
package com.evlazo.models.professor;

import com.evlazo.models.Unit;
import com.evlazo.models.classroom.ClassRoomStatus;
import com.evlazo.models.classroom.ClassroomStat;
import com.evlazo.models.user.UserImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A classroom card of a unit (and of a continue-watching entry, which also carries its unit).
 * expiringAt is in epoch seconds, 0 when the classroom does not expire. A list of these travels
 * in the "classroomList" extra.
 */
public class Classroom implements Serializable {

    /**
     * Fixed at 1 so serialized copies stay readable while fields stay compatible; changing it
     * makes earlier serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it can be null; two classrooms with null ids are equal and both hash to 0.
     */
    private Long id;
    private String name;
    private String language;
    private boolean complete;
    private boolean isNew;
    private boolean chatEnabled;
    private long expiringAt;
    private ClassRoomStatus status;
    private ClassroomStat classroomStat;
    private Professor professor;
    private Unit unit;
    /**
     * Starts empty, so a classroom built without images gives an empty list rather than null.
     */
    private List<UserImage> images = new ArrayList<>();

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

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean getComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public long getExpiringAt() {
        return expiringAt;
    }

    public void setExpiringAt(long expiringAt) {
        this.expiringAt = expiringAt;
    }

    public ClassRoomStatus getStatus() {
        return status;
    }

    public void setStatus(ClassRoomStatus status) {
        this.status = status;
    }

    public ClassroomStat getClassroomStat() {
        return classroomStat;
    }

    public void setClassroomStat(ClassroomStat classroomStat) {
        this.classroomStat = classroomStat;
    }

    public Professor getProfessor() {
        return professor;
    }

    public void setProfessor(Professor professor) {
        this.professor = professor;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public List<UserImage> getImages() {
        return images;
    }

    public void setImages(List<UserImage> images) {
        // Null becomes a fresh empty list, so images stays non-null for callers that iterate it or
        // ask its size.
        this.images = images != null ? images : new ArrayList<UserImage>();
    }

    /**
     * Equal to another Classroom with the same id, so the unit map keys one entry per classroom.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false; subclasses of Classroom
        // also pass this check.
        if (o instanceof Classroom) {
            // Objects.equals treats two null ids as equal, e.g. two classrooms that were never
            // given an id match each other.
            return Objects.equals(((Classroom) o).id, this.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only id, in step with equals; Objects.hashCode gives 0 for a null id. Changing id
        // while the object is a map key leaves its entry under the old hash.
        return Objects.hashCode(id);
    }
}
