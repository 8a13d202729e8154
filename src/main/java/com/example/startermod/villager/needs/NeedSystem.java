package com.example.startermod.villager.needs;

import com.example.startermod.villager.math.ResponseCurve;
import com.example.startermod.villager.personality.Personality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_2487;

/**
 * NeedSystem — Maslow-inspired needs pyramid, drives NPC behavior.
 *
 * Each need has:
 *  - satisfaction [0..1] — how met it currently is
 *  - decayRate — how fast it depletes per tick
 */
public class NeedSystem {

    /** Cached once so {@link NeedType#values()} doesn't clone the array on every call. */
    private static final NeedType[] VALUES = NeedType.values();

    /**
     * Indexed by NeedType ordinal, so it always has one slot per constant. Saved data is keyed by
     * name, so reordering constants only changes in-memory slots.
     */
    private final float[] satisfaction;
    private final Personality personality;

    /**
     * Multiplier applied to the two life-sustaining drains (HUNGER, REST)
     * during the per-tick decay; defaults to 1.0 (normal rate).
     */
    private float vigorDecayFactor = 1.0f;
    /**
     * Scales only HUNGER and REST decay. At 2.0, HUNGER drains from 0.9 to 0 in 3750 ticks instead
     * of 7500.
     */
    public void setVigorDecayFactor(float factor) { this.vigorDecayFactor = factor; }

    public NeedSystem(Personality personality) {
        this.personality  = personality;
        this.satisfaction = new float[VALUES.length];
        // Start well-satisfied so villagers don't spam high-urgency actions on first tick
        Arrays.fill(satisfaction, 0.9f);
    }

    // ── Tick ─────────────────────────────────────────────────────────────────

    /** Decay needs over time */
    public void tick() {
        for (NeedType need : VALUES) {
            // The personality modifier scales decay as well as urgency. A sociability of 1 gives
            // SOCIAL 0.00005 × 1.5 = 0.000075 per tick.
            float decay = need.getDecayPerTick() * getPersonalityModifier(need);
            // Only the two life-sustaining drains respond to vigor
            if (need == NeedType.HUNGER || need == NeedType.REST) {
                decay *= vigorDecayFactor;
            }
            // Floored at 0, so a drained need stays at 0 instead of going negative.
            satisfaction[need.ordinal()] = Math.max(0f, satisfaction[need.ordinal()] - decay);
        }
    }

    /** Satisfy a need (e.g. after eating, resting, socializing) */
    public void satisfy(NeedType type, float amount) {
        // Clamped at both ends. A negative amount can drain a need but never below 0, and
        // overfilling caps at 1.
        satisfaction[type.ordinal()] = Math.max(0f, Math.min(1f,
                satisfaction[type.ordinal()] + amount));
    }

    // ── Queries ──────────────────────────────────────────────────────────────

    public float getSatisfaction(NeedType type) { return satisfaction[type.ordinal()]; }

    /**
     * Urgency = how strongly a need should drive behavior.
     *
     * HUNGER, REST, SOCIAL and COMFORT use a logistic curve on the deficit
     * (1 - satisfaction), centered at 0.65 with steepness 10; the other needs
     * use the squared deficit. The result is multiplied by the type's fixed
     * importance weight and the personality-derived modifier
     * (see {@link #getPersonalityModifier}).
     */
    public float getUrgency(NeedType type) {
        float deficit = 1f - satisfaction[type.ordinal()];
        float baseUrgency;
        switch (type) {
            case HUNGER, REST, SOCIAL, COMFORT ->
                    // Logistic curve: near zero until the deficit nears 0.65, then climbs steeply
                    baseUrgency = logistic(deficit, 0.65f, 10f);
            // Squared deficit: satisfaction 0.5 gives deficit 0.5 and base urgency 0.25.
            default -> baseUrgency = deficit * deficit;
        }
        // Not capped at 1. SAFETY at satisfaction 0 with an anxiety of 0.5 gives 1 × 1.2 × 1.0 =
        // 1.2; use getUrgency01 for a [0,1] value.
        return baseUrgency
                * type.getUrgencyMultiplier()
                * getPersonalityModifier(type);
    }

