/*
 * Simulates a villager's inner state as numbers that a caller advances with tick() and pushes with
 * event methods such as addTrauma, addStress, beginGrief, addGrudge and attemptManipulation.
 * Personality traits, read at construction and in most event methods, scale how strongly each
 * event lands. The shared EmotionState is written through trigger calls from burnout, grief,
 * loneliness, flashbacks, pride and shame. Stress, morale, paranoia, willpower and pride feed the
 * motivation getters and wouldBetray. toNbt writes every field under string keys that loadFromNbt
 * reads back, and the maps and trauma list are kept bounded by decay, pruning and eviction.
 */
package com.example.startermod.villager.psychology;

import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.math.ResponseCurve;
import com.example.startermod.villager.personality.Personality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * Psychology — deep psychological simulation of a villager: ideology, stress,
 * morale, trauma, grief, loneliness, pride, grudges and vendettas, loyalties
 * and manipulation.
 */
public class PsychologySystem {

    /**
     * Both references are held, not owned: personality is only read, while emotions is read for
     * valence and fear in tick() and written through trigger from several paths.
     */
    private final Personality personality;
    private final EmotionState emotions;

    // Deep psychology
    private Ideology ideology;
    /**
     * Stress is floored at 0 and capped at 1 by every method that changes it, and starts at 0.1.
     */
    private float stress;
    private float morale;
    private float loyalty;
    /**
     * Paranoia rises on trauma and failed manipulation, and otherwise drifts toward current fear
     * in tick().
     */
    private float paranoia;
    /**
     * Willpower is set once from personality and afterwards only raised by
     * breakFreeFromManipulation.
     */
    private float willpower;

    // Trauma system
    private final List<Trauma> traumas = new ArrayList<>();

    // Grudges and loyalties, keyed by the persisted UUID.
    private final Map<UUID, Float> grudges = new HashMap<>();
    private final Map<UUID, Float> loyalties = new HashMap<>();

    // Time-based vendetta cooldowns: target -> earliest world tick a pursuit
    // may be re-attempted.
    private final Map<UUID, Long> vendettaCooldowns = new HashMap<>();

    // Pride/esteem
    private float pride = 0.5f;

    // Burnout
    private boolean burnedOut;
    /**
     * Counts tick() calls spent with stress below 0.3 while burned out; it pauses rather than
     * resets when stress climbs again.
     */
    private int burnoutRecoveryTicks;

    // Manipulation state
    private UUID manipulatedBy;
    private int manipulationResistance;

    /**
     * Single active grief episode, advanced by elapsed ticks.
     */
    public enum GriefStage { NONE, DENIAL, ANGER, BARGAINING, DEPRESSION, ACCEPTANCE }

    /**
     * griefTicks advances by TICK_STEP per tick(), so a stage threshold of 600 is reached after 60
     * calls.
     */
    private GriefStage griefStage = GriefStage.NONE;
    private int griefTicks;
    /** 0..1, set when grief starts; scales how intensely it hits. */
    private float griefCloseness;

    /** Loneliness clock over ticks since a close bond was last present. */
    private int lonelinessTicks;

    /** Ticks added to the grief and loneliness clocks per update. */
    private static final int TICK_STEP = 10;
    /** Hard cap on retained traumas so the list and its NBT stay bounded.
     *  When full, the mildest trauma is dropped. */
    private static final int MAX_TRAUMAS = 30;
    /** Hard cap on retained loyalties (same bounding rationale). */
    private static final int MAX_LOYALTIES = 128;
    /** Minimum ticks between retaliation attempts against the same target. */
    private static final long VENDETTA_COOLDOWN = 12_000L;
    /** Ceiling for grudges against other villagers, kept just below the
     *  ENEMY tier. */
    public static final float MAX_VILLAGER_GRUDGE = 0.84f;

    /**
     * Chosen once by determineIdeology; the motto is fixed text carried by each constant.
     */
    public enum Ideology {
        COLLECTIVIST("The group comes first."),
        INDIVIDUALIST("Every villager for themselves."),
        AUTHORITARIAN("Order requires strong leadership."),
        LIBERTARIAN("Freedom above all else."),
        PACIFIST("Violence solves nothing."),
        MILITANT("Strength is the only language.");

