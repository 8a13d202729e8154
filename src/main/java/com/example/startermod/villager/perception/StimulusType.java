package com.example.startermod.villager.perception;

/**
 * StimulusType — categories of perceivable events and entities.
 *
 * Salience = how naturally attention-grabbing this stimulus is
 * (0.0 = background noise, 1.0 = impossible to ignore)
 *
 * Notes on design:
 *  - HOSTILE_ENTITY_NEARBY has high salience (survival instinct)
 *  - VILLAGER_NEARBY has low salience (background social awareness)
 *  - PLAYER_GIFT has highest positive salience (rare, significant)
 */
public enum StimulusType {

    /**
     * Multiplied by stimulus intensity in getEffectiveSalience, so values must stay in [0,1] to
     * keep that product bounded.
     */
    HOSTILE_ENTITY_NEARBY  (0.90f),   // Zombie, creeper, etc. in sight
    FRIENDLY_ENTITY_NEARBY (0.20f),
    PLAYER_NEARBY          (0.50f),   // Player in sight
    /**
     * PLAYER_ATTACK, EXPLOSION and HURT share the maximum of 1.0; only VILLAGER_DEATH comes close
     * at 0.95.
     */
    PLAYER_ATTACK          (1.00f),
    PLAYER_GIFT            (0.80f),
    PLAYER_TRADE           (0.60f),
    EXPLOSION              (1.00f),   // Immediate danger
    /**
     * Emitted by a block scan that normalizes distance by 4, so fire further than 4 blocks away
     * yields no stimulus.
     */
    FIRE_NEARBY            (0.70f),   // Fire or lava within 4 blocks
    FOOD_NEARBY            (0.40f),
    VILLAGER_DEATH         (0.95f),
    VILLAGER_NEARBY        (0.15f),   // Another villager in sight
    ANIMAL_NEARBY          (0.10f),   // Animal in sight
    WEATHER_RAIN           (0.20f),   // It's raining
    WEATHER_THUNDER        (0.60f),   // Thundering
    NIGHT_TIME             (0.30f),   // Night has fallen
    DAY_TIME               (0.10f),   // Daytime
    NEW_BLOCK_PLACED       (0.20f),
    BLOCK_DESTROYED        (0.30f),
    ITEM_ON_GROUND         (0.30f),
    LOUD_SOUND             (0.50f),
    HURT                   (1.00f),
    HEALED                 (0.60f),
    SOUND_ALARM            (0.50f),   // Hostile entity near enough to hear without seeing
    STARTLED               (0.70f),   // Hostile seen close behind
    /**
     * The rule is checked in perception: more hostiles seen than allies + 1, with at least two.
     */
    OUTNUMBERED            (0.80f),   // 2+ hostiles seen, more than the nearby allies + 1
    ALLY_IN_DISTRESS       (0.70f),   // Nearby villager fighting or panicking
    INJURED_ALLY           (0.40f),   // Nearby villager below 50% HP
    ARMED_PLAYER           (0.40f),   // Player holding a weapon nearby
    DARKNESS               (0.35f),   // Light level < 7
    SMELL_COOKING          (0.35f),   // Lit furnace, blast furnace or smoker
    SMELL_SMOKE            (0.25f);   // Lit campfire or soul campfire

    private final float salience;

    StimulusType(float salience) { this.salience = salience; }
    public float getSalience() { return salience; }
}
