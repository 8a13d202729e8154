package com.example.startermod.villager.social;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.village.Chronicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_3218;

/**
 * <strong>Reaction divergence</strong>: when something happens to one villager
 * in view of several others, the nearby villagers don't all agree on what it
 * means. One can come out angry on the struck villager's behalf while another
 * looks on unmoved; one can be glad of a gift, another envious.
 *
 * The two public entry points are:
 *
 *   - {@link #witness(class_3218, class_1646, Catalyst, double)} — finds nearby
 *     villager witnesses via an entity scan and resolves the divergence in one step.
 *   - {@link #resolve(class_1646, Catalyst, List)} — the same divergence logic,
 *     for callers that already have the nearby {@link VillagerBrain}s in hand.
 *
 * A divergence is recorded only when at least one witness's reaction lands above
 * the positive threshold and at least one lands below the negative threshold.
 */
public final class ReactionDivergence {

    /**
     * Static entry points only; the only state is the shared cooldown map.
     */
    private ReactionDivergence() {}

    /** What kind of event several villagers might react differently to. */
    public enum Catalyst { STRUCK, GIFTED }

    /**
     * Per-subject cooldown on recording a fresh divergence, so a repeated harm
     * can't spam the chronicle and speech bubbles for the same villager nonstop.
     */
    private static final Map<UUID, Long> lastTold = new HashMap<>();
    /**
     * This is compared against differences of subject.method_37908().method_8510(), so it is in
     * that clock's units. The map is static, so one cooldown spans every world until clear().
     */
    private static final long TELL_COOLDOWN = 1200L;

    /** Clears all per-subject cooldowns. */
    public static void clear() { lastTold.clear(); }

    /**
     * Asks every villager within {@code radius} blocks of {@code subject} how
     * <em>they</em> read {@code catalyst}. When at least one reads it clearly
     * positive and at least one clearly negative, a
     * {@code REACTION_DIVERGENCE} line goes into the {@link Chronicle} and both
     * voice their reaction. When nobody disagrees, nothing is recorded.
     */
    public static void witness(class_3218 world, class_1646 subject, Catalyst catalyst, double radius) {
        List<VillagerBrain> witnesses = new ArrayList<>();
        // Entities without a brain from SmartVillagerManager are skipped and never counted as
        // witnesses.
        for (class_1297 e : world.method_8335(subject, subject.method_5829().method_1014(radius))) {
            if (e instanceof class_1646 v) {
                VillagerBrain b = SmartVillagerManager.getInstance().getBrain(v);
                if (b != null) witnesses.add(b);
            }
        }
        resolve(subject, catalyst, witnesses);
    }

    /**
     * The divergence logic itself — the same contract as {@link #witness}, but
     * with the nearby {@link VillagerBrain}s already gathered and handed in, so
     * no entity scan is needed here.
     */
    public static void resolve(class_1646 subject, Catalyst catalyst, List<VillagerBrain> witnesses) {
        VillagerBrain carer = null;
        VillagerBrain cold = null;
        // Start at the thresholds: only reactions stronger than these can be picked.
        float bestPos = 0.25f, bestNeg = -0.25f;
        // Each witness lands on at most one side. The strongest reading on each side wins, and on
        // an exact tie the earlier witness keeps the slot because the comparisons are strict. For
        // example, readings 0.4, 0.9, -0.3 and -0.1 pick 0.9 as carer and -0.3 as cold.
        for (VillagerBrain b : witnesses) {
            float v = b.reactToWitnessedCatalyst(subject, catalyst);
            if (v > bestPos) { bestPos = v; carer = b; }
            else if (v < bestNeg) { bestNeg = v; cold = b; }
        }
        // An agreeing or indifferent crowd returns here before the cooldown is touched, so it does
        // not delay a later real divergence.
        if (carer == null || cold == null) return;

        long now = subject.method_37908().method_8510();
        // Lazily evict stale entries whenever the map grows past 256 entries
        // rather than on a per-tick timer.
        if (lastTold.size() > 256) lastTold.values().removeIf(t -> now - t > 24000L);
        Long last = lastTold.get(subject.method_5667());
        // With a last recording at 5000, a divergence at 6100 is dropped and one at 6200 is
        // recorded.
        if (last != null && now - last < TELL_COOLDOWN) return;
        // The stamp is written only when a line is actually recorded, so dropped attempts never
        // extend the cooldown.
        lastTold.put(subject.method_5667(), now);

        // Named by each brain's display name rather than the entity's custom-name tag.
        String s = subjectName(subject);
        // Adding a Catalyst constant needs a case here and in the voice switch below. Only this
        // switch expression fails to compile without one.
        String line = switch (catalyst) {
            case STRUCK -> "§e" + carer.displayName() + " bristled at the blow to " + s
                    + ", while " + cold.displayName() + " looked on, unmoved.";
            case GIFTED -> "§e" + carer.displayName() + " was glad to see " + s
                    + " rewarded, while " + cold.displayName() + " watched with envy.";
        };
        // Weight 0 and no second id: the entry is tied only to the subject.
        Chronicle.record(Chronicle.Category.REACTION_DIVERGENCE, subject.method_5667(), null, 0, line);

        // Each side voices its own reaction.
        // Struck: one protects, one looks away. Gifted: one is genuinely glad, one
        // grudges.
        switch (catalyst) {
            case STRUCK -> {
                carer.voiceReaction("Leave them be!");
                cold.voiceReaction("Hm. Served them right.");
            }
            case GIFTED -> {
                carer.voiceReaction("Good — they've earned it.");
                cold.voiceReaction("Hmph. Lucky them.");
            }
        }
    }

    /** The subject's own display name for narration — brain first, falling back to the entity's custom name. */
    private static String subjectName(class_1646 subject) {
        // The brain's display name is preferred so narration matches the names used for carer and
        // cold.
        VillagerBrain b = SmartVillagerManager.getInstance().getBrain(subject);
        if (b != null) return b.displayName();
        return subject.method_5797() != null ? subject.method_5797().getString() : "a villager";
    }

}
