package com.example.startermod.villager.goals;

import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.learning.LearningEngine;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.social.SocialNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * The headquarters of the villager's mind. Goal priorities are shaped by needs, emotions
 * and personality so villagers don't all pursue identical goals.
 *
 * Key behaviors:
 *  - Emotional theme: fear pushes them to find shelter, joy pushes them to socialize.
 *  - Personality bias: curious villagers explore more, hard workers favor work.
 *  - Hysteresis: once you have committed to your target, you will not give it up immediately unless urgent.
 *  - Contextual focus: when curiosity is satiated, eyes turn elsewhere.
 */
public class GoalPlanner {
    /**
     * The goal returned by the last plan. It is null before the first plan and after the goal
     * completes or fails, and then the next plan switches without the hysteresis check.
     */
    private Goal currentGoal;
    private final Personality personality;
    // Optional: a learning engine + a supplier describing the current situation. When set,
    // learned confidence scales the priority of candidate goals.
    private LearningEngine learning;
    private Supplier<String> situationSupplier;
    // Daily-life context (optional): when set, the planner respects the routine and
    // builds/recalls habits; otherwise it plans on needs + emotion alone.
    private DailySchedule schedule;
    private HabitTracker habits;
    // The villager's genetic disposition (0 = aloof/cold, 1 = warm/friendly), in [0,1]. Gently
    // tilts goal priorities: warm villagers gravitate toward others and exploration;
    // aloof ones toward work and home. Neutral (0.5) changes nothing.
    private float geneWarmth = 0.5f;

    // HOME HUNGER: the village-wide fraction in [0,1] of its residents without a bed.
    // Drives the villager to build homes.
    private float homeDemand = 0.0f;

    // REALIZABILITY: which work goals are actually feasible right now, so the villager doesn't
    // keep scoring work it can never act on. Default true (unknown ≠ no).
    private boolean farmFeasible = true, mineFeasible = true, chopFeasible = true, foodReachable = true;

    // EXPLAINABILITY: a human-readable back-story of recent decisions — the active goal and the
    // need behind it plus the context cues that nudged the score. Kept in a small capped window.
    // Advisory only — planning is unchanged.
    private final List<String> reasoning = new ArrayList<>(6);
    /** Last plan scored: the top five candidates' type + priority, highest first. */
    private final List<String> lastScores = new ArrayList<>(6);
    /** priorityGap = topScore - secondScore from the last plan (low = ambivalent, coin flip). */
    private float lastTopGap = Float.MAX_VALUE;
    /**
     * Every plan rewrites both. With fewer than two candidates the gap reads Float.MAX_VALUE
     * (fully decisive) and the runner-up is null.
     */
    private Goal.Type lastSecondType = null;

    public GoalPlanner(Personality personality) {
        this.personality = personality;
    }

    /**
     * Returns the live list, not a copy, so callers see it cleared and rebuilt on every plan.
     */
    public List<String> getReasoning() { return reasoning; }

    public List<String> getLastScores() { return lastScores; }
    public float getLastTopGap() { return lastTopGap; }
    public Goal.Type getLastSecondType() { return lastSecondType; }


    /** The single most relevant reasoning line (for an ambient thought bubble), or null. */
    public String getTopReason() { return reasoning.isEmpty() ? null : reasoning.get(0); }

    /** Push an out-of-planner reason onto the explain window (bounded). */
    public void noteReason(String line) {
        if (line == null || line.isEmpty()) return;
        // The newest reason goes to the front and the tail is trimmed to four entries, so the
        // oldest line is lost. The next plan clears the list anyway.
        reasoning.add(0, line);
        while (reasoning.size() > 4) reasoning.remove(reasoning.size() - 1);
    }

    /** Hook up utility-AI: a learning engine plus a supplier that describes the current situation. */
    public void setLearning(LearningEngine learning, Supplier<String> situationSupplier) {
        this.learning = learning;
        this.situationSupplier = situationSupplier;
    }

    /** Hook up routine + habits plus the day clock, area danger, and whether the village is
     *  under attack. All optional. */
    public void setPlanningContext(DailySchedule schedule, HabitTracker habits, long dayTime, float areaDanger,
            boolean villageUnderAttack) {
        this.schedule = schedule;
        this.habits = habits;
        this.dayTime = dayTime;
        this.areaDanger = areaDanger;
        this.villageUnderAttack = villageUnderAttack;
    }

