package com.example.startermod.villager.social;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.math.ResponseCurve;

import java.util.UUID;

import net.minecraft.class_2487;

/**
 * Individual relationship with another entity (player or villager).
 * Tracks trust, familiarity, affection, and other social metrics.
 *
 *   - {@link #trustCap} holds a "fool me once" ceiling: {@link #onBetrayal()}
 *     lowers it for good to at most {@code 0.3}, so a betrayed pair can never
 *     rebuild trust above that. The cap does not decay on its own
 *     ({@link #decayOverTime(long)} leaves it untouched).
 *
 * This is private state on each {@link Relationship}, the same per-pair rule
 * {@link #betrayed} follows.
 */
public class Relationship {

    private final UUID entityId;
    private float trust;         // -1.0 to 1.0
    private float familiarity;   // 0 to 1 (how well they know each other)
    private float affection;     // -1.0 to 1.0
    private float respect;       // -1.0 to 1.0
    private int interactionCount;
    private long lastInteraction;
    private Type type;

    /**
     * Pending narrative "shift from" — the tier this relationship held before its
     * last {@link #updateType()} that actually changed it, or {@code null} when
     * nothing is pending. Drained through {@link SocialNetwork#drainTierShifts()}.
     * Never NBT'd, so an undrained shift is lost across a reload.
     */
    private Type pendingShiftFrom;

    /**
     * Types are saved by name(), so renaming or removing a constant makes older saves load as
     * ACQUAINTANCE.
     */
    public enum Type {
        STRANGER,           // No prior interaction
        ACQUAINTANCE,       // Basic familiarity
        FRIEND,             // Positive relationship
        CLOSE_FRIEND,       // Strong bond
        RIVAL,              // Competitive
        ENEMY,              // Hostile
        FAMILY,             // Bonded family member
        ROMANTIC_PARTNER    // Romantic relationship
    }

    public Relationship(UUID entityId) {
        this(entityId, 0f);
    }

    /** @param baseTrust the starting trust, clamped to the -1..1 range. */
    public Relationship(UUID entityId, float baseTrust) {
        this.entityId = entityId;
        // trustCap is still 1.0 here because field initializers run before this body, so only the
        // -1..1 clamp applies.
        this.trust = clamp(baseTrust);
        this.familiarity = 0f;
        this.affection = 0f;
        this.respect = 0f;
        this.interactionCount = 0;
        this.lastInteraction = 0;
        this.type = Type.STRANGER;
    }

    /** Operator-tunable multiplier on interaction outcomes (see {@link SapienceConfig#socialBondSpeed}). */
    private static float speed() {
        // The config is read on every call, so a change applies from the next interaction on.
        return (float) SapienceConfig.get().socialBondSpeed;
    }

    /**
     * Called when positive interaction occurs.
     */
    public void onPositiveInteraction(float magnitude) {
        // Speed scales positive, negative, gift and neutral outcomes. It does not scale onHurt,
        // onBetrayal or the fixed familiarity step in incrementInteraction.
        magnitude *= speed();
        // Raising trust goes through clampTrust so a betrayal cap holds. At magnitude 1 and speed
        // 1 this adds trust 0.1, affection 0.08 and respect 0.05.
        trust = clampTrust(trust + magnitude * 0.1f);
        affection = clamp(affection + magnitude * 0.08f);
        respect = clamp(respect + magnitude * 0.05f);
        incrementInteraction();
    }

    /**
     * Called when negative interaction occurs.
     */
    public void onNegativeInteraction(float magnitude) {
        magnitude *= speed();
        // For a positive magnitude this only lowers trust, so the plain -1 floor is the only bound
        // that can bind.
        trust = clamp(trust - magnitude * 0.15f);
        affection = clamp(affection - magnitude * 0.12f);
        respect = clamp(respect - magnitude * 0.08f);
        incrementInteraction();
    }

    /**
     * Called for neutral interactions (just being nearby).
     */
    public void onNeutralInteraction() {
        familiarity = Math.min(1f, familiarity + 0.02f * speed());
        incrementInteraction();
    }

    /**
     * Called when this entity was betrayed.
     */
    public void onBetrayal() {
        // Lower the trust ceiling for good — see trustCap.
        trustCap = Math.min(trustCap, 0.3f);
        // The cap is lowered before trust is recomputed, so trust 0.9 becomes 0.4 and is then held
        // at 0.3.
        trust = clampTrust(trust - 0.5f);
        affection = clamp(affection - 0.4f);
        betrayed = true;
        incrementInteraction();
    }

