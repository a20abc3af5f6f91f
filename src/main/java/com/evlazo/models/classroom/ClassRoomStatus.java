/*
 * Serializable holder of a classroom's publish status, suspension source and two flags, each
 * exposed through a plain getter and setter with no checks.
 */
package com.evlazo.models.classroom;

import java.io.Serializable;

public class ClassRoomStatus implements Serializable {

    private String publishStatus;
    private String suspendedFrom;
    /**
     * Primitive booleans default to false when unset, so a fresh instance reports not approved and
     * not viewable.
     */
    private boolean approved;
    private boolean viewableToClient;

    public String getPublishStatus() {
        return publishStatus;
    }

    public void setPublishStatus(String publishStatus) {
        this.publishStatus = publishStatus;
    }

    public String getSuspendedFrom() {
        return suspendedFrom;
    }

    public void setSuspendedFrom(String suspendedFrom) {
        this.suspendedFrom = suspendedFrom;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public boolean isViewableToClient() {
        return viewableToClient;
    }

    public void setViewableToClient(boolean viewableToClient) {
        this.viewableToClient = viewableToClient;
    }
}
