package com.evlazo.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A subject of an exam. In the exam answer the units are usually absent; the units answer of a
 * subject carries them with their classrooms. Travels in the "subject" extra and argument.
 */
public class Subject implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String displayName;
    private List<Image> images = new ArrayList<>();
    private List<Unit> units = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images != null ? images : new ArrayList<Image>();
    }

    public List<Unit> getUnits() {
        return units;
    }

    public void setUnits(List<Unit> units) {
        this.units = units != null ? units : new ArrayList<Unit>();
    }

    /**
     * Equal to another Subject with the same id, so a copy that travelled in a bundle still finds
     * its place in the exam's subject list (the study spinner's getPosition).
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Subject) {
            return Objects.equals(((Subject) o).id, this.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    /**
     * The display name, which the subject spinner shows.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
