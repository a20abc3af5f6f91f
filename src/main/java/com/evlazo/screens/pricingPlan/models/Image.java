package com.evlazo.screens.pricingPlan.models;

import java.io.Serializable;

/**
 * A plan picture; type is the dpi name it is drawn for (compared with MainApplication.getDpi()).
 */
public class Image implements Serializable {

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

    @Override
    public String toString() {
        return "Image{" +
                "type='" + type + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
