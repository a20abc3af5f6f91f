/*
 * Checked exception whose only state is the message passed to Exception.
 */
package com.evlazo.downloader;

public class DownloadPausedException extends Exception {

    public DownloadPausedException(String msg) {
        super(msg);
    }

}