    /** Overload without the siege flag. */
    public void setPlanningContext(DailySchedule schedule, HabitTracker habits, long dayTime, float areaDanger) {
        setPlanningContext(schedule, habits, dayTime, areaDanger, false);
    }

    // Planning context (0 / false until a caller supplies it): the day clock, the area's
    // danger [0,1], and whether the village is under attack.
    private long dayTime;
    private float areaDanger;
    private boolean villageUnderAttack;

    /** Set the villager's inherited sociability bias (0..1). Defaults to neutral 0.5. */
    public void setGeneWarmth(float w) {
        // NaN maps to neutral here because Math.max and Math.min would pass NaN through unchanged.
        // Values outside [0,1] are clamped.
        geneWarmth = Float.isNaN(w) ? 0.5f : Math.max(0f, Math.min(1f, w));
    }

    /** Set which work goals are realizable now. When false the planner strongly demotes that
     *  goal so the villager stops picking work they cannot act on. */
    public void setWorkFeasibility(boolean farm, boolean mine, boolean chop) {
        this.farmFeasible = farm;
        this.mineFeasible = mine;
        this.chopFeasible = chop;
    }

    /** Declare whether any food source is reachable. When false, FIND_FOOD and EAT are demoted
     *  so a hungry villager doesn't idle-loop on food it can't get. */
    public void setFoodReachable(boolean reachable) { this.foodReachable = reachable; }

    /** Whether the villager has a loss to mourn; gates the MOURN goal. */
    public void setLossContext(boolean hasLoss) { this.hasLoss = hasLoss; }

    public boolean isFarmFeasible() { return farmFeasible; }
    public boolean isMineFeasible() { return mineFeasible; }
    public boolean isChopFeasible() { return chopFeasible; }

    /** Declare the village's home hunger [0,1] (share of residents homeless). When high, the
     *  planner favors BUILD and deprioritizes wandering/leisure by day. */
    public void setHomeDemand(float demand01) {
        // The clamp keeps BUILD's daytime base within [0.4, 0.8] and the housing multiplier within
        // [0.15, 1].
        homeDemand = Math.max(0f, Math.min(1f, demand01));
    }

    private boolean hasLoss = false;

    /**
     * Pick the next goal. Reconsiders if the current one is complete, expired, or
     * there is an emergency need.
     */
    public Goal planNextGoal(NeedSystem needs, EmotionState emotions, List<Stimulus> stimuli,
                             MemoryBank memory, SocialNetwork social, boolean isNight) {
        // Every call builds fresh Goal instances. Only the one that gets committed is activated;
        // the rest are discarded.
        List<Goal> candidates = new ArrayList<>();

        // === 1. Acute threats always take precedence ===
        for (Stimulus s : stimuli) {
            // Each qualifying stimulus adds its own goal, and de-dup later keeps the strongest per
            // type. For salience 0.8 and bravery 0.6, FIGHT = 0.8*1.3 + 0.18 = 1.22; fleeing at
            // the same salience gives 1.2.
            if (s.isThreatening() && s.getEffectiveSalience() > 0.5f) {
                // Bravery determines whether there is a chance of counterattack or a retreat
                float bravery = personality.getBravery();
                // A bravery of exactly 0.5 flees.
                if (bravery > 0.5f) {
                    candidates.add(new Goal(Goal.Type.FIGHT)
                            .withPriority(s.getEffectiveSalience() * 1.3f + bravery * 0.3f)
                            .withContext("threat", s));
                } else {
                    candidates.add(new Goal(Goal.Type.FLEE_DANGER)
                            .withPriority(s.getEffectiveSalience() * 1.5f)
                            .withContext("threat", s));
                }
            }
        }

        // === 2. Pressing needs ===
        for (NeedType need : NeedType.values()) {
            float urgency = needs.getUrgency01(need);
            // An urgency at or below 0.25 adds nothing. A need mapped to several goals gives each
            // the same raw urgency, and the personality and emotion weights then split them.
            if (urgency > 0.25f) {
                List<Goal.Type> goals = mapNeedToGoals(need);
                for (Goal.Type type : goals) {
                    candidates.add(new Goal(type).withPriority(urgency));
                }
            }
        }

        // === 3. Critical hunger adds strong food goals ===
        if (needs.isCritical(NeedType.HUNGER)) {
            // These fixed priorities outrank an urgency-derived FIND_FOOD or EAT unless that
            // urgency is higher, and de-dup keeps whichever is larger.
            candidates.add(new Goal(Goal.Type.FIND_FOOD).withPriority(1.1f));
            candidates.add(new Goal(Goal.Type.EAT).withPriority(1.0f));
        }

        // === 4. Day/night diurnal rhythm ===
        if (isNight) {
            candidates.add(new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.7f));
            // REST urgency is added on top of 0.8, so urgency 0.5 makes SLEEP 1.3.
            candidates.add(new Goal(Goal.Type.SLEEP).withPriority(0.8f + needs.getUrgency01(NeedType.REST)));
        } else {
            // Daytime work is always offered at low fixed bases. BUILD rises with home demand: 0.6
            // at demand 0.5 and 0.8 at full demand.
            candidates.add(new Goal(Goal.Type.FARM).withPriority(0.45f));
            // HOME HUNGER: a village short of homes makes building a stronger pull (base climbs
            // with demand).
            candidates.add(new Goal(Goal.Type.BUILD).withPriority(0.4f + 0.4f * homeDemand));
            candidates.add(new Goal(Goal.Type.MINE).withPriority(0.35f));
            candidates.add(new Goal(Goal.Type.CHOP_WOOD).withPriority(0.35f));
            candidates.add(new Goal(Goal.Type.GATHER_RESOURCES).withPriority(0.3f));
        }

