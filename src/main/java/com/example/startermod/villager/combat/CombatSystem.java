package com.example.startermod.villager.combat;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;

/**
 * CombatSystem - Role-based combat with retreat instinct.
 *
 * Combat Roles (differ in attack multiplier, detection range and courage):
 * - WARRIOR
 * - DEFENDER
 * - SCOUT
 * - CIVILIAN
 *
 * Behaviors:
 * 1. Threat assessment before engaging
 * 2. Retreat at low health (later in a blood feud)
 * 3. Back off when outnumbered
 * 4. Alert nearby villagers
 */
public class CombatSystem {

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;
    private final Personality personality;

    /**
     * Combat-resolve score: bravery weighed by courage, plus support from
     * allies, minus the odds when enemies outnumber allies. See {@link #shouldFight()}.
     */
    public static float combatResolve(float bravery, float courage, int allies, int enemies) {
        // Enemies up to allies + 1 cost nothing; each extra one costs 0.4. Example: bravery 0.8,
        // courage 0.8, 1 ally, 4 enemies gives 0.64 + 0.35 - 0.8 = 0.19.
        return bravery * courage + allies * 0.35f - Math.max(0, enemies - allies - 1) * 0.4f;
    }


    private class_1309 currentTarget;

    private UUID vendettaTarget = null; // Blood feud target UUID
    private boolean vendettaLethal = false; // true = death only, false = flee wins
    private boolean firstStandRecorded = false;
    private CombatRole role;
    private int attackCooldown;
    private int combatTicks;
    /** Brief pause to draw the sword before the first swing on a new target. */
    private int aimTicks;
    private boolean inCombat;
    private boolean retreating;
    /**
     * Ranged break-off: set when breaking off from a ranged foe at low health;
     * cleared in shouldFight() once health recovers above the flee floor.
     */
    private boolean rangedDisengaging;
    /**
     * Temporary break-off while outnumbered. Separate from health retreat, so it
     * clears itself once resolve recovers.
     */
    private boolean outnumberedRetreat;
    private float lastHealth;
    private float performanceModifier = 1f;
    private int pathFails;
    private UUID unreachableTargetId;
    private long unreachableUntil;
    private static final int UNREACHABLE_PATH_FAILS = 6;
    private int waterStallTicks;
    private static final int WATER_STALL_TICKS = 10;
    // Shield can't be raised until this game tick.
    private long shieldDisabledUntil = Long.MIN_VALUE;
    private static final long SHIELD_DISABLE_TICKS = 5 * 20L; // 5s

    public enum CombatRole {
        WARRIOR(2.0f, 3.0f, 0.8f), // Hardest hitter, detects far
        DEFENDER(1.5f, 2.0f, 1.2f), // Most courageous, medium detection
        SCOUT(1.0f, 1.5f, 0.5f),
        CIVILIAN(0.5f, 1.0f, 0.3f); // Weakest, least courageous

        public final float attackMultiplier;
        public final float detectionRange;
        public final float courage;

        CombatRole(float attack, float detection, float courage) {
            this.attackMultiplier = attack;
            this.detectionRange = detection;
            this.courage = courage;
        }
    }

    // Combat thresholds — the retreat point scales with courage via retreatHealthFloor(courage).
    private static final int BASE_ATTACK_COOLDOWN = 20; // 1 second between attacks
    private static final float RETREAT_HEALTH_THRESHOLD = 0.3f;
    private static final float FLEE_DISTANCE = 20.0f; // how far to run

    public void setPerformanceModifier(float modifier) {
        // Example: 1.5 becomes 1.0 and 0.1 becomes 0.3, so damage is never cut below 30%.
        this.performanceModifier = Math.max(0.3f, Math.min(1.0f, modifier));
    }
    private static final int MAX_COMBAT_TICKS = 600; // Max 30 seconds in combat

    /**
     * Health fraction below which a villager retreats: the less courage, the
     * sooner. Clamped to [0.12, 0.50].
     */
    public static float retreatHealthFloor(float courage) {
        // Examples: SCOUT courage 0.5 gives 0.30, WARRIOR 0.8 gives 0.21, CIVILIAN 0.3 gives 0.36,
        // and DEFENDER 1.2 gives 0.09, clamped up to 0.12.
        float floor = RETREAT_HEALTH_THRESHOLD * (1.5f - courage);
        return Math.max(0.12f, Math.min(0.50f, floor));
    }

