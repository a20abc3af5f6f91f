package com.google.android.exoplayer.metadata;

/**
 * Stand-in for ExoPlayer 1.x's TxxxMetadata: an ID3 TXXX frame, a user-defined text with its
 * description.
 */
public final class TxxxMetadata {

    public final String description;
    public final String value;

    public TxxxMetadata(String description, String value) {
        this.description = description;
        this.value = value;
    }
}