        public final String motto;
        Ideology(String motto) { this.motto = motto; }
    }

    /**
     * Residual severity is severity minus healed; healing raises healed, and severity is never
     * lowered after construction.
     */
    public static class Trauma {
        public final String cause;
        public final long timestamp;
        public float severity;
        public float healed;
        public int flashbackCooldown;

        public Trauma(String cause, long timestamp, float severity) {
            this.cause = cause;
            this.timestamp = timestamp;
            this.severity = severity;
            this.healed = 0;
        }

        /**
         * Example: severity 0.5 with healed 0.46 gives 0.04, which is under 0.05, so the trauma
         * counts as resolved and the next tick() removes it.
         */
        public float getEffectiveSeverity() { return Math.max(0, severity - healed); }
        public boolean isResolved() { return getEffectiveSeverity() < 0.05f; }
    }

    /**
     * determineIdeology must run after personality is assigned. Example with neuroticism 0.4 and
     * conscientiousness 0.6: paranoia 0.12, willpower 0.3 + 0.3 = 0.6, resistance 60.
     */
    public PsychologySystem(Personality personality, EmotionState emotions) {
        this.personality = personality;
        this.emotions = emotions;
        this.ideology = determineIdeology();
        this.stress = 0.1f;
        this.morale = 0.6f;
        this.loyalty = 0.5f;
        this.paranoia = personality.getNeuroticism() * 0.3f;
        this.willpower = (1 - personality.getNeuroticism()) * 0.5f + personality.getConscientiousness() * 0.5f;
        this.manipulationResistance = (int)(willpower * 100);
    }

    /**
     * Rules are tried in order and the first match wins, so later rules only see what earlier ones
     * let through. PACIFIST needs agreeableness above 0.7 and bravery below 0.3, yet openness
     * below 0.4 is taken by COLLECTIVIST first; agreeableness 0.8, openness 0.5, bravery 0.2 lands
     * on PACIFIST. Anything unmatched falls back to COLLECTIVIST.
     */
    private Ideology determineIdeology() {
        float agr = personality.getAgreeableness();
        float opn = personality.getOpenness();
        float con = personality.getConscientiousness();
        float brv = personality.getBravery();

        if (agr > 0.7f && opn < 0.4f) return Ideology.COLLECTIVIST;
        if (agr < 0.3f && opn > 0.5f) return Ideology.INDIVIDUALIST;
        if (con > 0.7f && agr < 0.5f) return Ideology.AUTHORITARIAN;
        if (opn > 0.7f && agr > 0.5f) return Ideology.LIBERTARIAN;
        if (agr > 0.7f && brv < 0.3f) return Ideology.PACIFIST;
        if (brv > 0.7f && agr < 0.5f) return Ideology.MILITANT;

        return Ideology.COLLECTIVIST;  // Default
    }

