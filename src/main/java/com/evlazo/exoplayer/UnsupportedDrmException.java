package com.evlazo.exoplayer;

/**
 * Reported by a renderer builder whose stream needs DRM that the player cannot give it.
 */
public final class UnsupportedDrmException extends Exception {

    /**
     * The player has no DRM at all.
     */
    public static final int REASON_NO_DRM = 0;
    /**
     * The stream's DRM scheme is not one the player supports.
     */
    public static final int REASON_UNSUPPORTED_SCHEME = 1;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        super("Unsupported DRM, reason " + reason);
        this.reason = reason;
    }
}
