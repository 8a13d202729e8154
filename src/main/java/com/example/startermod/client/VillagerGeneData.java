package com.example.startermod.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_10080;

/**
 * Client-side per-villager gene state, keyed by render state and read by {@link VillagerGeneFeatureRenderer}
 * when drawing the head overlay.
 *
 * <p><b>Lifecycle:</b> a weak-key map lets a render-state entry stay alive only while some code still references that
 * render state; it is then swept automatically.
 */
public final class VillagerGeneData {

    private VillagerGeneData() {}

    /** Render-state -> packed genes (the low byte gives the overlay hue). Weak keys: self-cleaning. */
    private static final Map<class_10080, Integer> GENES = new WeakHashMap<>();

    /** Stores the packed genes for this render state. */
    public static void put(class_10080 state, int packed) {
        // Replaces any earlier value for this state. The renderer reads only the low 8 bits.
        GENES.put(state, packed);
    }

    /** The villager's packed genes this frame, or {@code null} if none were stored. */
    public static Integer get(class_10080 state) {
        // Returns null both when nothing was stored and when the state has already been collected.
        return GENES.get(state);
    }
}