    /**
     * The order is deliberate: stress decays before the burnout checks, traumas heal before
     * resolved ones are removed, and grief runs last so its emotion triggers follow this tick's
     * decay of other values.
     */
    public void tick() {
        // Stress decay
        stress = Math.max(0, stress - 0.0005f);
        
        // Burnout recovery: staying below 0.3 stress for over 2400 ticks clears burnout
        if (burnedOut && stress < 0.3f) {
            burnoutRecoveryTicks++;
            // The test is strictly greater, so recovery needs 2401 qualifying ticks; they need not
            // be consecutive because the counter is only zeroed on recovery or a new burnout.
            if (burnoutRecoveryTicks > 2400) {
                burnedOut = false;
                burnoutRecoveryTicks = 0;
            }
        }

        // Mood-based morale
        float valence = emotions.getValence();
        // A 1% moving average toward 0.5 + valence * 0.5: valence 1 pulls morale toward 1, valence
        // 0 toward 0.5, valence -1 toward 0.
        morale = morale * 0.99f + (0.5f + valence * 0.5f) * 0.01f;

        // Paranoia drifts slowly toward current fear
        float fear = emotions.getIntensity(Emotion.FEAR);
        // Same moving-average form at 0.5% per tick, so paranoia lags fear much more than morale
        // lags valence.
        paranoia = paranoia * 0.995f + fear * 0.005f;

        // Trauma healing and flashback cooldowns
        for (Trauma t : traumas) {
            if (t.flashbackCooldown > 0) t.flashbackCooldown--;
            // Healing of 0.0001 per tick, capped at severity: a 0.5 trauma needs 4500 ticks to
            // drop under the 0.05 resolve threshold.
            t.healed = Math.min(t.severity, t.healed + 0.0001f);
        }
        // Because this removal runs every tick, getTraumas() only holds unresolved entries right
        // after a tick; therapy can leave resolved ones until then.
        traumas.removeIf(Trauma::isResolved);

        // Burnout: stress near the cap flips the state.
        if (!burnedOut && stress > 0.85f) {
            burnedOut = true;
            burnoutRecoveryTicks = 0;
            emotions.trigger(Emotion.SADNESS, 0.5f);
        }

        // Grudge decay is shaped by agreeableness: high agreeableness forgives
        // fast, low agreeableness holds grudges.
        float baseForgive = 0.99985f - personality.getAgreeableness() * 0.0018f;
        grudges.entrySet().removeIf(e -> {
            float g = e.getValue();
            // Heavy grudges decay far slower: an injustice burns for a long time.
            float factor = g >= 0.65f ? Math.max(baseForgive, 0.99996f) : baseForgive;
            e.setValue(g * factor);
            // Entries that fall under 0.01 are dropped from the map, so decayed grudges stop being
            // saved.
            return e.getValue() < 0.01f;
        });

        // Grief state machine — time-based.
        processGrief();
    }

    // --- Grief state machine ---

    /** Begin a grief episode after losing someone, scaled by closeness (0..1). */
    public void beginGrief(float closeness) {
        // Below 0.3 closeness, no state changes at all.
        if (closeness < 0.3f) return; // stray acquaintances don't grieve
        // A second loss mid-grief restarts the clock; closeness only ratchets up.
        if (griefStage != GriefStage.NONE) {
            griefCloseness = Math.max(griefCloseness, closeness);
            // Resetting griefTicks sends the next processGrief back to DENIAL, so the stage
            // triggers can fire again from ANGER onward.
            griefTicks = 0;
            return;
        }
        griefStage = GriefStage.DENIAL;
        griefTicks = 0;
        griefCloseness = closeness;
    }

    /**
     * Emotion triggers fire only on a stage change, not on every call in a stage, except the
     * depression bleed below.
     */
    private void processGrief() {
        if (griefStage == GriefStage.NONE) return;
        griefTicks += TICK_STEP;

        GriefStage next = stageForTicks(griefTicks);
        if (next != griefStage) {
            griefStage = next;
            switch (griefStage) {
                case DENIAL -> {
                    // Numbness: nothing much.
                }
                case ANGER -> emotions.trigger(Emotion.ANGER, 0.5f * griefCloseness);
                case BARGAINING -> emotions.trigger(Emotion.ANTICIPATION, 0.3f * griefCloseness);
                case DEPRESSION -> {
                    emotions.trigger(Emotion.SADNESS, 0.7f * griefCloseness);
                    morale = Math.max(0.1f, morale - 0.2f);
                }
                case ACCEPTANCE -> emotions.trigger(Emotion.SADNESS, 0.2f * griefCloseness);
                default -> {
                }
            }
        }

        // Slow grief bleed while in depression.
        if (griefStage == GriefStage.DEPRESSION && griefTicks % 500 == 0) {
            emotions.trigger(Emotion.SADNESS, 0.2f * griefCloseness);
        }

        // ACCEPTANCE starts at 7200 and the episode ends at 9610, after 241 more calls; griefTicks
        // and griefCloseness are left as they are until beginGrief overwrites them.
        if (griefStage == GriefStage.ACCEPTANCE && griefTicks > 9600) {
            griefStage = GriefStage.NONE;
        }
    }

