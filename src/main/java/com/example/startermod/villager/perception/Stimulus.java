package com.example.startermod.villager.perception;

import java.util.UUID;

import net.minecraft.class_2338;

/**
 * Stimulus — a single perceivable event or entity that influences a villager.
 */
public class Stimulus {

    // ── Fields ────────────────────────────────────────────────────────────

    /** Category of this stimulus. */
    private final StimulusType type;

    /** World position of the stimulus source (block or entity). */
    private final class_2338 location;

    /** UUID of the source entity, or null if it's a block/environment event. */
    private final UUID sourceEntity;

    /**
     * Intensity [0..1].
     * 0 = barely perceptible (dim light at horizon)
     * 1 = maximum (player attacking right in front of them)
     * Intensity multiplies with event salience to produce felt urgency.
     */
    private final float intensity;

    /** Game time when this stimulus was perceived. */
    private final long timestamp;

    // ── Constructor ───────────────────────────────────────────────────────

    public Stimulus(
        StimulusType type,
        class_2338 location,
        UUID sourceEntity,
        float intensity,
        long timestamp
    ) {
        this.type = type;
        this.location = location;
        // Null for environment and area stimuli such as FIRE_NEARBY, SOUND_ALARM, DARKNESS and
        // OUTNUMBERED.
        this.sourceEntity = sourceEntity;
        // Clamped to [0,1], so 1.5 is stored as 1.
        this.intensity = Math.max(0f, Math.min(1f, intensity));
        this.timestamp = timestamp;
    }

    // ── Getters ───────────────────────────────────────────────────────────

    public StimulusType  getType()         { return type; }
    public class_2338    getLocation()     { return location; }
    public UUID          getSourceEntity() { return sourceEntity; }
    public float         getIntensity()    { return intensity; }
    public long          getTimestamp()    { return timestamp; }

    // ── Combined Urgency ──────────────────────────────────────────────────

    /**
     * Effective salience = type salience × intensity.
     *
     * Combines "how naturally alarming" (type) with "how directly experienced"
     * (intensity) to produce an urgency value [0..1].
     */
    public float getEffectiveSalience() {
        // A HOSTILE_ENTITY_NEARBY at intensity 0.5 gives 0.9 × 0.5 = 0.45. All saliences are at
        // most 1, so the product stays within [0,1].
        return type.getSalience() * intensity;
    }

    // ── Classification ────────────────────────────────────────────────────

    /** Is this a direct threat to the villager's physical safety? */
    public boolean isThreatening() {
        // FIRE_NEARBY, STARTLED and OUTNUMBERED count as threats here, even though no entity need
        // be attacking.
        return type == StimulusType.HOSTILE_ENTITY_NEARBY
            || type == StimulusType.PLAYER_ATTACK
            || type == StimulusType.EXPLOSION
            || type == StimulusType.FIRE_NEARBY
            || type == StimulusType.HURT
            || type == StimulusType.STARTLED
            || type == StimulusType.OUTNUMBERED;
    }

    /** Is this an alarming sound? */
    public boolean isAlarmingSound() {
        return type == StimulusType.SOUND_ALARM
            || type == StimulusType.LOUD_SOUND;
    }

    /** Is this a positive signal? */
    public boolean isPositive() {
        // SMELL_SMOKE and DAY_TIME count as positive, so ambient stimuli land in this group too.
        return type == StimulusType.PLAYER_GIFT
            || type == StimulusType.FOOD_NEARBY
            || type == StimulusType.HEALED
            || type == StimulusType.PLAYER_TRADE
            || type == StimulusType.DAY_TIME
            || type == StimulusType.SMELL_COOKING
            || type == StimulusType.SMELL_SMOKE;
    }
}
