package com.evlazo.models.user;

import java.io.Serializable;

/**
 * One picture of a user or professor; type is the size name (see ImageSize) or a dpi name.
 */
public class UserImage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
