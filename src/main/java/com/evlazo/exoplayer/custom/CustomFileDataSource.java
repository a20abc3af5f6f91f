/*
 * Serves local lecture files to the player through open, read and close, called in that order.
 * open sorts each path: a path ending in EXTENSION, containing both "media" and EXTENSION, or
 * ending in ".ts" is a chunk; any other file has its parent folder saved in the static
 * folderLocation. Later chunk paths lacking the lectures folder name are resolved against that
 * saved folder, so a playlist must be opened before its relative chunks. read caps each read at
 * bytesRemaining and complements chunk bytes.
 */
package com.evlazo.exoplayer.custom;

import android.annotation.TargetApi;
import android.media.MediaDataSource;
import android.net.Uri;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.TransferListener;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A data source for reading local files.
 */
@TargetApi(23)
public final class CustomFileDataSource extends MediaDataSource {

    public static final String EXTENSION = ".beta.com.evlazo";
    public static final String lectureFolderName = "lectures";
    /**
     * Shared by every instance; the most recent non-chunk open overwrites it.
     */
    private static String folderLocation = null;
    private final TransferListener listener;
    private RandomAccessFile file;
    private String uriString;
    private long bytesRemaining;
    private boolean opened;

    /**
     * Set by each open and consulted by read to decide whether to invert bytes.
     */
    private boolean isChunk = false;

    /**
     * Thrown when IOException is encountered during local file read operation.
     */
    public static class FileDataSourceException extends IOException {

        public FileDataSourceException(IOException cause) {
            super(cause);
        }

    }

    /**
     * @param listener An optional listener.
     */
    public CustomFileDataSource(TransferListener listener) {
        this.listener = listener;
    }

    public CustomFileDataSource() {
        this(null);
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        return 0;
    }

    @Override
    public long getSize() throws IOException {
        return 0;
    }

    public long open(DataSpec dataSpec) throws FileDataSourceException {

        try {
            if (dataSpec.uri.getPath().endsWith(EXTENSION) ||
                    (dataSpec.uri.getPath().contains("media") &&
                            dataSpec.uri.getPath().contains(EXTENSION)) ||
                    dataSpec.uri.getPath().endsWith(".ts")) {

                // chunk paths are resolved against the folder of the last opened playlist
                if (!dataSpec.uri.getPath().contains(lectureFolderName)) {
                    // For example, with folderLocation "file:/sdcard/lectures/12/", a chunk uri
                    // "seg1.ts" becomes "file:/sdcard/lectures/12/seg1.ts".
                    dataSpec.uri = Uri.parse(folderLocation + dataSpec.uri);

                }
                file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
                isChunk = true;
            } else {
                file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
                // Drops the last path segment. "/sdcard/lectures/12/index.m3u8" splits into "",
                // "sdcard", "lectures", "12", "index.m3u8", the loop rebuilds
                // "/sdcard/lectures/12/", and folderLocation becomes "file:/sdcard/lectures/12/".
                String[] arr = dataSpec.uri.getPath().split("/");
                StringBuilder stringBuilder = new StringBuilder();
                for (int k = 0; k < arr.length - 1; k++) {
                    stringBuilder.append(arr[k]);
                    stringBuilder.append("/");
                }
                folderLocation = dataSpec.uri.getScheme() + ":" + stringBuilder.toString();
                isChunk = false;
            }

            // An unbounded length means reading to the end of the file: a 1000-byte file opened at
            // position 200 yields 800 bytes remaining.
            file.seek(dataSpec.position);
            bytesRemaining = dataSpec.length == C.LENGTH_UNBOUNDED ? file.length() - dataSpec.position
                    : dataSpec.length;
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }

        // opened gates onTransferEnd in close, so the listener sees a matched start and end.
        opened = true;
        if (listener != null) {
            listener.onTransferStart();
        }

        return bytesRemaining;
    }

    public int read(byte[] buffer, int offset, int readLength) throws FileDataSourceException {
        int bytesRead;
        if (bytesRemaining == 0) {
            bytesRead = C.RESULT_END_OF_INPUT;
        } else {
            try {
                // Never reads past the range: with 300 bytes left and a readLength of 4096, at
                // most 300 bytes are read.
                bytesRead = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));

                // chunk bytes are stored complemented; invert them back before handing to the player
                if ((bytesRead > 0) && (isChunk)) {
                    for (int k = 0; k < bytesRead; k++) {
                        byte test = buffer[offset + k];
                        buffer[offset + k] = (byte) (~test);
                    }
                }

            } catch (IOException e) {
                throw new FileDataSourceException(e);
            }

            // A -1 from the file at end of file is returned unchanged and leaves bytesRemaining
            // alone.
            if (bytesRead > 0) {
                bytesRemaining -= bytesRead;
                if (listener != null) {
                    listener.onBytesTransferred(bytesRead);
                }
            }
        }

        return bytesRead;
    }

    public String getUri() {
        return uriString;
    }

    @Override
    public void close() throws FileDataSourceException {
        uriString = null;
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                throw new FileDataSourceException(e);
            } finally {
                file = null;
                if (opened) {
                    opened = false;
                    if (listener != null) {
                        listener.onTransferEnd();
                    }
                }
            }
        }
    }

}