    /**
     * Thresholds are in grief ticks, which advance TICK_STEP per tick() call.
     */
    private GriefStage stageForTicks(int t) {
        if (t < 600) return GriefStage.DENIAL;
        if (t < 1800) return GriefStage.ANGER;
        if (t < 3600) return GriefStage.BARGAINING;
        if (t < 7200) return GriefStage.DEPRESSION;
        return GriefStage.ACCEPTANCE;
    }

    public GriefStage getGriefStage() { return griefStage; }
    public boolean isGrieving() { return griefStage != GriefStage.NONE; }

    // --- Loneliness ---

    /** Update the presence-aware loneliness clock. extraversion speeds it up. */
    public void updateLoneliness(boolean hasCloseFriend) {
        // Presence drains 30 per call; absence adds 10 * (1 + extraversion), truncated.
        // Extraversion 0.5 adds 15, so from zero the 6000 threshold is passed after 401 lonely
        // calls.
        if (hasCloseFriend) {
            lonelinessTicks = Math.max(0, lonelinessTicks - 30);
            return;
        }
        float rate = 1.0f + personality.getExtraversion(); // extraverts feel it faster
        lonelinessTicks += (int)(TICK_STEP * rate);

        // Once loneliness sets in, morale erodes and sadness builds,
        // scaled by getLoneliness().
        if (lonelinessTicks > 6000) {
            // Multiplied each lonely call past 6000, so morale shrinks geometrically while sadness
            // is added in proportion to loneliness.
            morale *= 0.999f;
            emotions.trigger(Emotion.SADNESS, 0.03f * getLoneliness());
        }
    }

    public float getLoneliness() {
        // Saturates at 12000 ticks; at 6000 it reads 0.5.
        return Math.min(1.0f, lonelinessTicks / 12_000.0f);
    }

    public void addTrauma(String cause, long timestamp, float severity) {
        // Severity is scaled by 0.5 + 0.5 * neuroticism. Example: severity 0.8 with neuroticism
        // 0.6 stores 0.64, raises stress by 0.192 and paranoia by 0.128.
        float s = ResponseCurve.clamp01(severity * (0.5f + personality.getNeuroticism() * 0.5f));
        traumas.add(new Trauma(cause, timestamp, s));
        stress = Math.min(1, stress + s * 0.3f);
        paranoia = Math.min(1, paranoia + s * 0.2f);
        // Bound the list: drop the retained trauma with the least residual
        // severity. Insertion-order-stable under ties, so deterministic.
        if (traumas.size() > MAX_TRAUMAS) {
            Trauma mildest = null;
            for (Trauma t : traumas) {
                if (mildest == null || t.getEffectiveSeverity() < mildest.getEffectiveSeverity()) {
                    mildest = t;
                }
            }
            if (mildest != null) traumas.remove(mildest);
        }
    }

    public void onThreatPerceived() {
        // Check for flashback
        for (Trauma t : traumas) {
            // Only the first qualifying trauma in list order flashes back per threat; the break
            // stops the scan.
            if (!t.isResolved() && t.flashbackCooldown <= 0 && t.getEffectiveSeverity() > 0.3f) {
                triggerFlashback(t);
                break;
            }
        }
    }

    private void triggerFlashback(Trauma trauma) {
        emotions.trigger(Emotion.FEAR, trauma.getEffectiveSeverity() * 0.6f);
        emotions.trigger(Emotion.SADNESS, trauma.getEffectiveSeverity() * 0.3f);
        stress = Math.min(1, stress + 0.1f);
        // Cooldown is counted down by one per tick() call, so this trauma cannot flash back again
        // for 1200 ticks.
        trauma.flashbackCooldown = 1200;
    }

    public void receiveTherapy(float quality) {
        for (Trauma t : traumas) {
            // Quality 1 heals 0.05 from every trauma at once; resolved ones are removed on the
            // next tick().
            t.healed = Math.min(t.severity, t.healed + quality * 0.05f);
        }
        stress = Math.max(0, stress - quality * 0.1f);
        morale = Math.min(1, morale + quality * 0.05f);
    }

