package com.example.startermod.villager.needs;

/**
 * Maslow-inspired need hierarchy for villagers.
 * Each need has: current satisfaction (0–1), decay rate (per tick),
 * and an urgency multiplier.
 */
public enum NeedType {
    // ── Life-sustaining ──────────────────────────────────────────────────
    HUNGER      (0.00012f, 1.0f),
    /**
     * At modifier 1, going from 0.9 to 0 takes 7500 ticks for HUNGER and 15000 for REST.
     */
    REST        (0.00006f, 0.9f),

    // ── Safety ───────────────────────────────────────────────────────────
    SAFETY      (0.0f,     1.2f),   // doesn't decay

    // ── Social ───────────────────────────────────────────────────────────
    SOCIAL      (0.00005f, 0.6f),

    // ── Purpose ──────────────────────────────────────────────────────────
    PURPOSE     (0.00004f, 0.4f),

    // ── Comfort ──────────────────────────────────────────────────────────
    COMFORT     (0.00005f, 0.5f),

    // ── Curiosity ────────────────────────────────────────────────────────
    CURIOSITY   (0.000025f, 0.3f);

    /** Satisfaction units lost per tick. */
    private final float decayPerTick;

    /**
     * Multiplier applied to the urgency value.
     * Safety and Survival needs have higher urgency than curiosity.
     */
    private final float urgencyMultiplier;

    /**
     * A decayPerTick of 0 (SAFETY) means tick never lowers the need; only satisfy changes it.
     */
    NeedType(float decayPerTick, float urgencyMultiplier) {
        this.decayPerTick      = decayPerTick;
        this.urgencyMultiplier = urgencyMultiplier;
    }

    public float getDecayPerTick()      { return decayPerTick; }
    /**
     * Multiplied into urgency alongside the personality modifier, so SAFETY outweighs CURIOSITY
     * fourfold at equal deficit.
     */
    public float getUrgencyMultiplier() { return urgencyMultiplier; }
}
