package com.example.startermod.villager.social;

import com.example.startermod.villager.communication.SpeechBubbles;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.village.Chronicle;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Records the <strong>value shifts</strong> a villager undergoes — the
 * change-points where a relationship or skillset settles into something that feels
 * like a genuine evolution in personality, rather than the small turns that
 * happen every time two people interact.
 *
 * <p>Two trigger families:
 *
 * <ol>
 *   <li><strong>Relationship milestones.</strong> When a {@link Relationship}'s
 *       {@link Relationship.Type type} moves into or out of one of the
 *       narratively-significant tiers: FRIEND, CLOSE_FRIEND, RIVAL or ENEMY.</li>
 *   <li><strong>Mastery.</strong> When a villager masters a skill.</li>
 * </ol>
 *
 * <p>Each trigger writes a chronicle entry and shows a speech bubble.
 */
public final class HumanValueShift {

    /**
     * Static entry points only; there is no instance state.
     */
    private HumanValueShift() {}

    /**
     * Logs a chronicle entry and emits a speech bubble when a pair's
     * {@link Relationship.Type} tier moves into or out of one of the four milestone
     * tiers listed in the class doc. Silently no-ops for every other tier change,
     * and when the other party's name can't be resolved.
     *
     * @param world   the level both villagers are in.
     * @param witness one of the pair (the one doing the relating).
     * @param otherId the other party's UUID, used to resolve the target name.
     * @param from    the previous tier.
     * @param to      the new tier.
     */
    public static void relationshipTier(class_3218 world, class_1646 witness, UUID otherId,
            Relationship.Type from, Relationship.Type to) {
        // World must be non-null past this point because nameOf(world, id) dereferences it. A call
        // where the tier did not change produces nothing.
        if (from == to || world == null || witness == null) return;
        // One milestone end is enough. FRIEND to ACQUAINTANCE still reports a drift, while
        // STRANGER to ACQUAINTANCE is dropped.
        if (!isMilestone(to) && !isMilestone(from)) return;
        // Direction comes from rank. RIVAL (-1) to FRIEND (2) is up, so the chronicle weight is
        // +1, and CLOSE_FRIEND (3) to FRIEND (2) is down, so it is -1.
        boolean up = rank(to) > rank(from);
        String self = nameOf(witness.method_5797() == null ? null : witness.method_5797().getString(),
                "A villager");
        String other = nameOf(world, otherId);
        // This compares against the exact fallback string nameOf(world, id) returns, so the two
        // literals must change together.
        if ("someone".equals(other)) return; // the other party can't be named — nothing to say
        Chronicle.record(Chronicle.Category.BOND, witness.method_5667(), otherId,
                up ? 1 : -1, chronicleLine(self, other, to, from));
        SpeechBubbles.show(world, witness, bubbleLine(other, to, from),
                80, SpeechBubbles.Priority.DRAMA);
    }

    /**
     * Logs a chronicle entry and emits a speech bubble when a villager masters a skill.
     *
     * @param world    the level the villager is in.
     * @param villager the villager whose skill just rose.
     * @param type     the skill that reached mastery.
     */
    public static void skillMastery(class_3218 world, class_1646 villager, SkillType type) {
        if (world == null || villager == null || type == null) return;
        String name = nameOf(villager.method_5797() == null ? null : villager.method_5797().getString(),
                "A villager");
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        Chronicle.record(Chronicle.Category.DEED, villager.method_5667(), null, 1,
                name + " has become a master " + type.getAgentNoun().toLowerCase(Locale.ROOT) + ".");
        SpeechBubbles.show(world, villager, "I've truly mastered this now.",
                80, SpeechBubbles.Priority.DRAMA);
    }

    /**
     * chronicleLine and bubbleLine switch on exactly these four tiers, so this set and their cases
     * must stay in step.
     */
    private static boolean isMilestone(Relationship.Type t) {
        return t == Relationship.Type.FRIEND
                || t == Relationship.Type.CLOSE_FRIEND
                || t == Relationship.Type.RIVAL
                || t == Relationship.Type.ENEMY;
    }

    /** Orders the tiers that {@link Relationship}'s type update can actually produce, not every enum constant. */
    private static int rank(Relationship.Type t) {
        // Only the sign of rank(to) - rank(from) is used. FAMILY and ROMANTIC_PARTNER fall to 0
        // and compare like STRANGER.
        return switch (t) {
            case ENEMY -> -2;
            case RIVAL -> -1;
            case STRANGER -> 0;
            case ACQUAINTANCE -> 1;
            case FRIEND -> 2;
            case CLOSE_FRIEND -> 3;
            default -> 0; // FAMILY / ROMANTIC_PARTNER are never auto-assigned
        };
    }

    private static String chronicleLine(String self, String other, Relationship.Type to, Relationship.Type from) {
        // When both ends are milestones the new tier wins, so FRIEND to RIVAL reads as "came to
        // see ... as a rival". Leaving a milestone for a non-milestone falls through to the
        // from-based lines.
        if (isMilestone(to)) {
            return switch (to) {
                case FRIEND -> self + " befriended " + other + ".";
                case CLOSE_FRIEND -> self + " grew close to " + other + ".";
                case RIVAL -> self + " came to see " + other + " as a rival.";
                case ENEMY -> self + " turned against " + other + ".";
                default -> self + " and " + other + "'s bond shifted.";
            };
        }
        return switch (from) {
            case FRIEND, CLOSE_FRIEND -> self + " drifted apart from " + other + ".";
            case RIVAL, ENEMY -> self + " made peace with " + other + ".";
            default -> self + " and " + other + "'s bond shifted.";
        };
    }

    private static String bubbleLine(String other, Relationship.Type to, Relationship.Type from) {
        // This uses the same precedence as chronicleLine, so the chronicle and the bubble always
        // describe the same side of the move.
        if (isMilestone(to)) {
            return switch (to) {
                case FRIEND -> other + " and I... we're friends.";
                case CLOSE_FRIEND -> "I'd do anything for " + other + ".";
                case RIVAL -> "I don't trust " + other + ".";
                case ENEMY -> "I'm done with " + other + ".";
                default -> "Things feel different with " + other + ".";
            };
        }
        return switch (from) {
            case FRIEND, CLOSE_FRIEND -> "I hardly see " + other + " these days.";
            case RIVAL, ENEMY -> "Maybe I was wrong about " + other + ".";
            default -> "Things feel different with " + other + ".";
        };
    }

    /**
     * The id is checked against the world's entities first, then the server's player list. A null
     * id or no match gives "someone".
     */
    private static String nameOf(class_3218 world, UUID id) {
        if (id == null) return "someone";
        class_1297 e = world.method_14190(id);
        if (e != null && e.method_5797() != null) return e.method_5797().getString();
        class_3222 p = world.method_8503().method_3760().method_14602(id);
        if (p != null) return p.method_5477().getString();
        return "someone";
    }

    /**
     * A blank name is treated like a missing one.
     */
    private static String nameOf(String name, String fallback) {
        return (name == null || name.isBlank()) ? fallback : name;
    }
}
