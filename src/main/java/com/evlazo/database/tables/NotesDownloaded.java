/*
 * Stores lecture notes as ORMLite rows in the Notes table, each with a dirty flag marking local
 * edits not yet sent, and pushes those edits to the server in bulk. updateNotes starts
 * UploadNotesTask, which reads dirty rows in the background and, back on the main thread, posts
 * them to the bulk upload URL. The server reply starts NoteUploadHandler, which swaps the sent
 * rows for the returned ones marked clean. The listener then learns the outcome. Both tasks run on
 * AsyncTask's thread pool.
 */
package com.evlazo.database.tables;

import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.models.classroom.LectureNotes;
import com.evlazo.models.classroom.Notes;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.adapter.piadapter.PIText;
import com.evlazo.screens.classroom.contract.NoteUploadCompleteListener;
import com.evlazo.utils.UrlConstants;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Notes")
public class NotesDownloaded {
    /**
     * Column names for queries against this table.
     */
    public static final String ID = "id";
    public static final String LECTURE_ID = "lectureId";
    public static final String CLASSROOM_ID = "classroomId";
    public static final String DIRTY = "dirty";
    @PIText(isTime = false, id = R.id.tv_lecture_note)
    @DatabaseField(canBeNull = false)
    public String text;
    /**
     * Time of note
     */
    @PIText(isTime = true, id = R.id.tv_lecture_note_time)
    @DatabaseField(canBeNull = false)
    public Long time;
    @DatabaseField(id = true, index = true)
    public Long id;
    @DatabaseField(canBeNull = false)
    public Long lectureId;
    @PIText(isTime = false, id = R.id.tv_lecture_title)
    @DatabaseField(canBeNull = false)
    public String lectureName;
    @DatabaseField
    public Long classroomId;
    @DatabaseField
    public String classroomName;
    @DatabaseField
    public String title;
    /**
     * Not null; UploadNotesTask uploads the rows DbHandler.getAllDirtyNotes returns, and
     * NoteUploadHandler saves the server copies with this set to false.
     */
    @DatabaseField(canBeNull = false)
    public Boolean dirty;

    /**
     * Maps a LectureNotes onto a row: description becomes text and videoTime becomes time, while
     * classroomId, classroomName and title are left null.
     */
    public NotesDownloaded(LectureNotes lectureNote, boolean dirty) {
        this.id = lectureNote.id;
        this.lectureId = lectureNote.lectureId;
        this.lectureName = lectureNote.lectureName;
        this.dirty = dirty;
        this.text = lectureNote.description;
        this.time = lectureNote.videoTime;
    }

    public NotesDownloaded() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getLectureId() {
        return lectureId;
    }

    public void setLectureId(Long lectureId) {
        this.lectureId = lectureId;
    }

    public String getLectureName() {
        return lectureName;
    }

    public void setLectureName(String lectureName) {
        this.lectureName = lectureName;
    }

    public Long getClassroomId() {
        return classroomId;
    }

    public void setClassroomId(Long classroomId) {
        this.classroomId = classroomId;
    }

    public String getClassroomName() {
        return classroomName;
    }