    /**
     * Called when receiving a gift.
     */
    public void onGift(float value) {
        value *= speed();
        trust = clampTrust(trust + value * 0.15f);
        affection = clamp(affection + value * 0.2f);
        incrementInteraction();
    }

    /**
     * Called when being hurt.
     */
    public void onHurt(float damage) {
        // Damage is not scaled by speed. Damage 2 takes trust down 0.6, affection 0.5 and respect
        // 0.2.
        trust = clamp(trust - damage * 0.3f);
        affection = clamp(affection - damage * 0.25f);
        respect = clamp(respect - damage * 0.1f);
        incrementInteraction();
    }

    private void incrementInteraction() {
        // Every interaction adds 0.01 familiarity and re-derives the type. About ten interactions
        // from zero are needed to leave the STRANGER band below 0.1.
        interactionCount++;
        familiarity = Math.min(1f, familiarity + 0.01f);
        // lastInteraction is not written here. decayOverTime stamps it on its next call via this
        // flag.
        recentlyInteracted = true;
        updateType();
    }

    private boolean recentlyInteracted;

    /**
     * Periodic decay based on time since last interaction.
     */
    public void decayOverTime(long currentTime) {
        // A fresh interaction is proof of contact — stamp it and skip the
        // decay pass entirely that same tick.
        if (recentlyInteracted) {
            // The early return means a relationship touched since the previous pass never decays
            // on that pass.
            lastInteraction = currentTime;
            recentlyInteracted = false;
            return;
        }

        // A currentTime earlier than lastInteraction gives a negative gap and no decay.
        long timeSinceInteraction = currentTime - lastInteraction;

        // Decay happens slowly over days of no interaction
        if (timeSinceInteraction > 24000 * 5) { // 5 minecraft days
            // Decay applies on every call past five days, scaled by days elapsed. At 10 days
            // (240000) decayAmount is 0.01 and familiarity drops 0.005 per call, while affection
            // shrinks 0.1% per call whatever the gap.
            float decayAmount = 0.001f * (timeSinceInteraction / 24000f);
            familiarity = Math.max(0f, familiarity - decayAmount * 0.5f);
            affection = affection * 0.999f; // Very slow affection decay

            // Decay can move the tier, for example FRIEND down to ACQUAINTANCE, and that stamps a
            // pending shift like any interaction.
            updateType();
        }
    }

    /**
     * Updates relationship type based on current metrics.
     */
    private void updateType() {
        // Don't auto-change special types.
        if (type == Type.FAMILY || type == Type.ROMANTIC_PARTNER) {
            // These two tiers are entered only through setType or a load and are never left here.
            // setType does not stamp a pending shift.
            return;
        }

        Type before = type;
        float overall = getOverallDisposition();

        // The order decides the tier. Low familiarity means STRANGER even when hostile, ENEMY is
        // tested before RIVAL, and CLOSE_FRIEND before FRIEND.
        if (familiarity < 0.1f) {
            type = Type.STRANGER;
        } else if (overall < -0.5f) {
            type = Type.ENEMY;
        } else if (overall < -0.2f) {
            type = Type.RIVAL;
        } else if (overall > 0.6f && familiarity > 0.7f && affection > 0.6f) {
            type = Type.CLOSE_FRIEND;
        } else if (overall > 0.3f && familiarity > 0.4f) {
            type = Type.FRIEND;
        } else {
            type = Type.ACQUAINTANCE;
        }

        // Stamp a pending shift the first time this tier changes since the
        // last drain — once an earlier undrained shift is already waiting,
        // further churn doesn't overwrite the remembered starting point.
        if (before != type && pendingShiftFrom == null) {
            // FRIEND to ACQUAINTANCE to ENEMY before a drain reports FRIEND to ENEMY. FRIEND to
            // ACQUAINTANCE to FRIEND reports FRIEND to FRIEND, which HumanValueShift ignores.
            pendingShiftFrom = before;
        }
    }

    /**
     * Calculates overall disposition toward the entity.
     */
    public float getOverallDisposition() {
        // The weights sum to 1, so with familiarity in 0..1 the result spans -0.85..1.0. All four
        // metrics at 0.5 give 0.5.
        return trust * 0.35f + affection * 0.3f + respect * 0.2f + familiarity * 0.15f;
    }

