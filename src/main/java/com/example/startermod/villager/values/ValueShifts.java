package com.example.startermod.villager.values;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Changes to villagers' values, published as events. Systems that change a
 * relationship, a status, a life state, a mood or a belief report it here, so
 * any subscriber can notice the change directly instead of inferring it.
 */
public final class ValueShifts {

    private ValueShifts() {}

    public enum Axis {
        /** A relationship's label changed. */
        RELATIONSHIP,
        /** A person's standing changed. */
        STATUS,
        /** What a life is now changed. */
        LIFE_STATE,
        /** A mood changed. */
        MOOD,
        /** A belief changed. */
        BELIEF
    }

    /**
     * One change.
     *
     * @param subject the villager whose value moved
     * @param other   who or what caused it, may be null
     * @param from    the old value
     * @param to      the new value
     */
    public record ValueShift(Axis axis, UUID subject, UUID other, String from, String to, float magnitude, long tick) {}

    public interface Subscriber { void onShift(ValueShift shift); }

    private static final List<Subscriber> SUBS = new ArrayList<>(4);

    public static void subscribe(Subscriber s) {
        if (s != null) SUBS.add(s);
    }

    /**
     * Publish one change to every subscriber. With no subscribers this is a
     * single empty-list check.
     *
     * @param from the old value
     * @param to   the new value
     */
    public static void shift(Axis axis, UUID subject, UUID other,
                             String from, String to, float magnitude, long tick) {
        if (SUBS.isEmpty()) return;
        ValueShift s = new ValueShift(axis, subject, other, from, to, magnitude, tick);
        for (Subscriber sub : SUBS) {
            try { sub.onShift(s); } catch (Exception e) { /* one failing listener must not stop the others */ }
        }
    }

    /** Removes all subscribers. */
    public static void clear() { SUBS.clear(); }

    public static int subscriberCount() { return SUBS.size(); }
}
