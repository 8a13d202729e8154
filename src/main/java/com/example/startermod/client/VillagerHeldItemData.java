package com.example.startermod.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_10080;

/**
 * The held-item companion to {@link VillagerArmorData}: per-render-state held items ({@code [mainHand, offHand]}),
 * read by {@link VillagerHeldItemFeatureRenderer}.
 *
 * <p><b>Lifecycle:</b> a {@link WeakHashMap} keyed by the render state, so an entry lives only while the state is
 * referenced and is reclaimed with it.
 */
public final class VillagerHeldItemData {

    private VillagerHeldItemData() {}

    /** Render-state -> {@code [mainHand, offHand]} held items. Weak keys: self-cleaning. */
    private static final Map<class_10080, net.minecraft.class_1799[]> HELD = new WeakHashMap<>();

    /** Stores the held items to draw for this render state. */
    public static void put(class_10080 state, net.minecraft.class_1799[] held) {
        // Replaces any earlier array for this state. The renderer expects [mainHand, offHand] and
        // skips arrays shorter than 2.
        HELD.put(state, held);
    }

    /** The held items to draw for this villager this frame, or {@code null} if none were stored. */
    public static net.minecraft.class_1799[] get(class_10080 state) {
        // Returns null both when nothing was stored and when the state has already been collected.
        return HELD.get(state);
    }
}
