package com.google.android.exoplayer.upstream;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 1.x's HttpDataSource: only its error type is used, the one an HTTP load
 * reports when it cannot connect or the server answers with an error.
 */
public interface HttpDataSource {

    /**
     * A failed HTTP load, with the data spec it was loading.
     */
    class HttpDataSourceException extends IOException {

        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, DataSpec dataSpec) {
            super(message);
            this.dataSpec = dataSpec;
        }

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec) {
            super(message, cause);
            this.dataSpec = dataSpec;
        }
    }
}