    public void addStress(float amount) {
        // Unlike relieveStress, added stress is scaled by 0.5 + 0.5 * neuroticism, so neuroticism
        // 0 halves it and 1 applies it in full.
        float modified = amount * (0.5f + personality.getNeuroticism() * 0.5f);
        stress = Math.min(1, stress + modified);
    }

    public void relieveStress(float amount) {
        stress = Math.max(0, stress - amount);
    }

    // --- Pride ---

    public void addPride(float amount) {
        // Extraversion 0.5 gives factor 1.0: amount 0.2 raises pride by 0.2, joy by 0.1 and morale
        // by 0.04. Joy and morale still rise when pride is already at 1.
        float felt = amount * (0.7f + personality.getExtraversion() * 0.6f);
        pride = Math.min(1.0f, pride + felt);
        emotions.trigger(Emotion.JOY, felt * 0.5f);
        morale = Math.min(1.0f, morale + felt * 0.2f);
    }

    public void addShame(float amount) {
        // Conscientiousness amplifies shame the same way extraversion amplifies pride, and the
        // loss also adds stress.
        float felt = amount * (0.7f + personality.getConscientiousness() * 0.6f);
        pride = Math.max(0.0f, pride - felt);
        emotions.trigger(Emotion.SADNESS, felt * 0.4f);
        stress = Math.min(1, stress + felt * 0.2f);
    }

    public float getPride() { return pride; }

    // --- Grudges & vendettas ---

    public void addGrudge(UUID target, float severity) {
        float existing = grudges.getOrDefault(target, 0f);
        // Growth shrinks with agreeableness: at 0.75, severity 0.4 adds only 0.1, and at
        // agreeableness 1 grudges never grow through this path.
        float newGrudge = Math.min(1, existing + severity * (1 - personality.getAgreeableness()));
        grudges.put(target, newGrudge);
    }

    public float getGrudge(UUID target) {
        return grudges.getOrDefault(target, 0f);
    }

    // Ties are ordered deterministically by UUID so the pick never depends on
    // HashMap iteration/insertion order. A grudge of 0.3 or less is treated
    // as no grudge.
    public UUID getWorstGrudge() {
        // max picks a single entry before filter runs, so only the top grudge is tested against
        // 0.3 and null comes back when it is too small or the map is empty.
        return grudges.entrySet().stream()
            .max((a, b) -> {
                int c = Float.compare(a.getValue(), b.getValue());
                // On equal values the greater UUID counts as larger, so it is the one returned.
                return c != 0 ? c : a.getKey().compareTo(b.getKey());
            })
            .filter(e -> e.getValue() > 0.3f)
            .map(Map.Entry::getKey)
            .orElse(null);
    }

    public enum GrudgeTier { NONE, COLD, RESENT, VENDETTA, ENEMY }

    /**
     * The 0.65 VENDETTA boundary matches the slow-decay threshold in tick() and getVendettaCount.
     */
    public GrudgeTier tierOf(float g) {
        if (g >= 0.85f) return GrudgeTier.ENEMY;
        if (g >= 0.65f) return GrudgeTier.VENDETTA;
        if (g >= 0.40f) return GrudgeTier.RESENT;
        if (g >= 0.15f) return GrudgeTier.COLD;
        return GrudgeTier.NONE;
    }

    public GrudgeTier tierFor(UUID target) { return tierOf(getGrudge(target)); }

    public boolean canPursueVendetta(UUID target, long now) {
        Long until = vendettaCooldowns.get(target);
        // A target with no entry may be pursued at once; a stored tick is inclusive, so pursuit is
        // allowed from that tick on.
        return until == null || now >= until;
    }

    public void recordVendettaAttempt(UUID target, long now) {
        // Bound the ledger: entries whose cooldown has elapsed carry no
        // information (canPursueVendetta reads absence and stale identically),
        // so prune them before inserting.
        vendettaCooldowns.values().removeIf(until -> until <= now);
        // Put overwrites any earlier entry, so each attempt restarts the full cooldown for that
        // target.
        vendettaCooldowns.put(target, now + VENDETTA_COOLDOWN);
    }

