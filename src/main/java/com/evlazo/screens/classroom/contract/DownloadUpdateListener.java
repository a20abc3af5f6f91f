/*
 * Callback given a download id and an int status for that download.
 */
package com.evlazo.screens.classroom.contract;

public interface DownloadUpdateListener {
    void downloadEventReceived(long downloadId, int download_status);
}
