package com.example.startermod.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_10080;
import net.minecraft.class_1799;

/**
 * Per-render-state armour for villagers, read by {@link VillagerArmorFeatureRenderer} to draw the worn pieces.
 *
 * <p><b>Lifecycle:</b> a {@link WeakHashMap}: an entry lives only while its render state is strongly referenced,
 * and is reclaimed automatically once the state is garbage collected.
 */
public final class VillagerArmorData {

    /**
     * Static holder only; it is never instantiated.
     */
    private VillagerArmorData() {}

    /** Render-state -> per-slot worn pieces ({@code [head, chest, legs, feet]}). Weak keys: self-cleaning. */
    private static final Map<class_10080, class_1799[]> ARMOR = new WeakHashMap<>();

    /** Stores the armour to draw for this render state. */
    public static void put(class_10080 state, class_1799[] pieces) {
        // Replaces any array already stored for this state. The renderer expects the order [head,
        // chest, legs, feet] and skips arrays shorter than 4.
        ARMOR.put(state, pieces);
    }

    /** The armour to draw for this villager this frame, or {@code null} if none was stored. */
    public static class_1799[] get(class_10080 state) {
        // Returns null both when nothing was stored and when the state has already been collected.
        return ARMOR.get(state);
    }
}
