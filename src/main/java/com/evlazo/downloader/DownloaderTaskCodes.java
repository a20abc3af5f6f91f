/*
 * Package-private integer result codes, 0 to 7, visible to implementing classes such as
 * AttachmentDownloader.
 */
package com.evlazo.downloader;

interface DownloaderTaskCodes {

    int ERROR = 0;
    int COMPLETED = 1;
    int INTERRUPTED = 2;
    int PAUSED = 3;
    int RUNNING = 4;
    int NO_SPACE = 5;
    int KILLED = 6;
    int PAUSED_DUE_TO_NETWORK_PREFERENCE_CHANGED = 7;

}
