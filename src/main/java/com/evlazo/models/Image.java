package com.evlazo.models;

import java.io.Serializable;

/**
 * A picture of a subject or article; type names its use ("thumbnail_rect", "hero") or the dpi it
 * is drawn for (compared with MainApplication.getDpi()).
 */
public class Image implements Serializable {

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
