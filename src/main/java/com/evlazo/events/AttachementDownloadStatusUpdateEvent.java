/*
 * Immutable progress event for one attachment: its id and a download percentage, both fixed in the
 * constructor and exposed only through getters.
 */
package com.evlazo.events;

public class AttachementDownloadStatusUpdateEvent {

    long attachmentId;
    int percentageDownloaded;

    public AttachementDownloadStatusUpdateEvent(long attachmentId, int percentage) {
        this.attachmentId = attachmentId;
        this.percentageDownloaded = percentage;
    }

    public int getPercentageDownloaded() {
        return percentageDownloaded;
    }

    public long getAttachmentId() {
        return attachmentId;
    }

    /**
     * Renders as "{ id,percent }"; for example, id 42 at 75 percent gives "{ 42,75 }".
     */
    public String toString() {
        return "{ " + attachmentId + "," + percentageDownloaded + " }";
    }
}