    /**
     * Would this entity help if asked?
     */
    public boolean wouldHelp() {
        return getOverallDisposition() > 0.2f;
    }

    /**
     * Would this entity avoid interaction?
     */
    public boolean wouldAvoid() {
        return trust < -0.3f || affection < -0.4f;
    }

    /**
     * Would this entity defend us from harm?
     */
    public boolean wouldDefend() {
        return getOverallDisposition() > 0.5f;
    }

    private float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }

    /** Ceiling clamp for trust, lowered (and only ever lowered) by {@link #onBetrayal()}. See {@link #trustCap}. */
    private float clampTrust(float value) {
        // trustCap stays within 0..1, so this never widens the ordinary range.
        return Math.max(-1f, Math.min(trustCap, value));
    }

    private float trustCap = 1.0f;
    private boolean betrayed;

    /** True once {@link #onBetrayal()} has been called. */
    public boolean wasBetrayed() { return betrayed; }

    public UUID getEntityId() { return entityId; }
    public float getTrust() { return trust; }
    public float getFamiliarity() { return familiarity; }
    public float getAffection() { return affection; }
    public float getRespect() { return respect; }
    public int getInteractionCount() { return interactionCount; }
    public long getLastInteraction() { return lastInteraction; }
    public Type getType() { return type; }

    /**
     * Marks contact as just having happened <em>without</em> running the full
     * {@link #incrementInteraction()} machinery — so {@link #decayOverTime(long)}
     * measures from this moment, but no familiarity/affection/type gets bumped by it.
     */
    public void noteContact(long currentTime) {
        lastInteraction = currentTime;
        // Clearing the flag stops a same-tick interaction from restamping. Decay then measures
        // from currentTime.
        recentlyInteracted = false;
    }

    /**
     * Drains the pending "shift from" stamped by {@link #updateType()} — {@code
     * null} if the type hasn't moved since the last drain. Clears the stamp so
     * each shift is reported once.
     */
    public Type consumePendingShiftFrom() {
        Type f = pendingShiftFrom;
        pendingShiftFrom = null;
        return f;
    }

    /** Overrides the derived type. */
    public void setType(Type type) { this.type = type; }

    /** Serialize to NBT. */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_25927("id", entityId);
        nbt.method_10548("trust", trust);
        nbt.method_10548("familiarity", familiarity);
        nbt.method_10548("affection", affection);
        nbt.method_10548("respect", respect);
        nbt.method_10569("interactions", interactionCount);
        nbt.method_10544("lastInteraction", lastInteraction);
        nbt.method_10582("type", type.name());
        // pendingShiftFrom is not written, so an undrained shift does not survive a save.
        nbt.method_10548("trustCap", trustCap);
        nbt.method_10556("betrayed", betrayed);
        return nbt;
    }

    public static Relationship fromNbt(class_2487 nbt) {
        Relationship r = new Relationship(nbt.method_25926("id"));
        // Loaded metrics are clamped rather than trusted as stored.
        r.trust = ResponseCurve.clamp(nbt.method_10583("trust"), -1f, 1f);
        r.familiarity = ResponseCurve.clamp(nbt.method_10583("familiarity"), -1f, 1f);
        r.affection = ResponseCurve.clamp(nbt.method_10583("affection"), -1f, 1f);
        r.respect = ResponseCurve.clamp(nbt.method_10583("respect"), -1f, 1f);
        r.interactionCount = nbt.method_10550("interactions");
        r.lastInteraction = nbt.method_10537("lastInteraction");
        try {
            // An unknown type name loads as ACQUAINTANCE instead of failing the load.
            r.type = Type.valueOf(nbt.method_10558("type"));
        } catch (IllegalArgumentException e) {
            // A tag may name a type we no longer know — fall back gracefully
            // instead of failing the whole load.
            r.type = Type.ACQUAINTANCE;
        }
        // Trust-cap state: a missing or NaN tag falls back to the un-lowered cap;
        // any other value is clamped to the 0-1 range.
        float cap = nbt.method_10583("trustCap");
        // A save without the tag gets the un-lowered cap of 1.0.
        r.trustCap = (nbt.method_10545("trustCap") && !Float.isNaN(cap))
                ? Math.max(0f, Math.min(1f, cap)) : 1.0f;
        r.betrayed = nbt.method_10577("betrayed");
        return r;
    }
}