    /** Venting eases an existing grudge. */
    public void catharticRelease(UUID target) {
        // computeIfPresent never creates an entry; each release keeps 60%, so 0.8 becomes 0.48.
        grudges.computeIfPresent(target, (k, g) -> g * 0.6f);
    }

    /** Clamp a grudge below a ceiling. */
    public void capGrudge(UUID target, float max) {
        // Only lowers an existing grudge; a value below max and a missing target are left alone.
        grudges.computeIfPresent(target, (k, g) -> Math.min(g, max));
    }

    /**
     * Grudge against another villager, capped at MAX_VILLAGER_GRUDGE.
     */
    public void addVillagerGrudge(UUID target, float severity) {
        // Adding before capping keeps the result at or below 0.84, so villager grudges can reach
        // VENDETTA but never ENEMY through this path.
        addGrudge(target, severity);
        capGrudge(target, MAX_VILLAGER_GRUDGE);
    }

    /** DEBUG-ONLY: pin a grudge to an exact value, bypassing growth rules and
     *  caps. */
    public void debugSetGrudge(UUID target, float value) {
        grudges.put(target, Math.max(0.0f, Math.min(1.0f, value)));
    }

    /** DEBUG-ONLY: pin a loyalty score (see debugSetGrudge). */
    public void debugSetLoyalty(UUID target, float value) {
        loyalties.put(target, Math.max(0.0f, Math.min(1.0f, value)));
    }

    public int getActiveGrudgeCount() {
        int n = 0;
        // The threshold of 0.3 matches the one getWorstGrudge uses.
        for (float f : grudges.values()) if (f > 0.3f) n++;
        return n;
    }

    public int getVendettaCount() {
        int n = 0;
        for (float f : grudges.values()) if (f >= 0.65f) n++;
        return n;
    }

    // --- Loyalty & manipulation ---

    public void addLoyalty(UUID target, float amount) {
        float existing = loyalties.getOrDefault(target, 0f);
        // Unlike grudges, loyalty is added unscaled by personality and loyalties have no decay.
        loyalties.put(target, ResponseCurve.clamp01(existing + amount));
        // Bound the ledger by evicting the weakest tie — the least-loyal,
        // tie-broken by the persisted UUID so an insertion-order change can
        // never alter which loyalty is forgotten.
        if (loyalties.size() > MAX_LOYALTIES) {
            UUID weakest = null;
            float lowest = Float.MAX_VALUE;
            for (Map.Entry<UUID, Float> e : loyalties.entrySet()) {
                float v = e.getValue();
                if (v < lowest || (v == lowest && (weakest == null
                        || e.getKey().compareTo(weakest) < 0))) {
                    lowest = v;
                    weakest = e.getKey();
                }
            }
            if (weakest != null) loyalties.remove(weakest);
        }
    }

    public float getLoyalty(UUID target) {
        return loyalties.getOrDefault(target, 0f);
    }

    public boolean attemptManipulation(UUID manipulator, float skill) {
        // Example: willpower 0.6 and paranoia 0.12 give 0.636, and skill must exceed it strictly.
        // A success replaces any earlier manipulator.
        float resistance = willpower + paranoia * 0.3f;
        
        if (skill > resistance) {
            manipulatedBy = manipulator;
            return true;
        }
        
        // Failed manipulation increases paranoia
        paranoia = Math.min(1, paranoia + 0.1f);
        return false;
    }

    public boolean isManipulated() { return manipulatedBy != null; }
    public UUID getManipulatedBy() { return manipulatedBy; }

    public void breakFreeFromManipulation() {
        manipulatedBy = null;
        // Willpower only grows here, capped at 1, and the manipulation resistance test reads it
        // directly.
        willpower = Math.min(1, willpower + 0.1f); // Grows stronger
    }

    // --- Behavioral modifiers ---

    public float getWorkMotivation() {
        if (burnedOut) return 0.1f;
        // Burnout overrides everything. Example: morale 0.6, stress 0.1, willpower 0.6 give 0.3 +
        // 0.27 + 0.12 = 0.69.
        return morale * 0.5f + (1 - stress) * 0.3f + willpower * 0.2f;
    }

