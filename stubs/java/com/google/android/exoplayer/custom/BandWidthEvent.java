package com.google.android.exoplayer.custom;

/**
 * Stand-in for the bandwidth event of the app's ExoPlayer 1.x build: one bandwidth sample, which
 * DefaultBandwidthMeter sends to its custom handler as a message's obj.
 */
public class BandWidthEvent {

    private final long currentAvailableBandWidthInKbps;

    public BandWidthEvent(long currentAvailableBandWidthInKbps) {
        this.currentAvailableBandWidthInKbps = currentAvailableBandWidthInKbps;
    }

    /**
     * The measured bandwidth in kbit/s, or -1 when not known.
     */
    public long getCurrentAvailableBandWidthInKbps() {
        return currentAvailableBandWidthInKbps;
    }
}
