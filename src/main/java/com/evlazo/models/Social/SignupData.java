/*
 * Holds the profile fields a social sign-up sends, as plain properties with getters and setters.
 */
package com.evlazo.models.Social;

import java.io.Serializable;

/**
 * The profile a social sign-up sends; names and email come from the social account, the phone
 * number and password are filled on the sign-up screen.
 */
public class SignupData implements Serializable {

    /**
     * Pins the serialized form's version instead of letting it be computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    private String password;

    /**
     * Leaves every field null, for filling through the setters.
     */
    public SignupData() {
    }

    /**
     * Fills only the three fields a social account supplies; phoneNumber and password stay null
     * until their setters are called.
     */
    public SignupData(String firstName, String lastName, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
