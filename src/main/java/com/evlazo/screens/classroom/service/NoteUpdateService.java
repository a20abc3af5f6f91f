package com.evlazo.screens.classroom.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evlazo.database.tables.NotesDownloaded;
import com.evlazo.screens.classroom.contract.NoteUploadCompleteListener;

/**
 * Uploads the notes kept dirty in the database (made or changed while the server could not be
 * reached) through NotesDownloaded.updateNotes, and stops once the upload has finished.
 */
public class NoteUpdateService extends Service {

    private static final String TAG = NoteUpdateService.class.getSimpleName();

    public NoteUpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // updateNotes starts the database itself and posts the upload from the main thread.
        NotesDownloaded.updateNotes(getApplicationContext(), new NoteUploadCompleteListener() {
            @Override
            public void onNoteUploadComplete(boolean success) {
                Log.d(TAG, "note upload complete: " + success);
                stopSelf(startId);
            }
        });
        return Service.START_NOT_STICKY;
    }
}
