/*
 * Holds one user's profile, phone verification flag, images, chosen attempts and optional token
 * set as a serializable bean. Both list fields start as empty lists and their setters turn null
 * into a new empty list; every other setter stores its argument as given.
 */
package com.evlazo.models.user;

import com.evlazo.database.tables.SelectedAttempt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user as the backend returns it from sign-in, sign-up, profile and attempt calls. The token
 * set is present on sign-in and sign-up answers only; images and selectedAttempts are never null.
 */
public class User implements Serializable {

    /**
     * Fixed at 1 so serialized users keep loading; a new value makes earlier serialized forms
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an unset id is null rather than 0.
     */
    private Long id;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean phoneNumberVerified;
    private String location;
    private List<UserImage> images = new ArrayList<>();
    /**
     * Serializing a User also serializes these elements, which works only if SelectedAttempt is
     * Serializable.
     */
    private List<SelectedAttempt> selectedAttempts = new ArrayList<>();
    /**
     * Null when the answer carried no token set, so callers must check it before reading any
     * token.
     */
    private OAuth2AccessToken oauth2AccessToken;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isPhoneNumberVerified() {
        return phoneNumberVerified;
    }

    public void setPhoneNumberVerified(boolean phoneNumberVerified) {
        this.phoneNumberVerified = phoneNumberVerified;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public List<UserImage> getImages() {
        return images;
    }

    /**
     * A null list (JSON null) is kept as an empty one, so callers can ask for its size.
     */
    public void setImages(List<UserImage> images) {
        this.images = images != null ? images : new ArrayList<UserImage>();
    }

    public List<SelectedAttempt> getSelectedAttempts() {
        return selectedAttempts;
    }

    public void setSelectedAttempts(List<SelectedAttempt> selectedAttempts) {
        // Same null-to-empty rule as setImages: after setSelectedAttempts(null),
        // getSelectedAttempts().size() is 0.
        this.selectedAttempts = selectedAttempts != null ? selectedAttempts : new ArrayList<SelectedAttempt>();
    }

    public OAuth2AccessToken getOauth2AccessToken() {
        return oauth2AccessToken;
    }

    public void setOauth2AccessToken(OAuth2AccessToken oauth2AccessToken) {
        this.oauth2AccessToken = oauth2AccessToken;
    }
}