        // === 5. Emotional intention ===
        if (emotions.getIntensity(Emotion.SADNESS) > 0.6f && hasLoss) {
            // MOURN needs both strong sadness and a declared loss. hasLoss stays false until
            // setLossContext(true) is called.
            candidates.add(new Goal(Goal.Type.MOURN).withPriority(0.6f));
        }
        if (emotions.getIntensity(Emotion.JOY) > 0.7f) {
            candidates.add(new Goal(Goal.Type.CELEBRATE).withPriority(0.4f));
        }
        // Only moderate fear, strictly between 0.3 and 0.7, adds shelter here. Stronger fear
        // relies on threat stimuli and the fear weighting in step 10.
        if (emotions.getIntensity(Emotion.FEAR) > 0.3f
                && emotions.getIntensity(Emotion.FEAR) < 0.7f) {
            candidates.add(new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.6f));
        }

        // === 6. Social interests ===
        // Socializing is offered whenever the social need is not well met, stronger the lonelier
        // the villager is, aimed at the best friend if there is one.
        if (social != null) {
            float socialSat = needs.getSatisfaction(NeedType.SOCIAL);
            if (socialSat < 0.7f) {
                // Worked example: social satisfaction 0.3 gives 0.32 + 0.4*0.45 = 0.50.
                float p = 0.32f + (0.7f - socialSat) * 0.45f;  // ≤ ~0.64
                Goal g = new Goal(Goal.Type.SOCIALIZE).withPriority(p);
                if (social.getBestFriend() != null) {
                    g.withContext("target", social.getBestFriend());
                }
                candidates.add(g);
            }
            // A known enemy → wary avoidance.
            if (social.getWorstEnemy() != null) {
                candidates.add(new Goal(Goal.Type.AVOID_ENEMY).withPriority(0.4f));
            }
        }

        // === 6b. Courtship ===
        // A lonely villager with free time (or no schedule) goes courting; sociable ones more so.
        if (needs.getSatisfaction(NeedType.SOCIAL) < 0.5f
                && (schedule == null || schedule.isFreeTime())) {
            // This runs even when social is null, unlike step 6. Sociability 0.5 gives 0.55.
            candidates.add(new Goal(Goal.Type.COURT).withPriority(0.45f + personality.getSociability() * 0.2f));
        }

        // === 7. Curiosity can also push you to explore ===
        if (needs.getSatisfaction(NeedType.CURIOSITY) < 0.5f) {
            candidates.add(new Goal(Goal.Type.EXPLORE).withPriority(0.3f));
            candidates.add(new Goal(Goal.Type.INVESTIGATE).withPriority(0.25f));
        }

        // === 7b. A remembered alarm location sends a curious or brave villager to investigate. ===
        if (memory != null && memory.recallLocation("alarm") != null) {
            // With curiosity and bravery both at 0.5 this is 0.6, above the curiosity-driven
            // INVESTIGATE at 0.25, so de-dup keeps this one.
            float p = 0.4f + personality.getCuriosity() * 0.2f + personality.getBravery() * 0.2f;
            candidates.add(new Goal(Goal.Type.INVESTIGATE).withPriority(p));
        }

        // === 8. If you have nothing to do, drift ===
        if (candidates.isEmpty()) {
            candidates.add(new Goal(Goal.Type.WANDER).withPriority(0.1f));
            candidates.add(new Goal(Goal.Type.RELAX).withPriority(0.15f));
        }

        // === De-dup: one candidate per type (keep the strongest) ===
        // Several input sections can each push the SAME Goal.Type. Keep each type's best
        // priority; this removes duplicate scoring and misleading repeated top scores.
        if (candidates.size() > 1) {
            // The LinkedHashMap keeps first-seen order, and the strict > keeps the earlier goal on
            // a tie. This must run before the multiplicative steps so each type is weighted
            // exactly once.
            LinkedHashMap<Goal.Type, Goal> byType = new LinkedHashMap<>();
            for (Goal g : candidates) {
                Goal prev = byType.get(g.getType());
                if (prev == null || g.getPriority() > prev.getPriority()) byType.put(g.getType(), g);
            }
            // The list is rebuilt only when a duplicate was actually dropped.
            if (byType.size() < candidates.size()) { candidates.clear(); candidates.addAll(byType.values()); }
        }

        // === 9. Personality weighting of candidates ===
        for (Goal g : candidates) {
            // Steps 9 through 11b all multiply, so their order among themselves does not change
            // the result. Habits (step 12) add, and learning (step 13) then scales that sum as
            // well.
            float mod = getPersonalityWeight(g.getType());
            g.setPriority(g.getPriority() * mod);
        }

        // === 10. Emotional state also influences priorities ===
        for (Goal g : candidates) {
            float mod = getEmotionalWeight(g.getType(), emotions);
            g.setPriority(g.getPriority() * mod);
        }

        // === 10b. Realizability: suppress work the villager can't do RIGHT NOW. Demoted rather
        // than deleted so it still surfaces at minimal weight if nothing else is available. ===
        for (Goal g : candidates) {
            // Work that can't be done is cut to 15% of its weighted score. For example, FARM at
            // 0.6 drops to 0.09.
            boolean undoable =
                    (g.getType() == Goal.Type.FARM && !farmFeasible) ||
                    (g.getType() == Goal.Type.MINE && !mineFeasible) ||
                    (g.getType() == Goal.Type.CHOP_WOOD && !chopFeasible);
            if (undoable) g.setPriority(g.getPriority() * 0.15f);
        }

        // === 10b2. With no reachable food source, demote FIND_FOOD and EAT so the villager
        // doesn't idle on food it can't get; they still surface if nothing else is available. ===
        if (!foodReachable) {
            // The same 0.15 factor applies, so a critical-hunger FIND_FOOD at 1.1 falls to 0.165
            // before the later factors.
            for (Goal g : candidates) {
                if (g.getType() == Goal.Type.FIND_FOOD || g.getType() == Goal.Type.EAT) {
                    g.setPriority(g.getPriority() * 0.15f);
                }
            }
        }

        // === 10c. Area danger and siege: soft multipliers, never bans ===
        reasoning.clear();
        // A dangerous area damps going out (explore / investigate / patrol / wander) and firms up
        // shelter-seeking.
        if (areaDanger > 0.25f) {
            // The reasoning list was just cleared, so context lines added from here on sit ahead
            // of the need and decision lines, and getTopReason returns them first. At danger 0.5
            // EXPLORE is scaled by 0.7 and SEEK_SHELTER by 1.25.
            for (Goal g : candidates) {
                g.setPriority(g.getPriority() * riskMultiplier(g.getType(), areaDanger));
            }
            reasoning.add(String.format("This area feels dangerous (%.0f%%) - staying cautious",
                    areaDanger * 100f));
        }
        // Siege: errands and leisure are postponed, defense and shelter are pushed up.
        if (villageUnderAttack) {
            for (Goal g : candidates) {
                // Siege stacks on top of danger. At danger 1 under siege, EXPLORE ends at 0.4*0.4
                // = 0.16 of its score, and SEEK_SHELTER at 1.5*1.6 = 2.4.
                g.setPriority(g.getPriority() * siegeMultiplier(g.getType()));
            }
            reasoning.add("The village is under attack - everything else can wait");
        }

        // === 10d. HOME-HUNGER PRESSURE (daytime only) ===
        // By day a housing shortage makes wandering, relaxing, celebrating and going home fade.
        if (!isNight && homeDemand >= 0.25f) {
            for (Goal g : candidates) {
                // isNight is passed as false because the enclosing condition already excludes
                // night. At demand 0.5, WANDER is scaled by 0.575.
                g.setPriority(g.getPriority() * housingCrunchMultiplier(g.getType(), homeDemand, false));
            }
            if (homeDemand >= 0.5f) {
                reasoning.add("Half the village still sleeps outside - the homes come first");
            }
        }

        // === 11. Bias toward upcoming schedule phase ===
        // If we're close to a mealtime/bedtime, nudge survival goals up so villagers aren't
        // off doing work when night or hunger arrives. Soft — can still be overridden by higher.
        if (schedule != null) {
            DailySchedule.Phase next = schedule.getNextPhase();
            if (next == DailySchedule.Phase.SLEEP && needs.getSatisfaction(NeedType.REST) < 0.55f) {
                // boost only scales candidates already present; it never adds one. GO_HOME gains
                // only if a need or an earlier step supplied it.
                boost(candidates, 1.4f, Goal.Type.GO_HOME, Goal.Type.SEEK_SHELTER, Goal.Type.SLEEP);
                reasoning.add("Night is coming - I should head home soon");
            }
            if ((next == DailySchedule.Phase.EVENING_EAT || next == DailySchedule.Phase.MORNING_EAT)
                    && needs.getSatisfaction(NeedType.HUNGER) < 0.55f) {
                boost(candidates, 1.3f, Goal.Type.FIND_FOOD, Goal.Type.EAT);
                reasoning.add("It'll be mealtime soon - I should find food");
            }
        }

        // === 11b. No long jobs right before the phase ends ===
        // Demote long jobs whose duration outlasts the rest of the current phase, so they don't
        // crowd out the next phase's duties. Soft, like 11's nudges.
        if (schedule != null) {
            int remaining = schedule.remainingTicksInPhase(dayTime);
            for (Goal g : candidates) {
                // There is 200 ticks of slack: a job that overruns the phase by no more than that
                // keeps full priority. dayTime stays 0 until setPlanningContext supplies it.
                if (g.getMaxTicks() > remaining + 200 && isLongJob(g.getType())) {
                    g.setPriority(g.getPriority() * 0.5f);
                }
            }
        }
        // === 12. Habits: get stronger as performed in the same phase ===
        // This is a frequency count, not rocket science, and that is exactly what creates "there is a rut".
        if (habits != null && schedule != null) {
            DailySchedule.Phase phase = schedule.getCurrentPhase();
            for (Goal g : candidates) {
                float strength = habits.habitStrength(phase, g.getType());
                // The habit bonus is additive, so it lifts even a heavily demoted goal. A strength
                // of 0.5 adds 0.075, and a type with no history in this phase gets nothing.
                if (strength > 0f) g.setPriority(g.getPriority() + 0.15f * strength);
            }
        }

        // === 13. Learning bias: previously successful actions get priority ===
        // The learned confidence scales each priority by 0.7 + 0.8 × confidence.
        if (learning != null && situationSupplier != null) {
            // The situation is read once per plan so every candidate is scored against the same
            // situation.
            String situation = situationSupplier.get();
            for (Goal g : candidates) {
                float conf = learning.getActionConfidence(situation, g.getType().name());
                // Confidence 0 scales by 0.7, confidence 1 by 1.5, and 0.375 is neutral at 1.0.
                g.setPriority(g.getPriority() * (0.7f + conf * 0.8f));
            }
        }

        // === 14. Pick the highest scorer (with the reason) ===
        candidates.sort((a, b) -> Float.compare(b.getPriority(), a.getPriority()));

        // --- EXPLAINABILITY: snapshot the top-5 score distribution and the decisiveness gap
        // (top minus runner-up). A small gap means the choice was a coin flip.
        lastScores.clear();
        // List.sort is stable, so on equal priorities the earlier de-dup entry ranks first.
        // Locale.ROOT keeps a dot as the decimal separator.
        for (int i = 0; i < Math.min(5, candidates.size()); i++) {
            Goal g = candidates.get(i);
            lastScores.add(g.getType().name().toLowerCase().replace('_', ' ') + " "
                    + String.format(Locale.ROOT, "%.2f", g.getPriority()));
        }
        if (candidates.size() >= 2) {
            // After the descending sort the gap is never negative; a value near 0 means a near
            // tie.
            lastTopGap = candidates.get(0).getPriority() - candidates.get(1).getPriority();
            lastSecondType = candidates.get(1).getType();
        } else { lastTopGap = Float.MAX_VALUE; lastSecondType = null; }

        // The list is never empty here, because step 4 adds goals by both day and night and de-dup
        // keeps at least one.
        Goal chosen = candidates.get(0);

        // === Hysteresis: current goal has inertia ===
        // If a current goal is already active and its upcoming goal priority isn't much higher,
        // don't change it. This will solve the problem of "a villager runs back and forth like a maniac
        // across three different things per second". The higher the conscientiousness, the stronger the thirst for completion.
        Goal committed = chosen;
        // Survival-critical choices bypass the hysteresis gate.
        boolean survivalCritical = chosen.getType() == Goal.Type.FLEE_DANGER
                || chosen.getType() == Goal.Type.FIGHT
                || chosen.getType() == Goal.Type.SEEK_SHELTER
                || (chosen.getType() == Goal.Type.FIND_FOOD && needs.isCritical(NeedType.HUNGER));
        // Survival is judged on the new winner's type, not the current goal's. A current goal that
        // is inactive or expired gets no inertia.
        if (!survivalCritical && currentGoal != null && currentGoal.isActive() && !currentGoal.isExpired()) {
            // Conscientiousness 0 requires a lead of 0.25 and conscientiousness 1 requires 0.65.
            // The comparison uses the priority stored when the current goal was chosen, not a
            // fresh score.
            float switchThreshold = 0.25f + personality.getConscientiousness() * 0.4f;
            if (chosen.getPriority() - currentGoal.getPriority() < switchThreshold) {
                committed = currentGoal;
            }
        }

        // Reasoning back-story (cheap, advisory): record why this is the committed goal — the
        // dominant need if it's pressing, and the decision itself.
        recordReasoning(committed, needs);

        // A kept goal is returned untouched: it is not reactivated, and its stored priority does
        // not change.
        if (committed == currentGoal) return currentGoal; // continue

        // Change of direction
        if (currentGoal != null && currentGoal.isActive()) {
            // Only an active goal is abandoned; one already completed or failed is left as is.
            currentGoal.abandon();
        }
        // The winner becomes current even if it shares a type with the goal just abandoned.
        currentGoal = chosen;
        currentGoal.activate();
        return currentGoal;
    }

    /** Multiply the priority of every candidate whose type is in {@code types} (a soft bias). */
    private void boost(List<Goal> candidates, float factor, Goal.Type... types) {
        for (Goal g : candidates) {
            for (Goal.Type t : types) {
                // The break scales a goal only once, even if its type appears twice in the list.
                if (g.getType() == t) { g.setPriority(g.getPriority() * factor); break; }
            }
        }
    }

    /** Slow, time-boxed work that shouldn't be committed to just before a scheduled change of pace. */
    private boolean isLongJob(Goal.Type t) {
        return t == Goal.Type.BUILD || t == Goal.Type.MINE || t == Goal.Type.CHOP_WOOD;
    }

    /**
     * Risk-averseness as a decision-making multiplier: exploring/investigating/patrolling/wandering
     * fade with the area's danger, shelter-seeking and going home firm up. Never a ban. Pure/static.
     */
    public static float riskMultiplier(Goal.Type type, float areaDanger) {
        return switch (type) {
            // Danger 0.5 gives 0.7 and danger 1 gives 0.4. Shelter and home get 1.25 and 1.5 at
            // the same dangers.
            case EXPLORE, INVESTIGATE, PATROL, WANDER -> 1f - areaDanger * 0.6f;
            case SEEK_SHELTER, GO_HOME -> 1f + areaDanger * 0.5f;
            default -> 1f;
        };
    }

    /**
     * Home-hunger by day as a multiplier: with {@code homeDemand01} of the village unhoused in
     * daylight, wandering, going home, relaxing and celebrating fade. Never a ban. Neutral (1.0)
     * below a demand of 0.25 or at night. Pure/static.
     */
    public static float housingCrunchMultiplier(Goal.Type type, float homeDemand01, boolean isNight) {
        if (isNight || homeDemand01 < 0.25f) return 1f;
        // Demand 0.5 gives 0.575 and full demand gives 0.15.
        float h = Math.min(1f, homeDemand01);
        return switch (type) {
            case WANDER, RELAX, CELEBRATE -> 1f - 0.85f * h;
            case GO_HOME -> 1f - 0.85f * h;
            default -> 1f;
        };
    }

    /** Siege multiplier: while the village is under attack, errands and leisure are postponed
     *  and shelter/defense are pushed up. Pure/static. */
    public static float siegeMultiplier(Goal.Type type) {
        return switch (type) {
            // Errands and leisure are cut to 40% while defense and shelter rise by 60%. FARM, EAT,
            // SLEEP, MOURN and the rest pass through at 1.
            case BUILD, MINE, CHOP_WOOD, SOCIALIZE, COURT, TRADE,
                    INVESTIGATE, EXPLORE, WANDER, LEARN_SKILL, RELAX, CELEBRATE -> 0.4f;
            case SEEK_SHELTER, GO_HOME -> 1.6f;
            case FLEE_DANGER, FIGHT, DEFEND_VILLAGE -> 1.6f;
            default -> 1f;
        };
    }

    /** Compose the reasoning lines for the committed goal. */
    private void recordReasoning(Goal chosen, NeedSystem needs) {
        NeedType urgent = needs.getMostUrgent();
        // Only an urgency above 0.4 earns a need line, shown as a whole percent.
        if (urgent != null && needs.getUrgency(urgent) > 0.4f) {
            reasoning.add(String.format("My strongest need is %s (%.0f%%)",
                    urgent.name().toLowerCase(), needs.getUrgency(urgent) * 100f));
        }
        // Flag undoable work so the reason chain stays truthful.
        Goal.Type ct = chosen.getType();
        boolean nowhere = (ct == Goal.Type.FARM && !farmFeasible)
                || (ct == Goal.Type.MINE && !mineFeasible) || (ct == Goal.Type.CHOP_WOOD && !chopFeasible);
        // This names the committed goal, which may be the kept current goal rather than the top
        // scorer. The trim below removes the entry just before the last, so the earliest context
        // lines and this decision line survive.
        reasoning.add("Decision: " + ct.name().toLowerCase().replace('_', ' ')
                + (nowhere ? " (but there's nowhere nearby to do it)" : ""));
        while (reasoning.size() > 4) reasoning.remove(reasoning.size() - 2); // the decision line, last, stays
    }

    private List<Goal.Type> mapNeedToGoals(NeedType need) {
        return switch (need) {
            case HUNGER -> List.of(Goal.Type.FIND_FOOD, Goal.Type.EAT, Goal.Type.FARM);
            case REST -> List.of(Goal.Type.SLEEP, Goal.Type.GO_HOME);
            case SAFETY -> List.of(Goal.Type.SEEK_SHELTER, Goal.Type.DEFEND_VILLAGE);
            case SOCIAL -> List.of(Goal.Type.SOCIALIZE);
            case PURPOSE -> List.of(Goal.Type.WORK, Goal.Type.BUILD, Goal.Type.FARM);
            case COMFORT -> List.of(Goal.Type.GO_HOME, Goal.Type.RELAX);
            case CURIOSITY -> List.of(Goal.Type.EXPLORE, Goal.Type.LEARN_SKILL);
        };
    }

    private float getPersonalityWeight(Goal.Type type) {
        float base = switch (type) {
            case EXPLORE, INVESTIGATE, LEARN_SKILL -> 0.7f + personality.getCuriosity() * 0.6f;
            // Openness 0 halves WANDER and openness 1 makes it 1.5.
            case WANDER -> 0.5f + personality.getOpenness() * 1.0f;
            case SEEK_SHELTER, FLEE_DANGER -> 0.7f + personality.getAnxietyProneness() * 0.6f;
            case CELEBRATE -> 0.4f + personality.getExtraversion() * 1.2f;
            case FIGHT, DEFEND_VILLAGE -> 0.5f + personality.getBravery() * 1.0f;
            // A high work ethic favors mining and chopping.
            case MINE, CHOP_WOOD -> 0.7f + personality.getWorkEthic() * 0.5f;
            // Creative + hard-working people love to build.
            case BUILD -> 0.6f + personality.getCreativity() * 0.4f + personality.getWorkEthic() * 0.3f;
            // Those who "like to do something" trade, farm and craft - they value work.
            case TRADE, WORK, FARM, CRAFT -> 0.7f + personality.getWorkEthic() * 0.6f;
            case SOCIALIZE, COURT, HELP_FRIEND -> 0.75f + personality.getSociability() * 0.3f;
            default -> 1.0f;
        };
        // The gene tilt multiplies on top of the personality weight; types outside its lists, such
        // as BUILD, are unaffected.
        return base * geneTilt(type);
    }

    /** Inherited sociability: a warm villager leans into others (socialize/court/help/explore)
     *  and off of work + home time; an aloof one the reverse. Linear, ±0.1 max — a tilt,
     *  not a personality transplant. Neutral (gene 0.5) → 1.0 (no change). */
    private float geneTilt(Goal.Type type) {
        // Warmth 1 gives a lean of 0.1, so social goals scale by 1.1 and work and home by 0.9.
        // Warmth 0 reverses this.
        float lean = (geneWarmth - 0.5f) * 0.2f;   // warm → +, aloof → -
        return switch (type) {
            case SOCIALIZE, COURT, HELP_FRIEND, EXPLORE, INVESTIGATE, CELEBRATE, WANDER, LEARN_SKILL
                    -> 1.0f + lean;
            case WORK, FARM, MINE, CHOP_WOOD, CRAFT, GATHER_RESOURCES, RELAX, GO_HOME
                    -> 1.0f - lean;
            default -> 1f;
        };
    }

    private float getEmotionalWeight(Goal.Type type, EmotionState emotions) {
        float fear = emotions.getIntensity(Emotion.FEAR);
        float anger = emotions.getIntensity(Emotion.ANGER);
        float joy = emotions.getIntensity(Emotion.JOY);
        float sadness = emotions.getIntensity(Emotion.SADNESS);

        return switch (type) {
            // Full fear with no joy halves exploring; full joy with no fear raises it to 1.3.
            case EXPLORE, INVESTIGATE -> 1.0f - fear * 0.5f + joy * 0.3f;
            case SEEK_SHELTER, FLEE_DANGER -> 1.0f + fear * 0.6f;
            case CELEBRATE, SOCIALIZE, COURT -> 1.0f + joy * 0.4f - sadness * 0.5f;
            case FIGHT, DEFEND_VILLAGE -> 1.0f + anger * 0.5f - fear * 0.3f;
            case MINE, CHOP_WOOD, BUILD, FARM -> 1.0f - fear * 0.3f - sadness * 0.2f + joy * 0.1f;
            case MOURN -> 1.0f + sadness * 0.6f;
            default -> 1.0f;
        };
    }

    /** Called by the controller when the current goal is completed. */
    public void onGoalCompleted(Goal goal) {
        goal.complete();
        // The identity check clears the current goal only when the finished goal is the current
        // one, so reporting a stale goal leaves the active plan alone.
        if (currentGoal == goal) currentGoal = null;
    }

    /** Called when the goal has failed. */
    public void onGoalFailed(Goal goal) {
        goal.abandon();
        if (currentGoal == goal) currentGoal = null;
    }

    public Goal getCurrentGoal() {
        return currentGoal;
    }
}
