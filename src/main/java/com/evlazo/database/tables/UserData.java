package com.evlazo.database.tables;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlazo.database.DbHandler;

import java.io.Serializable;

/**
 * The signed-in user, one row, with the tokens issued at sign-in. id is the backend's user id.
 */
@DatabaseTable(tableName = "UserData")
public class UserData implements Serializable {

    /**
     * Supplied by the caller (the backend's id), not generated.
     */
    @DatabaseField(id = true, canBeNull = false, index = true)
    private Long id;

    @DatabaseField
    private String firstName;

    @DatabaseField
    private String lastName;

    @DatabaseField
    private String phone;

    @DatabaseField
    private String emailAddresses;

    @DatabaseField
    private String accessToken;

    @DatabaseField
    private String refreshToken;

    /**
     * Lifetime of accessToken in seconds, as the backend issued it.
     */
    @DatabaseField
    private Long expiresIn;

    @DatabaseField
    private boolean phoneNumberVerified;

    @DatabaseField
    private String location;

    @DatabaseField
    private String imageUrl;

    /**
     * The exam of the selected attempt.
     */
    @DatabaseField
    private String examId;

    /**
     * ORMLite needs a no-argument constructor to build objects from table rows.
     */
    public UserData() {
    }

    public UserData(Long id, String firstName, String lastName, String phone, String emailAddresses, String accessToken,
                    String refreshToken, Long expiresIn, boolean phoneNumberVerified) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.emailAddresses = emailAddresses;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.phoneNumberVerified = phoneNumberVerified;
    }

    /**
     * The stored user, or null when nobody is signed in. Starts DbHandler when needed.
     */
    public static UserData getUser(Context context) {
        if (!DbHandler.isStarted()) {
            DbHandler.start(context);
        }
        return DbHandler.getDbHandler().getUserData();
    }

    public Long getId() {
        return id;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmailAddresses() {
        return emailAddresses;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isPhoneNumberVerified() {
        return phoneNumberVerified;
    }

    public void setPhoneNumberVerified(boolean phoneNumberVerified) {
        this.phoneNumberVerified = phoneNumberVerified;
    }

    /**
     * Never null: a user without a location gives "" (the profile screen asks isEmpty()).
     */
    public String getLocation() {
        return location == null ? "" : location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getExamId() {
        return examId;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }
}
