package com.evlazo.models.classroom;

import com.evlazo.database.tables.NotesDownloaded;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A note taken on a lecture, as the notes API sends and returns it. videoTime is the point in the
 * video in whole seconds. dirty is local only: true while the note is not yet on the server.
 */
public class LectureNotes {

    public long id;
    public Long lectureId;
    public String lectureName;
    public String description;
    public long videoTime;
    public String imageUrl;
    @JsonIgnore
    public boolean dirty;

    public LectureNotes() {
    }

    /**
     * Rebuilds a note from its stored row; text becomes description and time becomes videoTime.
     */
    public LectureNotes(NotesDownloaded notesDownloaded) {
        this.id = notesDownloaded.id != null ? notesDownloaded.id : 0L;
        this.lectureId = notesDownloaded.lectureId;
        this.lectureName = notesDownloaded.lectureName;
        this.description = notesDownloaded.text;
        this.videoTime = notesDownloaded.time != null ? notesDownloaded.time : 0L;
        this.dirty = notesDownloaded.dirty != null && notesDownloaded.dirty;
    }

    public Long getLectureId() {
        return lectureId;
    }

    public long getVideoTime() {
        return videoTime;
    }
}
