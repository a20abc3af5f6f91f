package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's C: the constants the data sources use.
 */
public final class C {

    /**
     * A length of a data spec that runs to the end of the data.
     */
    public static final int LENGTH_UNBOUNDED = -1;

    /**
     * What a read returns once no more data is left.
     */
    public static final int RESULT_END_OF_INPUT = -1;

    private C() {
    }
}
