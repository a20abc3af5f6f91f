/*
 * Single callback reporting a note upload's outcome as a success flag.
 */
package com.evlazo.screens.classroom.contract;

public interface NoteUploadCompleteListener {
    void onNoteUploadComplete(boolean success);
}
