package com.evlazo.models.prelogin;

/**
 * Answer to a resend-OTP request; remainingAttempt is how many more resends the server allows.
 */
public class ResendOtpResponse {

    private int remainingAttempt;

    public int getRemainingAttempt() {
        return remainingAttempt;
    }

    public void setRemainingAttempt(int remainingAttempt) {
        this.remainingAttempt = remainingAttempt;
    }
}