    public void setClassroomName(String classroomName) {
        this.classroomName = classroomName;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    /**
     * Equality and hash rest on id alone; two rows with null ids are equal and both hash to 0.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof NotesDownloaded) {
            Long otherId = ((NotesDownloaded) o).id;
            if (this.id == null ? otherId == null : this.id.equals(otherId)) return true;
            else return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Starts the upload chain on AsyncTask's thread pool rather than the serial executor, so it
     * can overlap other tasks; the listener may be null.
     */
    public static void updateNotes(Context context, NoteUploadCompleteListener noteUploadCompleteListener) {
        UploadNotesTask task = new UploadNotesTask(noteUploadCompleteListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * First stage: collects dirty notes in the background and decides on the main thread whether
     * to upload them.
     */
    static class UploadNotesTask extends AsyncTask<Context, Integer, Notes> {
        Context activity;
        NoteUploadCompleteListener noteUploadCompleteListener;

        public UploadNotesTask(NoteUploadCompleteListener noteUploadCompleteListener) {
            this.noteUploadCompleteListener = noteUploadCompleteListener;
        }

        @Override
        protected Notes doInBackground(Context... contexts) {
            // Kept so onPostExecute can hand the context to the HTTP agent.
            activity = contexts[0];
            // Opens the database if needed, so the task also works when called before anything
            // else has started it.
            if (!DbHandler.isStarted()) {
                DbHandler.start(activity);
            }
            DbHandler dbHandler = DbHandler.getDbHandler();
            List<NotesDownloaded> dirtyNotes = dbHandler.getAllDirtyNotes();
            ArrayList<LectureNotes> notesToUpdate = new ArrayList<>();
            for (NotesDownloaded nd : dirtyNotes) {
                // Notes with null or empty text are left out of the upload; NoteUploadHandler
                // later deletes only the notes that were sent, so these rows remain.
                if (nd.getText() != null && !nd.getText().isEmpty()) {
                    LectureNotes lectureNotes = new LectureNotes(nd);
                    notesToUpdate.add(lectureNotes);
                }
            }

            // Always returns a Notes object, possibly holding an empty list, never null.
            Notes noteToUpdate = new Notes();
            noteToUpdate.notes = notesToUpdate;
            return noteToUpdate;
        }

        @Override
        protected void onPostExecute(final Notes notes) {
            super.onPostExecute(notes);
            // && binds tighter than ||, so this reads (has notes) or (no listener): with a null
            // listener the request is sent even for an empty list, which also keeps the else
            // branch from calling a null listener.
            if (notes != null && notes.notes.size() > 0 || noteUploadCompleteListener == null) {
                String url = UrlConstants.BULK_NOTE_UPLOAD;
                SimpleHttpAgent<Notes> noteUploadRequest = new SimpleHttpAgent<>(activity,
                        url, new ResponseListener<Notes>() {
                    @Override
                    public void response(Notes responseObject) {
                        // Passes the sent notes first and the server reply second to the next
                        // stage, which runs off the main thread.
                        NoteUploadHandler handler = new NoteUploadHandler(noteUploadCompleteListener);
                        handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notes, responseObject);
                    }
                }, Notes.class);
                noteUploadRequest.post(notes);
            } else {
                // Nothing to send: reports success at once without a request.
                noteUploadCompleteListener.onNoteUploadComplete(true);
            }
        }
    }

    /**
     * Second stage: reconciles the local table with the server reply and reports true on success
     * or when a null reply skips the update, and false when the counts differ.
     */
    static class NoteUploadHandler extends AsyncTask<Notes, Integer, Boolean> {
        NoteUploadCompleteListener noteUploadCompleteListener;

        public NoteUploadHandler(NoteUploadCompleteListener noteUploadCompleteListener) {
            this.noteUploadCompleteListener = noteUploadCompleteListener;
        }

        @Override
        protected Boolean doInBackground(Notes... notesList) {
            Notes oldNotes = notesList[0];
            Notes newNotes = notesList[1];
            if (newNotes == null) {
                return true;
            } else if (oldNotes == null || (oldNotes != null && oldNotes.notes.size() == newNotes.notes.size())) {
                DbHandler dbHandler = DbHandler.getDbHandler();
                for (LectureNotes n : oldNotes.notes) {
                    // Each sent note is turned back into a row, keeping its id and dirty flag,
                    // before it is passed to deleteNote.
                    NotesDownloaded nd = new NotesDownloaded(n, n.dirty);
                    dbHandler.deleteNote(nd);
                }

                for (LectureNotes n : newNotes.notes) {
                    NotesDownloaded nd = new NotesDownloaded(n, false);
                    dbHandler.saveNotesDownladed(nd);
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (noteUploadCompleteListener != null)
                noteUploadCompleteListener.onNoteUploadComplete(aBoolean);
        }
    }
}
