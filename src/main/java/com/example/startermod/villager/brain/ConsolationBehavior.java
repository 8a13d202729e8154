package com.example.startermod.villager.brain;

import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_2338;

/** The consolation seek-and-sit loop: which griever a kind villager finds, the sit, and the per-beat comfort. */
final class ConsolationBehavior {

    private final VillagerBrain brain;
    private final class_1646 villager;
    private final Personality personality;
    private final EmotionState emotionState;
    private final NeedSystem needSystem;
    private final SocialNetwork socialNetwork;
    private final PsychologySystem psychologySystem;
    private final PerceptionSystem perception;

    private UUID consoleTarget = null;
    private int consoleEngagedTicks = 0;
    /** Ticks spent seeking this target — bounds pursuit so stranded pairs abort. */
    private int consolePursuitTicks = 0;
    /** The console's site claim; refreshed each execute beat, released by {@link #clearConsole}. */
    private class_2338 consoleClaimPos = null;

    /**
     * As a griever, this villager won't be picked for consolation again until this tick.
     * Set after an engaged console ends.
     */
    long restUntil = Long.MIN_VALUE;

    /** Per-griever engage cooldown: UUID -> worldTick at which it may be engaged again. */
    private final Map<UUID, Long> consoleCooldownUntil = new HashMap<>();
    /** Minimum dwell (≈10s @ 20TPS) before a griever's distress can end a console. */
    private static final int CONSOLE_MIN_DWELL = 200;

    ConsolationBehavior(VillagerBrain brain) {
        this.brain = brain;
        this.villager = brain.villager;
        this.personality = brain.personality;
        this.emotionState = brain.emotionState;
        this.needSystem = brain.needSystem;
        this.socialNetwork = brain.socialNetwork;
        this.psychologySystem = brain.psychologySystem;
        this.perception = brain.perception;
    }
    /** Max ticks engaged with one griever (≈20s) before force-retreat. */
    private static final int CONSOLE_MAX_ENGAGED = 400;
    /** Max seek ticks before abort. */
    private static final int CONSOLE_MAX_PURSUIT = 600;
    private static final long CONSOLE_COOLDOWN = 2400L;
    /** Short cooldown for a non-engaged abort, so a recoverable griever isn't written off. */
    private static final long CONSOLE_ABORT_COOLDOWN = 200L;
    /** Rest given to a griever after an engaged console. ≈4 min. */
    private static final long CONSOLE_REST = 4800L;

    /** The griever this villager is currently consoling, or null. */
    UUID currentTarget() { return consoleTarget; }

    /**
     * When a check below clears the target, control falls through to entry and may pick a new
     * griever in the same tick. The cleared griever is on cooldown, so it is not picked again.
     */
    boolean shouldConsole() {
        if (consoleTarget != null) {
            // Re-evaluate the griever's live state so a recovered target doesn't permanently lock the slot.
            class_1646 g = brain.findVillager(consoleTarget);
            VillagerBrain gb = g != null ? SmartVillagerManager.getInstance().getBrain(g) : null;
            // Null when the griever is gone or has no registered brain.
            if (gb == null) { clearConsole(); }
            else if (brain.stuckTicks > 40) { clearConsole(); } // stuck while pathing
            else if (consolePursuitTicks >= CONSOLE_MAX_PURSUIT) { clearConsole(); } // stranded pair: bound the pursuit
            else if (consoleEngagedTicks >= CONSOLE_MAX_ENGAGED) { clearConsole(); } // budget: force a brief, recoverable retreat
            else if (consoleEngagedTicks >= CONSOLE_MIN_DWELL && !grieverIsDistressed(gb)) { clearConsole(); }
            else {
                if (g != null && !refreshConsoleClaim(g)) { clearConsole(); } // another host took the seat; re-find next tick
                return true; // keep consoling
            }
        }
        // Entry: agreeable/sociable, find a grieving villager.
        if (personality.getAgreeableness() + personality.getSociability() <= 0.6f) return false;
        UUID found = findGriever();
        // Counters restart for each new target.
        if (found != null) { consoleTarget = found; consoleEngagedTicks = 0; consolePursuitTicks = 0; return true; }
        return false;
    }

