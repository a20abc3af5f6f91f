/*
 * Event carrying one attachment id, set once in the constructor and only read afterwards.
 */
package com.evlazo.events;

public class AttachmentCancelEvent {
    long attchmentId;

    public AttachmentCancelEvent(long attachmentId) {
        this.attchmentId = attachmentId;
    }

    public long getAttchmentId() {
        return attchmentId;
    }
}
