package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer 1.x's TransferListener: told as a data source opens, reads and closes.
 */
public interface TransferListener {

    void onTransferStart();

    void onBytesTransferred(int bytesTransferred);

    void onTransferEnd();
}