    public float getSocialMotivation() {
        // Above 0.6 paranoia the result is a flat 0.2 regardless of morale or sociability.
        if (paranoia > 0.6f) return 0.2f; // Too paranoid to socialize
        return morale * 0.4f + personality.getSociability() * 0.4f + (1 - stress) * 0.2f;
    }

    public float getCombatMotivation() {
        float traumaEffect = 0f;
        for (Trauma t : traumas) {
            // Matching is a case-sensitive substring test on the cause text, so a cause naming
            // both words still counts once.
            if (t.cause.contains("combat") || t.cause.contains("attack")) {
                traumaEffect += t.getEffectiveSeverity() * 0.3f;
            }
        }
        // Pride 0.5 is neutral; pride 1 adds 0.15 and pride 0 subtracts 0.15.
        float confidence = (pride - 0.5f) * 0.3f;
        return Math.max(0, personality.getBravery() * 0.5f + morale * 0.3f + confidence
            - traumaEffect - stress * 0.2f);
    }

    public boolean wouldBetray(UUID leaderId) {
        float grudge = getGrudge(leaderId);
        float disloyalty = 1 - getLoyalty(leaderId);
        // All three must hold; disloyalty above 0.6 means loyalty below 0.4, which an unknown
        // leader's default of 0 always meets.
        return grudge > 0.5f && disloyalty > 0.6f && morale < 0.3f;
    }

    // --- Getters ---

    public Ideology getIdeology() { return ideology; }
    public float getStress() { return stress; }
    public float getMorale() { return morale; }
    public float getParanoia() { return paranoia; }
    public float getWillpower() { return willpower; }
    public boolean isBurnedOut() { return burnedOut; }
    /**
     * Returns the live list, so changes made by the caller alter this villager's traumas.
     */
    public List<Trauma> getTraumas() { return traumas; }
    public boolean hasTrauma() { return !traumas.isEmpty(); }

    // --- NBT ---

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("ideology", ideology.name());
        nbt.method_10548("stress", stress);
        nbt.method_10548("morale", morale);
        nbt.method_10548("loyalty", loyalty);
        nbt.method_10548("paranoia", paranoia);
        nbt.method_10548("willpower", willpower);
        nbt.method_10548("pride", pride);
        nbt.method_10556("burnedOut", burnedOut);
        nbt.method_10569("burnoutRecovery", burnoutRecoveryTicks);
        nbt.method_10582("griefStage", griefStage.name());
        nbt.method_10569("griefTicks", griefTicks);
        nbt.method_10548("griefCloseness", griefCloseness);
        nbt.method_10569("lonelinessTicks", lonelinessTicks);

        // Written only when set, so a loaded compound without this key means no manipulator was
        // saved.
        if (manipulatedBy != null) {
            nbt.method_25927("manipulatedBy", manipulatedBy);
        }

        class_2487 grudgesNbt = new class_2487();
        for (Map.Entry<UUID, Float> e : grudges.entrySet()) {
            grudgesNbt.method_10548(e.getKey().toString(), e.getValue());
        }
        nbt.method_10566("grudges", grudgesNbt);

        class_2487 loyaltiesNbt = new class_2487();
        for (Map.Entry<UUID, Float> e : loyalties.entrySet()) {
            loyaltiesNbt.method_10548(e.getKey().toString(), e.getValue());
        }
        nbt.method_10566("loyalties", loyaltiesNbt);

        // Per-target vendetta cooldowns persist across reloads.
        class_2487 vendettaNbt = new class_2487();
        for (Map.Entry<UUID, Long> e : vendettaCooldowns.entrySet()) {
            vendettaNbt.method_10544(e.getKey().toString(), e.getValue());
        }
        nbt.method_10566("vendettaCooldowns", vendettaNbt);

        class_2499 traumaList = new class_2499();
        for (Trauma t : traumas) {
            class_2487 tn = new class_2487();
            tn.method_10582("cause", t.cause);
            tn.method_10544("ts", t.timestamp);
            tn.method_10548("sev", t.severity);
            tn.method_10548("healed", t.healed);
            tn.method_10569("fbcd", t.flashbackCooldown);
            traumaList.add(tn);
        }
        nbt.method_10566("traumas", traumaList);