    public CombatSystem(class_1646 villager, VillagerInventory inventory,
                        SkillSystem skills, Personality personality) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
        this.personality = personality;
        this.role = determineRole();
        this.lastHealth = villager.method_6032();
    }

    /**
     * Determine combat role based on personality and skills.
     */
    private CombatRole determineRole() {
        float bravery = personality.getBravery();
        float combatSkill = skills.getLevel(SkillType.COMBAT);

        // High bravery without combat skill above 0.3 lands in DEFENDER, which has more courage
        // than WARRIOR.
        if (bravery > 0.7f && combatSkill > 0.3f) {
            return CombatRole.WARRIOR;
        } else if (bravery > 0.5f) {
            return CombatRole.DEFENDER;
        } else if (personality.getCuriosity() > 0.6f) {
            return CombatRole.SCOUT;
        } else {
            return CombatRole.CIVILIAN;
        }
    }

    /**
     * Main combat tick - called every tick while villager is in combat mode.
     * Returns true if combat is active, false if should exit combat.
     */
    public boolean tick() {
        if (!inCombat) return false;

        // Submerged: no fight in water — break off and flee.
        if (villager.method_5869()) {
            breakOffForWater();
            return false;
        }

        combatTicks++;
        if (combatTicks > MAX_COMBAT_TICKS) {
            exitCombat();
            return false;
        }

        // Never fight a creeper in melee — break off and run.
        if (currentTarget instanceof net.minecraft.class_1548 && currentTarget.method_5805()) {
            fleeFromCreeper();
            return false;
        }

        // Ranged foe at a distance while health is low: disengage instead of
        // dueling it.
        if (isRangedFoe(currentTarget) && currentTarget.method_5805()) {
            float hr = villager.method_6032() / villager.method_6063();
            // Capped at 0.60. WARRIOR gives 0.21 * 1.8 = 0.378, while CIVILIAN's 0.648 is capped
            // to 0.60. The latch set here is only cleared in shouldFight().
            float rangedFleeFloor = Math.min(0.60f, retreatHealthFloor(role.courage) * 1.8f);
            if (villager.method_5739(currentTarget) > 5.0 && hr < rangedFleeFloor) {
                rangedDisengaging = true;
                breakOffFromRanged();
                return false;
            }
        }

        // Check for retreat
        float currentHealth = villager.method_6032();
        float healthRatio = currentHealth / villager.method_6063();
        float retreatFloor = retreatHealthFloor(role.courage);
        // Blood feud → half threshold
        if (currentTarget != null && vendettaTarget != null
                && vendettaTarget.equals(currentTarget.method_5667())) {
            // A blood feud halves the floor. For WARRIOR it drops from 0.21 to 0.105, and the
            // villager fights on again above 0.21.
            retreatFloor *= 0.5f;
        }
        if (healthRatio < retreatFloor) {
            retreating = true;
        } else if (retreating && healthRatio > retreatFloor * 2.0f) {
            retreating = false;
        }

        // The % 20 == floorMod(id, 20) test runs this check once a second, on a tick chosen per
        // villager, so nearby fighters don't all scan on the same tick; floorMod keeps the phase
        // in 0..19 even for a negative id.
        if (outnumberedRetreat && combatTicks % 20 == Math.floorMod(villager.method_5628(), 20)
                && combatResolve(personality.getBravery(), role.courage,
                        countNearbyAllies(16), countNearbyHostiles(16)) > 0.5f) {
            outnumberedRetreat = false; // resolve recovered: fight on
        }

        if (retreating || outnumberedRetreat) {
            return executeRetreat();
        }

        // Refresh a lost target, preferring the blood-feud target.
        boolean lostTarget = currentTarget == null || !currentTarget.method_5805()
                || currentTarget.method_31481();
        if (lostTarget) {
            // A blood feud survives the target drifting out of sight: re-acquire by
            // UUID before settling for another hostile.
            class_1309 vendettaReturn = reacquireVendetta();
            class_1309 next = vendettaReturn != null ? vendettaReturn : findNewTarget();
            if (next == null) {
                exitCombat();
                return false;
            }
            switchTarget(next);
        }

        // Draw the sword, small pause, before striking a new target.
        if (aimTicks > 0) {
            aimTicks--;
            villager.method_5988().method_6226(currentTarget, 28f, 28f);
            villager.method_5942().method_6340();
            return true;
        }

        double distance = villager.method_5739(currentTarget);
        updateShield(distance);

        // Out of engagement range: re-survey before walking forever.
        if (distance > 24.0) {
            class_1309 vendettaReturn = reacquireVendetta();
            class_1309 next = vendettaReturn != null ? vendettaReturn : findNewTarget();
            if (next == null) { exitCombat(); return false; }
            switchTarget(next);
            distance = villager.method_5739(currentTarget);
        }

        // Multi-threat threat assessment: periodically re-evaluate whether a
        // nearby hostile is now worse than the current target. Only switch if
        // the new target is meaningfully more dangerous so we don't thrash.
        // Vendetta mode: never reconsider mid-feud — the target stays committed.
        if (vendettaTarget == null
                && combatTicks % THREAT_REEVAL_INTERVAL == Math.floorMod(villager.method_5628(), THREAT_REEVAL_INTERVAL)) {
            class_1309 worse = highestThreat();
            if (worse != null && worse != currentTarget
                    && threatScore(worse) > threatScore(currentTarget) * THREAT_HYSTERESIS) {
                switchTarget(worse);
                distance = villager.method_5739(currentTarget);
            }
        }

        // Once a second, back off a losing fight against a target that is
        // still above a quarter health.
        if (vendettaTarget == null && !outnumberedRetreat
                && combatTicks % 20 == Math.floorMod(villager.method_5628(), 20)
                && currentTarget.method_6032() > currentTarget.method_6063() * 0.25f) {
            float resolve = combatResolve(personality.getBravery(), role.courage,
                    countNearbyAllies(16), countNearbyHostiles(16));
            if (resolve <= 0.0f) {
                outnumberedRetreat = true;
                Diagnostics.get().event("OUTNUMBERED_RETREAT", villager,
                        "allies fell — outnumbered now, backing off the losing fight at "
                                + villager.method_24515().method_23854());
            }
        }

        // Move towards target
        if (distance > 2.5) {
            // Out of reach, the cooldown counts down here; in reach, executeAttack() does it.
            // Either way it drops by one per tick.
            if (attackCooldown > 0) attackCooldown--; // the swing cooldown runs out of reach too
            villager.method_5988().method_6226(currentTarget, 90f, 90f);
            // A target in the water can't be reached on foot: stop, and after
            // a brief stall give up on it.
            if (currentTarget.method_5869() && !villager.method_5799()) {
                villager.method_5728(false);
                villager.method_5942().method_6340();
                waterStallTicks++;
                if (waterStallTicks >= WATER_STALL_TICKS) {
                    breakOffForWater();
                    return false;
                }
                lastHealth = currentHealth;
                return true;
            }

            waterStallTicks = 0;
            double approachSpeed = 0.6;
            // Sprint only when further out.
            villager.method_5728(distance > 3.0);

            // Every 5 ticks (staggered per villager) check the path and repath,
            // preferably to a surround slot; in between, only restart
            // navigation toward the target if it has gone idle.
            boolean phase = combatTicks % 5 == Math.floorMod(villager.method_5628(), 5);
            if (phase) {
                // Can I actually reach the target on foot? A fenced-in hostile looks
                // "nearby" but navigation dead-ends at the wall — without a path check
                // the villager circles it forever instead of moving on.
                net.minecraft.class_11 path =
                        villager.method_5942().method_6349(currentTarget, 1);
                boolean reachable = path != null && path.method_21655();
                if (!reachable) {
                    // Path checks run every 5 ticks, so six straight failures take about 30 ticks.
                    // The target is then skipped for 100 ticks by enterCombat().
                    if (++pathFails >= UNREACHABLE_PATH_FAILS) {
                        unreachableTargetId = currentTarget.method_5667();
                        unreachableUntil = villager.method_37908().method_8510() + 100L; // ~5s
                        exitCombat(); // walk away
                        return false;
                    }
                    villager.method_5942().method_6340(); // stand still while we wait
                } else {
                    pathFails = 0;
                    // Prefer my surround slot around the target; fall back to
                    // the raw path when there is none.
                    net.minecraft.class_2338 slot = surroundApproach();
                    if (slot != null) {
                        villager.method_5942().method_6337(
                                slot.method_10263() + 0.5, slot.method_10264(), slot.method_10260() + 0.5, approachSpeed);
                    } else {
                        villager.method_5942().method_6334(path, approachSpeed);
                    }
                }
            } else if (pathFails == 0 && villager.method_5942().method_6357()) {
                villager.method_5942().method_6335(currentTarget, approachSpeed);
            }
        } else {
            villager.method_5728(false);
            executeAttack();
            // Keep facing the target between swings.
            if (inCombat && currentTarget != null && currentTarget.method_5805()) {
                villager.method_5988().method_6226(currentTarget, 30f, 30f);
            }
            // While navigation is idle: back off during the cooldown,
            // otherwise strafe sideways for half of each second.
            if (inCombat && currentTarget != null && currentTarget.method_5805()
                    && villager.method_5942().method_6357()) {
                net.minecraft.class_243 toT = currentTarget.method_19538().method_1020(villager.method_19538());
                if (toT.method_37268() >= 0.0001) {
                    if (attackCooldown > 10) {
                        // Step back out of reach while waiting for the next swing.
                        net.minecraft.class_243 away = toT.method_1021(-1.0).method_1029();
                        net.minecraft.class_2338 step = villager.method_24515()
                            .method_10069((int) Math.round(away.field_1352 * 2), 0, (int) Math.round(away.field_1350 * 2));
                        villager.method_5942().method_6337(step.method_10263() + 0.5, step.method_10264(),
                            step.method_10260() + 0.5, 0.6);
                        Diagnostics.get().event("COMBAT_SPACING", villager,
                            "back-pedalled out of reach between swings");
                    } else if (combatTicks % 20 < 10) {
                        // Strafe side changes from second to second.
                        boolean left = (villager.method_5628() * 7 + combatTicks / 20 & 1) == 0;
                        net.minecraft.class_243 perp = (left
                            ? new net.minecraft.class_243(-toT.field_1350, 0, toT.field_1352)
                            : new net.minecraft.class_243(toT.field_1350, 0, -toT.field_1352)).method_1029();
                        net.minecraft.class_2338 step = villager.method_24515()
                            .method_10069((int) Math.round(perp.field_1352 * 2), 0, (int) Math.round(perp.field_1350 * 2));
                        villager.method_5942().method_6337(step.method_10263() + 0.5, step.method_10264(),
                            step.method_10260() + 0.5, 0.6);
                    }
                }
            }
        }

        lastHealth = currentHealth;
        return true;
    }

    private void switchTarget(class_1309 t) {
        if (t != currentTarget) {
            // Resetting combatTicks here restarts the 30-second cap and the per-villager phase for
            // every new target. Re-selecting the same target resets nothing.
            combatTicks = 0; retreating = false; pathFails = 0; waterStallTicks = 0;
        }
        currentTarget = t;
    }

    /** Raise the offhand shield when close to the target, unless it is
     * disabled or the villager is submerged; lower it otherwise.
     */
    private void updateShield(double distance) {
        boolean hasShield = villager.method_6118(class_1304.field_6171)
            .method_31574(net.minecraft.class_1802.field_8255);
        long now = villager.method_37908().method_8510();
        // The initial MIN_VALUE deadline means the shield may be raised from the first tick.
        boolean wantBlock = hasShield && now >= shieldDisabledUntil
            && distance <= 5.0 && !villager.method_5869();
        if (wantBlock) {
            if (!villager.method_6115()) {
                villager.method_6019(class_1268.field_5810);
            }
        } else if (villager.method_6115()
            && villager.method_6058() == class_1268.field_5810) {
            villager.method_6021();
        }
        // Log blocking at most once every 2s.
        if (villager.method_6039() && now >= shieldBlockNotedTick + 40) {
            shieldBlockNotedTick = now;
            Diagnostics.get().event("SHIELD_BLOCK", villager,
                "raised+blocking in combat");
        }
    }

    private long shieldBlockNotedTick = Long.MIN_VALUE;
    private static final int THREAT_REEVAL_INTERVAL = 20;
    private static final double THREAT_HYSTERESIS = 1.3;

    /** Lower the shield and keep it down for SHIELD_DISABLE_TICKS.
     */
    public void disableShield() {
        // The shield stays down for 100 ticks from now, and updateShield() won't raise it until
        // then.
        shieldDisabledUntil = villager.method_37908().method_8510() + SHIELD_DISABLE_TICKS;
        if (villager.method_6115()) {
            villager.method_6021();
        }
    }

    private void executeAttack() {
        if (attackCooldown > 0) { attackCooldown--; return; }
        if (currentTarget == null || !currentTarget.method_5805()) return;

        // Mercy: a non-lethal blood feud ends once its target drops below
        // 20% health.
        if (vendettaTarget != null && !vendettaLethal
            && vendettaTarget.equals(currentTarget.method_5667())
            && currentTarget.method_6032() < currentTarget.method_6063() * 0.20f) {
            vendettaTarget = null;
            vendettaLethal = false;
            exitCombat();
            return;
        }

        // Use best weapon
        float combatSkill = skills.getEfficiency(SkillType.COMBAT);
        // Examples: WARRIOR at efficiency 1.0 deals 2 * 2 * 1 = 4, plus 3 with a weapon, for 7.
        // Unarmed it deals 4 * 0.5 = 2. The weapon bonus is added after the role and skill scaling
        // but is still scaled by performance and the feud.
        float baseDamage = 2.0f * role.attackMultiplier * combatSkill;

        var weapon = villager.method_6118(net.minecraft.class_1304.field_6173);
        if (weapon.method_7909() instanceof net.minecraft.class_1829) {
            baseDamage += 3.0f; // Bonus from equipped weapon
        } else {
            baseDamage *= 0.5f; // Unarmed penalty
        }

        baseDamage *= performanceModifier;

        // Blood feud: bonus damage against the vendetta target
        if (vendettaTarget != null && currentTarget != null
            && vendettaTarget.equals(currentTarget.method_5667())) {
            baseDamage *= 1.5f;
        }

        // Villager-vs-villager fights are non-lethal unless lethal feuds are
        // enabled in the config: never deal the killing blow.
        if (currentTarget instanceof class_1646
            && !com.example.startermod.config.SapienceConfig.get().enableLethalVillagerFeuds) {
            // The target is left with at least 1 health: at 5 health the hit is capped at 4. At 1
            // health or less there is nothing left to take, so combat ends.
            float survivable = currentTarget.method_6032() - 1f;
            if (survivable <= 0f) { exitCombat(); return; }
            baseDamage = Math.min(baseDamage, survivable);
        }

        // Swing and face the target.
        villager.method_6104(class_1268.field_5808);
        villager.method_5988().method_6226(currentTarget, 60f, 60f);

        skills.practice(SkillType.COMBAT);

        if (villager.method_37908() instanceof net.minecraft.class_3218 serverWorld) {
            currentTarget.method_64397(serverWorld,
                villager.method_48923().method_48812(villager), baseDamage);
            currentTarget.method_6005(0.4f,
                villager.method_23317() - currentTarget.method_23317(),
                villager.method_23321() - currentTarget.method_23321());

            // Combat particles
            serverWorld.method_65096(net.minecraft.class_2398.field_11209,
                currentTarget.method_23317(), currentTarget.method_23323(0.5),
                currentTarget.method_23321(), 2, 0.1, 0.0, 0.1, 0.2);

            serverWorld.method_8396(null, villager.method_24515(),
                net.minecraft.class_3417.field_14706,
                net.minecraft.class_3419.field_15251, 0.5f, 1.0f);

            // Did that swing finish them?
            if (!currentTarget.method_5805()) {
                onLandedKillingBlow(currentTarget);
            }
        }

        // Attack speed from skill
        float speedMod = skills.getSpeed(SkillType.COMBAT);
        // Never faster than 12 ticks. A speed of 1.0 gives 20 ticks; 2.0 gives 10, raised to 12.
        attackCooldown = Math.max(12, (int)(BASE_ATTACK_COOLDOWN / speedMod));
    }

    /**
     * What a landed kill costs depends on what fell. Felling a hostile
     * relieves stress and builds pride; felling a villager or player brings
     * sadness and stress.
     */
    private void onLandedKillingBlow(class_1309 victim) {
        if (vendettaTarget != null && vendettaTarget.equals(victim.method_5667())) {
            // feud resolved by the kill
            vendettaTarget = null;
            vendettaLethal = false;
        }
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
        if (brain == null) return;

        boolean wasPerson = victim instanceof net.minecraft.class_1646
            || victim instanceof net.minecraft.class_1657;
        Diagnostics.get().event("KILL", villager,
            wasPerson ? "person felled" : "hostile felled");
        if (wasPerson) {
            brain.getEmotionState().trigger(
                com.example.startermod.villager.emotion.Emotion.SADNESS, 0.3f);
            brain.getPsychologySystem().addStress(0.25f);
        } else {
            brain.getPsychologySystem().relieveStress(0.15f);
            brain.getPsychologySystem().addPride(0.15f * role.courage);
            // The first hostile a villager ever brings down. Recorded once, ever.
            if (!firstStandRecorded) {
                firstStandRecorded = true;
                String foe = victim.method_5864().method_5897().getString();
                com.example.startermod.villager.village.Chronicle.record(
                    com.example.startermod.villager.village.Chronicle.Category.DEED,
                    villager.method_5667(), null, 1,
                    "§e" + villager.method_5477().getString()
                        + " made their first stand for the village, driving back a "
                        + foe + ".");
            }
        }
    }

    /**
     * Retreat behavior.
     */
    private boolean executeRetreat() {
        if (currentTarget == null || !currentTarget.method_5805() || currentTarget.method_31481()) {
            exitCombat();
            return false;
        }

        // Run away, but only toward ground that is actually walkable. Fall back
        // to stopping where they stand.
        if (villager.method_5858(currentTarget) < 1e-4) {
            villager.method_5942().method_6340();
            return true;
        }
        net.minecraft.class_243 awayDir =
            villager.method_19538().method_1020(currentTarget.method_19538()).method_1029();
        net.minecraft.class_2338 retreatTarget = safeRetreatSpot(awayDir);
        if (retreatTarget != null) {
            villager.method_5728(true);
            villager.method_5942().method_6337(
                retreatTarget.method_10263() + 0.5, retreatTarget.method_10264(), retreatTarget.method_10260() + 0.5,
                0.6);
        } else {
            villager.method_5942().method_6340(); // nowhere safe to go — hold still
        }

        // Check if far enough away
        if (villager.method_5739(currentTarget) > FLEE_DISTANCE) {
            exitCombat();
            return false;
        }

        return true;
    }

    /**
     * A retreat spot along the direction away from the threat: solid, dry floor
     * with two free, dry cells above it. Steps from the flee distance down to 2;
     * null means there is nowhere safe that way.
     */
    private net.minecraft.class_2338 safeRetreatSpot(net.minecraft.class_243 awayDir) {
        net.minecraft.class_1937 world = villager.method_37908();
        net.minecraft.class_2338 origin = villager.method_24515();
        // The farthest spot is tried first, stepping in to 2 blocks. For each distance the higher
        // landing levels are tried first. That is at most 19 * 6 = 114 positions.
        for (int dist = Math.min(20, (int) FLEE_DISTANCE); dist >= 2; dist--) {
            int x = origin.method_10263() + (int) Math.round(awayDir.field_1352 * dist);
            int z = origin.method_10260() + (int) Math.round(awayDir.field_1350 * dist);
            // Landing Y: search near the villager's own level, from 2 above to 3 below.
            for (int dy = 2; dy >= -3; dy--) {
                net.minecraft.class_2338 g = new net.minecraft.class_2338(x, origin.method_10264() + dy, z);
                net.minecraft.class_2680 below = world.method_8320(g.method_10074());
                if (below.method_26212(world, g.method_10074()) && below.method_26227().method_15769()
                    && world.method_8320(g).method_26215()
                    && world.method_8320(g).method_26227().method_15769()
                    && world.method_8320(g.method_10084()).method_26215()) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Surround positioning around the current target: each nearby villager
     * already fighting the SAME target claims a distinct ring slot by UUID
     * rank, so they spread around the target instead of queueing.
     */
    private net.minecraft.class_2338 surroundApproach() {
        if (currentTarget == null) return null;
        UUID myId = villager.method_5667();
        UUID targetId = currentTarget.method_5667();
        int total = 1, index = 0;
        net.minecraft.class_238 box = currentTarget.method_5829().method_1014(10.0);
        for (net.minecraft.class_1297 e : villager.method_37908().method_8335(villager, box)) {
            if (!(e instanceof class_1646 v) || v == villager || !v.method_5805()) continue;
            VillagerBrain brain =
                SmartVillagerManager.getInstance()
                    .getBrain(v);
            if (brain == null) continue;
            net.minecraft.class_1309 coTarget = brain.getCombatSystem().isInCombat()
                ? brain.getCombatSystem().getCurrentTarget() : null;
            // Only villagers in combat on the same target by UUID take a slot, so a villager
            // fighting something else nearby doesn't shift the ring.
            if (coTarget == null || !targetId.equals(coTarget.method_5667())) continue;
            total++;
            // Index is the count of co-attackers with a lower UUID, and total includes this
            // villager. Three villagers on one mob get indices 0, 1 and 2 of 3, each computed on
            // its own without coordination.
            if (v.method_5667().compareTo(myId) < 0) index++;
        }
        // Alone on your target: approach directly.
        if (total <= 1) return null;
        // Masked to 16 bits and divided by 65536, this gives a per-target rotation in [0, 1), so
        // two mobs don't get the same slot layout.
        double baseTurns = (targetId.hashCode() & 0xFFFF) / 65536.0; // each mob its own corners
        return com.example.startermod.villager.spatial.SpatialQuery.ringSlot(
            villager.method_37908(), currentTarget.method_19538(), 2.0, index, total, baseTurns);
    }

    /**
     * Enter combat with a target.
     */
    public void enterCombat(class_1309 target) {
        if (target == null) return;

        // No fighting while submerged.
        if (villager.method_5869()) return;

        // Already-failed target: don't re-engage it for a while.
        if (target.method_5667().equals(unreachableTargetId)
            && villager.method_37908().method_8510() < unreachableUntil) {
            return;
        }

        // Switching to a different target drops the feud.
        if (vendettaTarget != null && !vendettaTarget.equals(target.method_5667())) {
            vendettaTarget = null;
            vendettaLethal = false;
        }

        if (!inCombat) {
            // A freshly hurt villager strikes back without the draw pause;
            // otherwise pause 4–7 ticks.
            aimTicks = villager.field_6235 > 0 ? 0 : 4 + (villager.method_5667().hashCode() & 3);
        }
        // outnumberedRetreat and rangedDisengaging are not reset here; only exitCombat() and their
        // own checks clear them.
        currentTarget = target;
        inCombat = true;
        retreating = false;
        combatTicks = 0;
        attackCooldown = 0;
        pathFails = 0;
        waterStallTicks = 0;

        // Equip weapon
        inventory.equipBestWeapon();
        inventory.equipBestArmor();

        // Update combat role
        this.role = determineRole();

        // Alert nearby villagers
        alertNearbyVillagers();
    }

    /**
     * Exit combat mode.
     */
    public void exitCombat() {
        // The vendetta is deliberately kept, so a later fight can re-acquire the feud target by
        // UUID.
        inCombat = false;
        currentTarget = null;
        aimTicks = 0;
        retreating = false;
        outnumberedRetreat = false;
        combatTicks = 0;
        villager.method_5728(false);
        // Lower the shield.
        if (villager.method_6115()) {
            villager.method_6021();
        }

        // Put weapon back (keep armor equipped)
        inventory.unequipWeapon();
    }

    /**
     * Break off a fight because of water: mark the target unreachable for a
     * while and hand the threat position to the brain's flee.
     */
    public void breakOffForWater() {
        // The threat position must be captured before exitCombat(), which nulls currentTarget; the
        // same order holds in the other break-off methods.
        net.minecraft.class_2338 threatPos = currentTarget != null ? currentTarget.method_24515() : null;
        if (currentTarget != null) {
            unreachableTargetId = currentTarget.method_5667();
            unreachableUntil = villager.method_37908().method_8510() + 100L;
        }
        exitCombat();
        if (threatPos != null) {
            VillagerBrain b =
                SmartVillagerManager.getInstance()
                    .getBrain(villager);
            if (b != null) b.breakAndFlee(threatPos);
        }
    }

    /**
     * Break off from a creeper: never melee one — flee via the brain.
     */
    private void fleeFromCreeper() {
        net.minecraft.class_2338 threatPos = currentTarget != null ? currentTarget.method_24515() : null;
        if (currentTarget != null) {
            unreachableTargetId = currentTarget.method_5667();
            unreachableUntil = villager.method_37908().method_8510() + 100L;
        }
        exitCombat();
        Diagnostics.get().event("CREEPER_FLEE", villager, "broke off from a creeper");
        if (threatPos != null) {
            VillagerBrain b =
                SmartVillagerManager.getInstance()
                    .getBrain(villager);
            if (b != null) b.breakAndFlee(threatPos);
        }
    }

    /**
     * A shooting foe: skeleton kinds, except {@link net.minecraft.class_1639}.
     */
    private static boolean isRangedFoe(class_1309 e) {
        return e instanceof net.minecraft.class_1547
            && !(e instanceof net.minecraft.class_1639);
    }

    /** Peel away from an archer at range. Same hand-off as
     *  {@link #fleeFromCreeper()}: flee through the brain. */
    private void breakOffFromRanged() {
        net.minecraft.class_2338 threatPos = currentTarget != null ? currentTarget.method_24515() : null;
        // Don't re-engage the same archer for a short while (~5s).
        if (currentTarget != null) {
            unreachableTargetId = currentTarget.method_5667();
            unreachableUntil = villager.method_37908().method_8510() + 100L;
        }
        exitCombat();
        Diagnostics.get().event("RANGED_BREAKOFF", villager,
            "broke off from a kiting archer at " + villager.method_24515().method_23854());
        if (threatPos != null) {
            VillagerBrain b =
                SmartVillagerManager.getInstance()
                    .getBrain(villager);
            if (b != null) b.breakAndFlee(threatPos);
        }
    }

    /**
     * Set a blood-feud vendetta target. lethal=true means only death clears the feud;
     * lethal=false means the feud also ends once the target is badly hurt.
     */
    public void setVendettaTarget(UUID target, boolean lethal) {
        vendettaTarget = target;
        vendettaLethal = lethal;
    }

    /** Serialize feud state: only active vendetta + first-stand flag. */
    public net.minecraft.class_2487 toNbt() {
        var nbt = new net.minecraft.class_2487();
        // Without a vendetta, neither key is written, so loading leaves the in-memory feud
        // untouched.
        if (vendettaTarget != null) {
            nbt.method_25927("vendettaTarget", vendettaTarget);
            nbt.method_10556("vendettaLethal", vendettaLethal);
        }
        if (firstStandRecorded) nbt.method_10556("firstStand", true);
        return nbt;
    }

    /** Restore feud state from NBT. */
    public void loadFromNbt(net.minecraft.class_2487 nbt) {
        // When the key is missing, the current vendetta is left as it is rather than cleared.
        if (nbt.method_10545("vendettaTarget")) {
            vendettaTarget = nbt.method_25926("vendettaTarget");
            vendettaLethal = nbt.method_10577("vendettaLethal");
        }
        firstStandRecorded = nbt.method_10577("firstStand");
    }

    /**
     * Feud memory: look for a living, visible entity within 24 blocks with the
     * vendetta's UUID. Null when there is no vendetta or the foe isn't around.
     */
    private class_1309 reacquireVendetta() {
        if (vendettaTarget == null) return null;
        net.minecraft.class_238 box = villager.method_5829().method_1014(24.0);
        for (net.minecraft.class_1297 e : villager.method_37908().method_8335(villager, box)) {
            // The first match wins; it must be alive and in line of sight, within a 24-block box.
            if (e instanceof class_1309 le && le.method_5805()
                && vendettaTarget.equals(e.method_5667()) && villager.method_6057(le)) {
                return le;
            }
        }
        return null;
    }

    /**
     * Find best target to attack.
     */
    private class_1309 findNewTarget() {
        // Capped at 24: WARRIOR, DEFENDER and SCOUT all search 24 blocks, and CIVILIAN searches
        // 16.
        double range = Math.min(24.0f, 16.0f * role.detectionRange);
        net.minecraft.class_238 searchBox = villager.method_5829().method_1014(range);
        List<net.minecraft.class_1297> nearby = villager.method_37908()
            .method_8335(villager, searchBox);

        class_1309 closestThreat = null;
        double closestDist = Double.MAX_VALUE;

        // Closest engageable hostile; on distance ties the lower UUID wins,
        // independent of discovery order.
        for (net.minecraft.class_1297 e : nearby) {
            if (e instanceof net.minecraft.class_1588 hostile && canEngage(hostile)) {
                double dist = villager.method_5739(hostile);
                // Ties go to the lower UUID, so the same scene always yields the same target
                // whatever order the entities are listed in.
                if (dist < closestDist || (dist == closestDist && closestThreat != null
                        && hostile.method_5667().compareTo(closestThreat.method_5667()) < 0)) {
                    closestDist = dist;
                    closestThreat = hostile;
                }
            }
        }

        return closestThreat;
    }

    /** A living hostile that is either visible or the villager's attacker. */
    private boolean canEngage(class_1588 hostile) {
        if (!hostile.method_5805()) return false;
        // The villager's attacker can be engaged even when out of sight.
        return villager.method_6057(hostile) || villager.method_6065() == hostile;
    }

    /** Threat priority for switch decisions: proximity (24 minus distance)
     *  plus a bonus if it is the villager's attacker. 0 = not currently a threat. */
    private double threatScore(class_1309 e) {
        if (e == null || !e.method_5805() || e.method_31481()) return 0.0;
        // A hostile 4 blocks away scores 20; if it is also the attacker, 30. Anything 24 or more
        // blocks away scores 0 unless it is the attacker.
        double score = Math.max(0.0, 24.0 - villager.method_5739(e));
        if (villager.method_6065() == e) score += 10.0;
        return score;
    }

    /** The most pressing threat around me right now, or null for none. Ties
     *  break to the lower UUID, so rescans don't flicker between two mobs. */
    private class_1309 highestThreat() {
        double range = Math.min(24.0f, 16.0f * role.detectionRange);
        net.minecraft.class_238 searchBox = villager.method_5829().method_1014(range);
        class_1309 best = null;
        double bestScore = 0.0;
        for (net.minecraft.class_1297 e : villager.method_37908().method_8335(villager, searchBox)) {
            if (!(e instanceof net.minecraft.class_1588 hostile) || !canEngage(hostile)) continue;
            double s = threatScore(hostile);
            if (s > bestScore || (s == bestScore && best != null
                    && hostile.method_5667().compareTo(best.method_5667()) < 0)) {
                bestScore = s;
                best = hostile;
            }
        }
        return best;
    }

    /** Every engageable hostile within this role's detection range. */
    public List<class_1309> detectThreats() {
        // Using 20 instead of 16 only changes CIVILIAN (20 blocks); every other role hits the 24
        // cap.
        double range = Math.min(24.0f, 20.0f * role.detectionRange);
        net.minecraft.class_238 searchBox = villager.method_5829().method_1014(range);
        List<class_1309> threats = new ArrayList<>();
        for (net.minecraft.class_1297 e : villager.method_37908().method_8335(villager, searchBox)) {
            if (e instanceof net.minecraft.class_1588 hostile && canEngage(hostile)) {
                threats.add(hostile);
            }
        }
        // Deterministic order: by distance, then UUID.
        threats.sort((a, b) -> com.example.startermod.villager.spatial.SpatialQuery
            .byDistanceThenUuid(villager.method_5858(a), a.method_5667(),
                villager.method_5858(b), b.method_5667()));
        return threats;
    }

    /**
     * Should this villager engage in combat?
     */
    public boolean shouldFight() {
        float healthRatio = villager.method_6032() / villager.method_6063();
        // Ranged break-off latch: see tick().
        float rangedFleeFloor = Math.min(0.60f, retreatHealthFloor(role.courage) * 1.8f);
        // The latch clears only at the floor plus 0.10, capped at 0.85, so health hovering at the
        // floor can't toggle it. For WARRIOR it sets below 0.378 and clears at 0.478. This
        // predicate therefore changes state as a side effect.
        if (rangedDisengaging && healthRatio >= Math.min(0.85f, rangedFleeFloor + 0.10f)) {
            rangedDisengaging = false;
        }
        if (rangedDisengaging && healthRatio < rangedFleeFloor) {
            return false;
        }
        // This 0.30 floor applies to every role, so a DEFENDER's lower 0.12 retreat floor only
        // matters once the fight has started.
        if (healthRatio <= RETREAT_HEALTH_THRESHOLD) {
            return false;
        }

        int allies = countNearbyAllies(16);
        int enemies = countNearbyHostiles(16);
        float resolve = combatResolve(personality.getBravery(), role.courage, allies, enemies);

        if (role == CombatRole.CIVILIAN) {
            // Example: a CIVILIAN with bravery 0.9 has 0.27 from courage and needs 3 allies with
            // no excess enemies (1.32) to clear 1.0; 2 allies give only 0.97.
            return personality.getBravery() > 0.82f && resolve > 1.0f;
        }

        return resolve > 0.5f && healthRatio > retreatHealthFloor(role.courage);
    }

    /**
     * Count nearby allied villagers.
     */
    private int countNearbyAllies(double range) {
        int count = 0;
        net.minecraft.class_238 box = villager.method_5829().method_1014(range);
        for (net.minecraft.class_1297 e : villager.method_37908().method_8335(villager, box)) {
            // Any living villager in the box counts as an ally, whether or not it is fighting.
            if (e instanceof class_1646 v && v != villager && v.method_5805()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Count nearby hostile mobs.
     */
    private int countNearbyHostiles(double range) {
        int count = 0;
        net.minecraft.class_238 box = villager.method_5829().method_1014(range);
        for (net.minecraft.class_1297 e : villager.method_37908().method_8335(villager, box)) {
            // Hostiles are counted without any line-of-sight test, unlike targeting.
            if (e instanceof net.minecraft.class_1588 h && h.method_5805()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Alert nearby villagers of threat.
     */
    public void alertNearbyVillagers() {
        if (currentTarget == null) return;

        net.minecraft.class_2338 threatPos = currentTarget.method_24515();
        net.minecraft.class_238 alertBox = villager.method_5829().method_1014(32.0);

        for (net.minecraft.class_1297 e : villager.method_37908().method_8335(villager, alertBox)) {
            // Every villager with a brain in the 32-block box gets the alert, whether it is
            // fighting or not.
            if (e instanceof class_1646 otherVillager) {
                VillagerBrain otherBrain = SmartVillagerManager.getInstance().getBrain(otherVillager);
                if (otherBrain != null) {
                    otherBrain.receiveAlert(threatPos);
                }
            }
        }
    }

    // Getters
    public boolean isInCombat() { return inCombat; }
    /**
     * Either kind of retreat counts: low health or outnumbered.
     */
    public boolean isRetreating() { return retreating || outnumberedRetreat; }
    public CombatRole getRole() { return role; }
    public class_1309 getCurrentTarget() { return currentTarget; }
    public int getCombatTicks() { return combatTicks; }
}
