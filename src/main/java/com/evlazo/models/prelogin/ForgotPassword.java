package com.evlazo.models.prelogin;

/**
 * Answer to a forgot-password request: a message for the user, and the phone number the OTP went
 * to (empty or null when a reset link was mailed instead).
 */
public class ForgotPassword {

    private String message;
    private String phoneNumber;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