    /**
     * Logistic (S-curve) shaping for the life-sustaining needs, delegated to
     * the shared {@link ResponseCurve#logistic(float, float, float)}.
     */
    private static float logistic(float x, float x0, float k) {
        return ResponseCurve.logistic(x, x0, k);
    }

    /** Urgency capped at 1 */
    public float getUrgency01(NeedType type) {
        return Math.min(1f, getUrgency(type));
    }

    /** Which need is most urgent right now */
    public NeedType getMostUrgent() {
        // Stays null if no need has urgency above 0, so callers must handle null. A tie keeps the
        // earlier constant because the comparison is strict.
        NeedType most = null;
        float highest  = 0f;
        for (NeedType t : VALUES) {
            float u = getUrgency(t);
            if (u > highest) { highest = u; most = t; }
        }
        return most;
    }

    /** All needs above urgency threshold — these must be serviced */
    public List<NeedType> getUrgentNeeds(float threshold) {
        List<NeedType> urgent = new ArrayList<>();
        for (NeedType t : VALUES) {
            // Strict comparison: a need exactly at the threshold is left out.
            if (getUrgency(t) > threshold) urgent.add(t);
        }
        // Sort by urgency descending
        urgent.sort((a, b) -> Float.compare(getUrgency(b), getUrgency(a)));
        return urgent;
    }

    /** Is this need critically low? */
    public boolean isCritical(NeedType type) {
        // Strictly below 0.15; exactly 0.15 is not critical.
        return satisfaction[type.ordinal()] < 0.15f;
    }

    public boolean isAnyCritical() {
        for (NeedType t : VALUES) if (isCritical(t)) return true;
        return false;
    }

    /** Get a general "wellbeing" score (average satisfaction) */
    public float getOverallWellbeing() {
        float sum = 0;
        for (float v : satisfaction) sum += v;
        // Averages every need, including SAFETY, which never decays on its own.
        return sum / satisfaction.length;
    }

    // ── Personality Modifiers ─────────────────────────────────────────────

    /**
     * Returns a multiplier on top of each need's fixed importance weight
     * (see {@link #getUrgency(NeedType)}), derived from the villager's own
     * personality, so villagers feel the same depleted need differently.
     */
    private float getPersonalityModifier(NeedType type) {
        // This switch has no default, so adding a NeedType constant fails to compile until it gets
        // a case here. A trait value of 0.5 makes every personality-driven modifier exactly 1.0.
        return switch (type) {
            // Biological needs are never personality-modified
            case HUNGER -> 1.0f;
            case REST   -> 1.0f;

            // Sociable villagers are more social
            case SOCIAL  -> 0.5f + personality.getSociability() * 1.0f;

            // Neurotic villagers feel comfort needs more intensely
            case COMFORT -> 0.7f + personality.getNeuroticism() * 0.6f;

            // Anxious villagers are more safety-conscious
            case SAFETY  -> 0.7f + personality.getAnxietyProneness() * 0.6f;

            // Work-ethic-driven villagers feel purpose needs more
            case PURPOSE -> 0.5f + personality.getWorkEthic() * 1.0f;

            // Curious villagers hunger for discovery
            case CURIOSITY -> 0.3f + personality.getCuriosity() * 1.4f;
        };
    }

    // ── NBT ──────────────────────────────────────────────────────────────────

    public class_2487 toNbt() {
        var t = new class_2487();
        for (NeedType type : VALUES) {
            // Stored under the enum name, so renaming a constant loses that need's saved value.
            t.method_10548(type.name(), satisfaction[type.ordinal()]);
        }
        return t;
    }

    public void loadFromNbt(class_2487 t) {
        for (NeedType type : VALUES) {
            // A missing key leaves the current value, which is the constructor's 0.9 for a fresh
            // system.
            if (t.method_10545(type.name())) {
                // Clamp to [0,1]; NaN resets to the default satisfaction
                float v = t.method_10583(type.name());
                satisfaction[type.ordinal()] = Float.isNaN(v) ? 0.9f : Math.max(0f, Math.min(1f, v));
            }
        }
    }
}
