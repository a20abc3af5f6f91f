/*
 * Records a plan's publish state, approval flag and client visibility. publishStatus and
 * viewableToClient are free strings, not enums, so any text is accepted and comparisons must match
 * it exactly. approved is a boxed Boolean that may be null.
 */
package com.evlazo.screens.pricingPlan.models;

import java.io.Serializable;

public class Status implements Serializable {
    private String publishStatus;
    private Boolean approved;
    private String viewableToClient;

    public String getPublishStatus() {
        return publishStatus;
    }

    public void setPublishStatus(String publishStatus) {
        this.publishStatus = publishStatus;
    }

    public Boolean getApproved() {
        return approved;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public String getViewableToClient() {
        return viewableToClient;
    }

    public void setViewableToClient(String viewableToClient) {
        this.viewableToClient = viewableToClient;
    }
}
