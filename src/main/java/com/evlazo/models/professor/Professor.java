/*
 * Holds a professor's profile fields as a plain serializable bean; every setter stores its
 * argument as given, with no checks or replacements.
 */
package com.evlazo.models.professor;

import com.evlazo.models.user.UserImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The professor of a classroom. Stored serialized inside ClassroomDownloaded rows, so its fields
 * must stay serialization-compatible.
 */
public class Professor implements Serializable {

    /**
     * Fixed at 1 so serialized copies keep loading; a new value makes earlier stored forms
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an unset id is null rather than 0.
     */
    private Long id;
    private String name;
    private String firstName;
    private String lastName;
    private String email;
    private String city;
    private String description;
    /**
     * Starts as an empty list, but setImages assigns its argument directly, so after
     * setImages(null) getImages returns null.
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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<UserImage> getImages() {
        return images;
    }

    public void setImages(List<UserImage> images) {
        this.images = images;
    }
}
