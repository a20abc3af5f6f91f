package com.evlazo.models.prelogin;

/**
 * Answer to the phone-verification poll; success is true once the OTP has been confirmed.
 */
public class UserPhoneVerified {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