        return nbt;
    }

    /**
     * Keys match those written by toNbt. Guarded fields keep their current values when a key is
     * absent, but the maps and trauma list are cleared and rebuilt; manipulatedBy is not cleared
     * when its key is missing.
     */
    public void loadFromNbt(class_2487 nbt) {
        if (nbt.method_10545("ideology")) {
            // An unknown name throws inside valueOf and is swallowed, leaving the ideology chosen
            // at construction.
            try { ideology = Ideology.valueOf(nbt.method_10558("ideology")); }
            catch (Exception ignored) {}
        }
        if (nbt.method_10545("stress")) stress = ResponseCurve.clamp01(nbt.method_10583("stress"));
        if (nbt.method_10545("morale")) morale = ResponseCurve.clamp01(nbt.method_10583("morale"));
        if (nbt.method_10545("loyalty")) loyalty = ResponseCurve.clamp01(nbt.method_10583("loyalty"));
        if (nbt.method_10545("paranoia")) paranoia = ResponseCurve.clamp01(nbt.method_10583("paranoia"));
        if (nbt.method_10545("willpower")) willpower = ResponseCurve.clamp01(nbt.method_10583("willpower"));
        if (nbt.method_10545("pride")) pride = ResponseCurve.clamp01(nbt.method_10583("pride"));
        burnedOut = nbt.method_10577("burnedOut");
        burnoutRecoveryTicks = nbt.method_10550("burnoutRecovery");
        if (nbt.method_10545("griefStage")) {
            try { griefStage = GriefStage.valueOf(nbt.method_10558("griefStage")); }
            catch (Exception ignored) {}
        }
        griefTicks = nbt.method_10550("griefTicks");
        griefCloseness = ResponseCurve.clamp01(nbt.method_10583("griefCloseness"));
        lonelinessTicks = nbt.method_10550("lonelinessTicks");

        if (nbt.method_10545("manipulatedBy")) manipulatedBy = nbt.method_25926("manipulatedBy");

        grudges.clear();
        class_2487 grudgesNbt = nbt.method_10562("grudges");
        for (String k : grudgesNbt.method_10541()) {
            try {
                // A key that is not a valid UUID string throws in fromString and is skipped, so
                // one bad entry does not stop the rest from loading.
                grudges.put(UUID.fromString(k), ResponseCurve.clamp01(grudgesNbt.method_10583(k)));
            } catch (Exception ignored) {}
        }

        loyalties.clear();
        class_2487 loyaltiesNbt = nbt.method_10562("loyalties");
        for (String k : loyaltiesNbt.method_10541()) {
            try {
                loyalties.put(UUID.fromString(k), ResponseCurve.clamp01(loyaltiesNbt.method_10583(k)));
            } catch (Exception ignored) {}
        }

        // Restore vendetta cooldowns; when absent the ledger simply starts empty.
        vendettaCooldowns.clear();
        class_2487 vendettaNbt = nbt.method_10562("vendettaCooldowns");
        for (String k : vendettaNbt.method_10541()) {
            // Stored ticks are loaded as saved, so a cooldown keeps its absolute end tick across a
            // reload.
            try { vendettaCooldowns.put(UUID.fromString(k), vendettaNbt.method_10537(k)); }
            catch (Exception ignored) {}
        }

        traumas.clear();
        class_2499 traumaList = nbt.method_10554("traumas", 10);
        for (int i = 0; i < traumaList.size(); i++) {
            class_2487 tn = traumaList.method_10602(i);
            Trauma t = new Trauma(tn.method_10558("cause"), tn.method_10537("ts"),
                ResponseCurve.clamp01(tn.method_10583("sev")));
            t.healed = ResponseCurve.clamp01(tn.method_10583("healed"));
            // Severity and healed are read separately, so a trauma saved mid-healing resumes with
            // the same residual severity.
            t.flashbackCooldown = tn.method_10550("fbcd");
            traumas.add(t);
        }
    }
}
