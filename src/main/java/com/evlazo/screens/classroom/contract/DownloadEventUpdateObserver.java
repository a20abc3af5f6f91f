/*
 * Contract for an object that keeps DownloadUpdateListener registrations and receives attachment
 * and lecture download events from an Otto bus.
 */
package com.evlazo.screens.classroom.contract;

import com.squareup.otto.Subscribe;
import com.evlazo.events.AttachementDownloadStatusUpdateEvent;
import com.evlazo.events.LectureDownloadStatusUpdateEvent;

public interface DownloadEventUpdateObserver {

    void addDownloadUpdateListener(DownloadUpdateListener listener);

    void removeDownUpdateListener(DownloadUpdateListener listener);

    /**
     * Otto picks the event type to deliver from this method's single parameter.
     */
    @Subscribe
    void handleAttachmentDownloadStatusUpdateEvent(AttachementDownloadStatusUpdateEvent event);

    @Subscribe
    void handleLectureDownloadStatusUpdateEvent(LectureDownloadStatusUpdateEvent event);
}