    /** A griever stops being consolable once it's recovered (grief cleared + sadness and fear settled). */
    private static boolean grieverIsDistressed(VillagerBrain g) {
        return g.psychologySystem.isGrieving()
                || g.emotionState.getIntensity(Emotion.SADNESS) > 0.5f
                || g.emotionState.getIntensity(Emotion.FEAR) > 0.5f;
    }
    private UUID findGriever() {
        long now = villager.method_37908().method_8510();
        TaskClaimRegistry claims = TaskClaimRegistry.get();
        // evict expired per-griever engage cooldowns
        consoleCooldownUntil.values().removeIf(t -> t <= now);
        UUID best = null;
        float bestScore = -1f;
        for (class_1646 v : perception.getNearbyVillagers(16.0)) {
            UUID id = v.method_5667();
            if (id.equals(villager.method_5667())) continue;
            if (consoleCooldownUntil.containsKey(id)) continue; // engaged too recently
            VillagerBrain gb = SmartVillagerManager.getInstance().getBrain(v);
            if (gb == null || !grieverIsDistressed(gb)) continue;
            // Set on the griever's brain by whichever villager last consoled it, so it blocks
            // every consoler, not just this one.
            if (now < gb.consolation.restUntil) continue; // griever recently consoled; let it rest
            Relationship rel = socialNetwork.get(id);
            float disp = rel != null ? rel.getOverallDisposition() : 0f;
            // Disposition floor or kinship (family and partners are consoled regardless).
            boolean kin = rel != null && (rel.getType() == Relationship.Type.FAMILY
                    || rel.getType() == Relationship.Type.ROMANTIC_PARTNER);
            // Disposition under 0.35 is skipped unless the relationship is family or romantic
            // partner.
            if (disp < 0.35f && !kin) continue;
            if (brain.refusesToTalk(gb)) continue;
            if (claims.isClaimedByOther(v.method_24515(), villager.method_5667(), now)) continue; // host seat taken
            float score = VillagerBrain.consoleScore(disp, grieverDistressDepth(gb));
            // Equal scores go to the smaller UUID, so the pick does not depend on the order of the
            // nearby list.
            if (score > bestScore || (score == bestScore && (best == null || id.compareTo(best) < 0))) { bestScore = score; best = id; }
        }
        // Two hosts can both pass the filter at once; only take the griever if the claim lands.
        if (best != null) {
            class_1646 bv = brain.findVillager(best);
            // The claim lasts CONSOLE_MIN_DWELL ticks from now and is renewed on each execute beat
            // by refreshConsoleClaim.
            if (bv != null && claims.tryClaim(bv.method_24515(), villager.method_5667(), now, CONSOLE_MIN_DWELL)) {
                consoleClaimPos = bv.method_24515();
                return best;
            }
            // No cooldown is recorded here, so the same griever can be tried again next tick.
            return null; // claim lost (or griever gone between filter and claim); re-find next tick
        }
        return best;
    }

    private static float grieverDistressDepth(VillagerBrain g) {
        return VillagerBrain.consoleDistressDepth(
                VillagerBrain.griefStageWeight(g.psychologySystem.getGriefStage()),
                g.emotionState.getIntensity(Emotion.SADNESS),
                g.emotionState.getIntensity(Emotion.FEAR));
    }
    /**
     * Release the old site then take the griever's current one, each execute beat, so the claim follows
     * a griever that wandered off. Returns whether the claim is held.
     */
    private boolean refreshConsoleClaim(class_1646 griever) {
        class_2338 grieverPos = griever.method_24515();
        // The old site is released only when the griever has moved to another block. On the same
        // block, the tryClaim below simply claims that position again.
        if (consoleClaimPos != null && !consoleClaimPos.equals(grieverPos))
            TaskClaimRegistry.get().release(consoleClaimPos, villager.method_5667());
        boolean held = TaskClaimRegistry.get().tryClaim(grieverPos, villager.method_5667(),
                villager.method_37908().method_8510(), CONSOLE_MIN_DWELL);
        // Nulled on failure so clearConsole never releases a site now held by another host.
        consoleClaimPos = held ? grieverPos : null;
        return held;
    }

    /**
     * Per-griever re-console cooldown (ticks). Engaged → full {@code CONSOLE_COOLDOWN};
     * a never-engaged abort → short {@code CONSOLE_ABORT_COOLDOWN}. Engaged iff {@code consoleEngagedTicks>0}.
     */
    static long consoleCooldownTicks(int engagedTicks) {
        // Example: aborting during the seek gives 200 ticks; any engaged tick gives 2400, about
        // two minutes at 20 TPS.
        return engagedTicks > 0 ? CONSOLE_COOLDOWN : CONSOLE_ABORT_COOLDOWN;
    }

    private void clearConsole() {
        if (consoleTarget != null) {
            long now = villager.method_37908().method_8510();
            // Cooldown length depends on whether a console actually landed.
            consoleCooldownUntil.put(consoleTarget, now + consoleCooldownTicks(consoleEngagedTicks));
            if (consoleEngagedTicks > 0) {
                VillagerBrain gb = findBrain(consoleTarget);
                // For 4800 ticks, no consoler's findGriever will select this griever.
                if (gb != null) gb.consolation.restUntil = now + CONSOLE_REST;
            }
        }
        if (consoleClaimPos != null) { TaskClaimRegistry.get().release(consoleClaimPos, villager.method_5667()); consoleClaimPos = null; }
        consoleTarget = null; consoleEngagedTicks = 0; consolePursuitTicks = 0;
    }

