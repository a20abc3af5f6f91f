/*
 * Checked exception with only a no-argument and a detail-message constructor.
 */
package com.evlazo.exception;

public class LectureDownloadSaveException extends Exception {

    public LectureDownloadSaveException() {
    }

    public LectureDownloadSaveException(String detailMessage) {
        super(detailMessage);
    }
}
