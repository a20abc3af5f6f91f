package com.evlazo.screens.pricingPlan.models;

/**
 * A plan picture; type is the dpi name it is drawn for (compared with MainApplication.getDpi()).
 */
public class Image extends com.evlazo.models.Image {

    @Override
    public String toString() {
        return "Image{" +
                "type='" + getType() + '\'' +
                ", url='" + getUrl() + '\'' +
                '}';
    }
}
