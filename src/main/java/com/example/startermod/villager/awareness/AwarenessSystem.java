package com.example.startermod.villager.awareness;

import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_243;

/**
 * Gives a smart villager something like situational awareness of players: it can tell
 * when a player is looking at it (they face the villager and have line of sight),
 * how long it has been under the gaze of a particular watcher, and whether it has
 * only just noticed.
 */
public class AwarenessSystem {

    /** Max distance at which gaze registers. */
    private static final double WATCH_RANGE = 14.0;
    /** Dot threshold for "looking at the villager" (≈10 degrees). */
    private static final double GAZE_DOT = 0.985;
    /** Ticks of continuous gaze that counts as being stared at. */
    private static final int STARED_THRESHOLD = 50;

    private int gazeTicks = 0;
    private UUID observer = null;
    private boolean newlyNoticed = false;
    /** Ticks since the last thought; reset by {@link #markThought()}. */
    private int sinceLastThought = 0;

    /**
     * True if this player is currently looking at the villager.
     */
    public static boolean isLookingAt(class_1657 player, class_1646 villager) {
        class_243 eye = player.method_33571();
        class_243 to = villager.method_33571().method_1020(eye);
        double dist = to.method_1033();
        // The near-zero floor keeps the division below from blowing up when the two eye positions
        // coincide.
        if (dist > WATCH_RANGE || dist < 0.01) return false;
        class_243 look = player.method_5828(1.0F);
        // Both vectors are unit length, so the dot is the cosine of the angle. The line-of-sight
        // check runs last and is skipped whenever range or angle fails.
        double dot = look.method_1026(to.method_1021(1.0 / dist));
        return dot > GAZE_DOT && villager.method_6057(player);
    }

    /**
     * Feed this system the result of a gaze check for this tick.
     */
    public void update(boolean watched, UUID who, int step) {
        if (watched) {
            // True only on the first watched update after an unwatched one. It stays set until the
            // next update.
            newlyNoticed = gazeTicks == 0;
            // step is the number of ticks this call covers. Updating every 10 ticks with step 10
            // reaches the stared threshold of 50 after five watched calls.
            gazeTicks += step;
            // A different watcher takes over without resetting gazeTicks, so the count carries
            // across players.
            observer = who;
        } else {
            gazeTicks = 0;
            observer = null;
            newlyNoticed = false;
        }
        // Advances whether or not anyone is watching.
        sinceLastThought += step;
    }

    public boolean isBeingWatched() { return gazeTicks > 0; }
    public boolean isBeingStaredAt() { return gazeTicks >= STARED_THRESHOLD; }
    public boolean justNoticedWatcher() { return newlyNoticed; }
    public UUID getObserver() { return observer; }
    public int getGazeTicks() { return gazeTicks; }
    public int getTicksSinceLastThought() { return sinceLastThought; }

    public void markThought() { this.sinceLastThought = 0; }
}
