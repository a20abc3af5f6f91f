package com.evlazo.models.user;

import java.io.Serializable;

/**
 * The OAuth2 token set returned with a user at sign-in and sign-up; the names are the OAuth2 JSON
 * names.
 */
public class OAuth2AccessToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private String access_token;
    private String refresh_token;
    private Long expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public Long getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(Long expires_in) {
        this.expires_in = expires_in;
    }
}
