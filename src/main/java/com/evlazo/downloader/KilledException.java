/*
 * Checked exception whose only state is the message passed to Exception.
 */
package com.evlazo.downloader;

public class KilledException extends Exception {

    public KilledException(String msg) {
        super(msg);
    }

}
