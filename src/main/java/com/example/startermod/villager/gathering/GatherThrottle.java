package com.example.startermod.villager.gathering;

/**
 * Cooldown gate for the gather goal's wide-area sweep.
 */
public final class GatherThrottle {
    private GatherThrottle() {}

    /**
     * The sweep becomes eligible once a full window has passed since it was
     * last marked, including exactly on the window boundary.
     */
    public static boolean wideSweepReady(long now, long mark, long window) {
        // A window of zero or less makes the sweep ready whenever now is at or past the mark.
        return now >= mark + window;
    }
}
