/*
 * Plain checked exception offering a no-argument and a message-only constructor.
 */
package com.evlazo.exception;

public class LectureDownloadPlayException extends Exception {

    public LectureDownloadPlayException() {
    }

    public LectureDownloadPlayException(String detailMessage) {
        super(detailMessage);
    }
}