    private VillagerBrain findBrain(UUID id) {
        class_1646 v = brain.findVillager(id);
        return v != null ? SmartVillagerManager.getInstance().getBrain(v) : null;
    }

    private static final String[] CONSOLE_LINES = {"I'm here.", "I know. I know.", "Easy, now. I've got you."};

    /** Seek the griever; when close, stand near and be with them (slow comforting rounds). */
    float executeConsole() {
        // Prefer the current goal's target, fall back to the tracked console target.
        UUID id = brain.currentGoal != null ? brain.currentGoal.getContextValue("target") : null;
        // The goal's target can differ from consoleTarget; the counters and the claim apply to
        // whichever id is used.
        if (id == null) id = consoleTarget;
        if (id == null) return 0.1f;
        class_1646 griever = brain.findVillager(id);
        if (griever == null) { clearConsole(); return 0.1f; }
        VillagerBrain gb = SmartVillagerManager.getInstance().getBrain(griever);
        if (gb == null) { clearConsole(); return 0.1f; }
        // Counts every execute beat, engaged ones included, so the 600-tick pursuit cap also
        // bounds the whole console.
        consolePursuitTicks++;
        // The result is ignored here; a lost seat is acted on in shouldConsole.
        refreshConsoleClaim(griever); // keep the host seat following the griever
        float dist = villager.method_5739(griever);
        // Beyond 3 blocks the villager keeps seeking. The engaged count is not reset, so drifting
        // apart and closing again does not repeat the opening line.
        if (dist > 3.0f) {
            // Repath when idle, and every few ticks to follow a moving griever.
            if (villager.method_5942().method_6357() || consolePursuitTicks % 4 == 0) {
                villager.method_5942().method_6335(griever, 0.6);
            }
            villager.method_5988().method_6226(griever, 30.0f, 30.0f);
            return 0.0f;
        }
        // Near: stop, face the griever and stay put.
        villager.method_5942().method_6340();
        brain.intentionalStillness = true;
        villager.method_5988().method_6226(griever, 30.0f, 30.0f);
        // Have the griever hold this villager's gaze.
        gb.lookAtSustained(villager, 35);
        consoleEngagedTicks++;
        if (consoleEngagedTicks == 1) {
            // floorMod keeps the index non-negative when the XOR of the two hashes is negative. A
            // given pair always gets the same line.
            String line = CONSOLE_LINES[Math.floorMod(villager.method_5667().hashCode() ^ id.hashCode(), CONSOLE_LINES.length)];
            brain.speech.say(villager, line, brain.emotionState, true);
        }
        // Beats fall on engaged ticks 1, 101, 201 and 301, so there are at most four before the
        // 400-tick cap.
        if (consoleEngagedTicks % 100 == 1) applyConsoleComfort(gb, id);
        return 0.0f;
    }

    /** Per-beat comfort to both sides. */
    private void applyConsoleComfort(VillagerBrain gb, UUID grieverId) {
        // Example: agreeableness 0.5 gives quality 0.5.
        float quality = 0.3f + personality.getAgreeableness() * 0.4f;
        gb.psychologySystem.receiveTherapy(quality);
        gb.emotionState.trigger(Emotion.TRUST, 0.05f);
        gb.emotionState.trigger(Emotion.JOY, 0.04f);
        needSystem.satisfy(NeedType.SOCIAL, 0.02f);
        needSystem.satisfy(NeedType.PURPOSE, 0.02f);
        emotionState.trigger(Emotion.TRUST, 0.02f);
        // Floored at 0.2. Two villagers at 0.8 give 0.8, so each side of the relationship gains
        // 0.024.
        float compat = Math.max(0.2f, (personality.getAgreeableness() + gb.personality.getAgreeableness()) / 2f);
        socialNetwork.getOrCreate(grieverId).onPositiveInteraction(0.03f * compat);
        gb.socialNetwork.getOrCreate(villager.method_5667()).onPositiveInteraction(0.03f * compat);
        gb.witnessKindness(villager.method_5667());
    }

    // ---- Debug accessors ----
    UUID debugFindGriever() { return findGriever(); }
    /**
     * Applies one comfort beat directly, bypassing distance, claims, counters and cooldowns.
     */
    void debugConsoleBeat(UUID grieverId) {
        class_1646 g = brain.findVillager(grieverId);
        if (g == null) return;
        VillagerBrain gb = SmartVillagerManager.getInstance().getBrain(g);
        if (gb != null) applyConsoleComfort(gb, grieverId);
    }
}
