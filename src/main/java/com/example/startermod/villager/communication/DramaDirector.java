package com.example.startermod.villager.communication;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Local drama throttle for story events.
 *
 * <p>Only players within a radius of the event's position hear a drama line,
 * and what reaches them is throttled: at most a small number of drama lines
 * per player per minute, and the same line is not repeated within a cooldown
 * window.
 *
 * <p>The throttle is per-player: each player's budget and repeat history are
 * tracked independently.
 *
 * <p><b>Contract:</b>
 * <ul>
 *   <li>{@link #submit} is the only entry point. Producers describe an event
 *       (message, world, position); the director decides who hears it.</li>
 *   <li>All state is keyed by player {@link UUID}s; {@link #clear()} drops it.</li>
 * </ul>
 */
public final class DramaDirector {

    /** At most this many drama lines per player per minute. */
    private static final int BUDGET_PER_MIN = 5;
    /** Per-minute rolling window, in ticks. */
    private static final long MINUTE = 1200L;
    /** Distinct from BUDGET: same line cooldown, in ticks. */
    private static final long REPEAT_COOLDOWN = 600L;

    private DramaDirector() {}

    /** Per-player window-start tick and count in that window. */
    private static final Map<UUID, Long> windowStart = new HashMap<>();
    private static final Map<UUID, Integer> windowCount = new HashMap<>();
    /** Per-player recently-shown line -> last tick it was shown. */
    private static final Map<UUID, Map<String, Long>> recentLines = new HashMap<>();

    /**
     * Submit a drama line. Only players inside {@code radius} blocks of
     * {@code (x, y + 1, z)} (Euclidean) can see it, and each candidate player
     * is budget-checked independently.
     */
    public static void submit(class_3218 world, String message, double x, double y, double z, double radius) {
        long now = world.method_8510();
        // Distances are compared as squares to skip the square root. A negative radius squares to
        // the same value as its absolute.
        double r2 = radius * radius;
        for (class_3222 player : world.method_18456()) {
            if (player.method_5649(x, y + 1.0, z) > r2) continue;
            UUID id = player.method_5667();

            // Roll the per-minute window.
            long ws = windowStart.getOrDefault(id, now - MINUTE);
            // A player with no window yet gets a start exactly one minute back (now 5000 gives
            // 3800), so the first line opens a fresh window. Windows don't slide: the count resets
            // only once 1200 ticks have passed since the window began.
            if (windowExpired(now, ws)) {
                windowStart.put(id, now);
                windowCount.put(id, 0);
                Map<String, Long> old = recentLines.get(id);
                // Pruning happens only at a window roll and keeps lines still inside their
                // cooldown, so the repeat check survives the reset.
                if (old != null) old.values().removeIf(t -> now - t >= REPEAT_COOLDOWN);
            }

            Map<String, Long> recent = recentLines.computeIfAbsent(id, k -> new HashMap<>());
            Long lastSame = recent.get(message);
            // The repeat check runs first, and lines match by exact text. A skipped line neither
            // spends budget nor refreshes its timestamp.
            if (lastSame != null && now - lastSame < REPEAT_COOLDOWN) continue;
            int count = windowCount.getOrDefault(id, 0);
            if (count >= BUDGET_PER_MIN) continue;

            // A line is recorded only when it is actually sent. The cooldown is half a minute, so
            // the same line can go out twice in one window, each time using budget.
            recent.put(message, now);
            windowCount.put(id, count + 1);
            player.method_7353(class_2561.method_43470(message), false);
        }
    }

    /** Pure window-roll check, test-reachable. */
    static boolean windowExpired(long now, long windowStartTick) {
        // Exactly 1200 ticks counts as expired: a start of 1200 and a now of 2400 give true.
        return now - windowStartTick >= MINUTE;
    }

    /** Drop all throttle state. Safe to call at any time. */
    public static void clear() {
        // Entries of players who leave stay until this runs.
        windowStart.clear();
        windowCount.clear();
        recentLines.clear();
    }
}
