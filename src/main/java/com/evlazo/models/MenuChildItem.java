/*
 * Immutable menu entry that pairs an integer id and a name with inactive and active icon drawables
 * and an expand flag. It has only getters, so all of its state is fixed at construction.
 */
package com.evlazo.models;

import android.graphics.drawable.Drawable;

public class MenuChildItem {
    private int id;
    private String name;
    private Drawable iconInactive;
    private Drawable iconActive;
    private boolean isExpand;

    public MenuChildItem(int id, String name, Drawable iconInactive, Drawable iconActive) {
        this.id = id;
        this.name = name;
        this.iconInactive = iconInactive;
        this.iconActive = iconActive;
        // The four-argument constructor always starts collapsed. Use the five-argument form to
        // choose isExpand.
        this.isExpand = false;
    }

    public MenuChildItem(int id, String name, Drawable iconInactive, Drawable iconActive, boolean isExpand) {
        this.id = id;
        this.name = name;
        this.iconInactive = iconInactive;
        this.iconActive = iconActive;
        this.isExpand = isExpand;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Drawable getIconInactive() {
        return iconInactive;
    }

    public Drawable getIconActive() {
        return iconActive;
    }

    public boolean isExpand() {
        return isExpand;
    }
}
