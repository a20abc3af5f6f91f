package com.google.android.exoplayer.upstream;

import android.net.Uri;

import com.google.android.exoplayer.C;

/**
 * Stand-in for ExoPlayer 1.x's DataSpec: which data a data source opens. The uri is not final: a
 * data source may resolve a relative one in place.
 */
public final class DataSpec {

    public Uri uri;
    /**
     * Where reading starts, in bytes.
     */
    public final long position;
    /**
     * How many bytes to read, or C.LENGTH_UNBOUNDED for all that follow position.
     */
    public final long length;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNBOUNDED);
    }

    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + position + ", " + length + "]";
    }
}
