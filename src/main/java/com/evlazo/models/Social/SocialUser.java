/*
 * Groups a social account's source type, user id, access token, picture URL and its SignupData
 * profile into one Serializable object with getters and setters.
 */
package com.evlazo.models.Social;

import java.io.Serializable;

/**
 * A Facebook or Google account as sent to the backend for social sign-up; travels to
 * SignUpSocialActivity in the "socialUser" extra.
 */
public class SocialUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sourceType;
    private String sourceUserId;
    private String accessToken;
    private String imageUrl;
    /**
     * Serializing this object also serializes the nested profile, which is why SignupData
     * implements Serializable too.
     */
    private SignupData signupData;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceUserId() {
        return sourceUserId;
    }

    public void setSourceUserId(String sourceUserId) {
        this.sourceUserId = sourceUserId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public SignupData getSignupData() {
        return signupData;
    }

    public void setSignupData(SignupData signupData) {
        this.signupData = signupData;
    }
}
