/*
 * Reply bean holding a success flag and a HashSet of long timestamps, each with a plain getter and
 * setter.
 */
package com.evlazo.models.accessLog;

import java.util.HashSet;

public class AccessLogReply {
    private boolean success;
    /**
     * Null until it is set. Being a HashSet, it keeps each timestamp only once.
     */
    private HashSet<Long> timestamps;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public HashSet<Long> getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(HashSet<Long> timestamps) {
        this.timestamps = timestamps;
    }
}
