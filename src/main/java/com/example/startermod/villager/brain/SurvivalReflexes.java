/*
 * Keeps one villager out of hazards, using the systems its VillagerBrain holds. avoidDrowning
 * counts consecutive calls while method_5799 holds and steers toward a dry spot from
 * nearestDryLand. When the villager is wedged, or has no spot and has been in water too long, it
 * falls back to escapeWaterTrap, which teleports it. avoidFire steers toward the same cached spot,
 * handleDoors opens a door ahead and closes it after the villager moves away, and rescueFromVoid
 * teleports it home near the world's bottom. Counters and positions persist between calls, and
 * every threshold is measured in calls.
 */
package com.example.startermod.villager.brain;

import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.village.VillageManager;

import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;

final class SurvivalReflexes {
    private final VillagerBrain brain;

    private final class_1646 villager;
    private final CombatSystem combatSystem;
    private final PsychologySystem psychologySystem;
    private final MemoryBank memoryBank;
    private final PerceptionSystem perception;

    /**
     * Consecutive avoidDrowning calls with method_5799 true; cleared by the first call where it is
     * false, or by a teleport in escapeWaterTrap.
     */
    private int waterTicks;
    /**
     * Calls left in the window, set to 60 when a stay of at least 40 calls ends, during which
     * re-entering near lastWaterExit counts as a loop.
     */
    private int waterEscapeGrace;
    private int waterLoopCount;
    private class_2338 lastWaterExit;
    /**
     * Anchor for stuck detection; waterStuckTicks counts calls spent within 1.5 of it.
     */
    private class_2338 waterProgressMark;
    private int waterStuckTicks;
    private int fireTicks;
    private class_2338 openedDoor;
    /**
     * Last nearestDryLand(16) result, null included, reused while dryLandTtl is above zero.
     */
    private class_2338 cachedDryLand;
    private int dryLandTtl;

    /**
     * Past this many calls in water, escapeWaterTrap runs even when not wedged, but only if no dry
     * spot is cached.
     */
    private static final int WATER_TRAP_RESCUE = 200;
    /**
     * While method_5869 is false, up to this many calls in water pass before any combat break,
     * steering or rescue.
     */
    private static final int WADE_TOLERANCE = 120;

    SurvivalReflexes(VillagerBrain brain) {
        this.brain = brain;
        this.villager = brain.villager;
        this.combatSystem = brain.combatSystem;
        this.psychologySystem = brain.psychologySystem;
        this.memoryBank = brain.memoryBank;
        this.perception = brain.perception;
    }

    void avoidDrowning() {
        if (!villager.method_5799()) {
            // A stay of 40 or more calls that just ended records the exit and arms the grace
            // window, so a quick return to the same spot can be caught.
            if (waterTicks >= 40 ) {
                waterEscapeGrace = 60;
                lastWaterExit = villager.method_24515();
            }
            waterTicks = 0;
            waterStuckTicks = 0;
            waterProgressMark = null;

            // waterLoopCount clears only after the grace runs out, so loops are counted across
            // short dry spells.
            if (waterEscapeGrace > 0) waterEscapeGrace--;
            else waterLoopCount = 0;
            return;
        }

        boolean samePlace = lastWaterExit != null
                && villager.method_24515().method_19771(lastWaterExit, 3.0);
        // Only the first in-water call of a stay, within 3 of the last exit, counts as a loop. The
        // second such return inside the grace abandons the brain's goal.
        if (waterTicks == 0 && waterEscapeGrace > 0 && samePlace) {
            if (++waterLoopCount >= 2) {
                brain.abandonStuckGoal();
                waterLoopCount = 0;
                waterEscapeGrace = 0;
            }
        }

        waterTicks++;

        // Vertical velocity is raised to at least 0.09 on every call where method_5869 holds;
        // horizontal components are kept.
        if (villager.method_5869()) {
            villager.method_18800(villager.method_18798().field_1352,
                    Math.max(villager.method_18798().field_1351, 0.09),
                    villager.method_18798().field_1350);
        }

        if (!villager.method_5869() && waterTicks <= WADE_TOLERANCE) return;

        // Combat is broken off before steering, so the two don't compete for movement.
        if (combatSystem.isInCombat()) combatSystem.breakOffForWater();

        class_2338 here = villager.method_24515();
        // Staying within 1.5 of the mark for more than 40 calls means wedged. Moving farther
        // re-anchors the mark and resets the count.
        if (waterProgressMark != null && here.method_19771(waterProgressMark, 1.5)) {
            waterStuckTicks++;
        } else {
            waterProgressMark = here;
            waterStuckTicks = 0;
        }
        boolean wedged = waterStuckTicks > 40;

        // The cached search runs at most once every 9 calls.
        class_2338 land = cachedDryLand16();
        if (land != null && !wedged) {
            villager.method_5942().method_6337(land.method_10263() + 0.5, land.method_10264(),
                    land.method_10260() + 0.5, 1.0);
            // Adds a horizontal unit push of 0.045 per call toward the block centre on top of
            // pathing, with upward speed at least 0.06. The push is skipped when closer than about
            // 0.03 horizontally (squared length 1e-3).
            class_243 toShore = new class_243(land.method_10263() + 0.5 - villager.method_23317(), 0.0,
                    land.method_10260() + 0.5 - villager.method_23321());
            if (toShore.method_37268() > 1.0E-3) {
                toShore = toShore.method_1029();
                class_243 vel = villager.method_18798();
                villager.method_18800(vel.field_1352 + toShore.field_1352 * 0.045,
                        Math.max(vel.field_1351, 0.06),
                        vel.field_1350 + toShore.field_1350 * 0.045);
                villager.method_5988().method_6230(land.method_10263() + 0.5,
                        land.method_10264() + 0.5, land.method_10260() + 0.5, 30.0F, 30.0F);
            }
            if (waterTicks % 6 == 0) villager.method_5993().method_6233();
        } else if (wedged || waterTicks > WATER_TRAP_RESCUE) {
            escapeWaterTrap();
        }

        // Stress grows 0.01 every 20 calls once past the wade check; 60 such calls add 0.03.
        if (waterTicks % 20 == 0) psychologySystem.addStress(0.01F);
    }

    /**
     * Picks a destination in order of preference. First comes dry land within 28, an
     * up-to-19,494-position search (57 by 57 columns, 6 heights). Next is the heightmap top of the
     * column, if its supporting block is solid and fluid-free and the top is method_26215. Last
     * are "home" and then the village centre, both shifted with method_10084.
     */
    private void escapeWaterTrap() {
        class_2338 dest = nearestDryLand(28);
        if (dest == null && villager.method_37908() instanceof class_3218 serverWorld) {
            int x = villager.method_31477();
            int z = villager.method_31479();
            int surfaceY = serverWorld.method_8624(class_2902.class_2903.field_13203, x, z);
            class_2338 top = new class_2338(x, surfaceY, z);
            class_2338 below = top.method_10074();
            if (serverWorld.method_8320(below).method_26212(serverWorld, below)
                    && serverWorld.method_8320(below).method_26227().method_15769()
                    && serverWorld.method_8320(top).method_26215()) dest = top;
        }
        if (dest == null) {
            dest = memoryBank.recallLocation("home");
            if (dest == null) dest = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            if (dest != null) dest = dest.method_10084();
        }
        if (dest == null) return;

        // When the method_18458 check at range 48 passes, only short hops (squared distance at
        // most 36, i.e. 6 blocks) go ahead, and they come with particles at both ends and a sound.
        boolean watched = villager.method_37908() instanceof class_3218 watchedWorld
                && watchedWorld.method_18458(villager.method_23317(), villager.method_23318(),
                villager.method_23321(), 48.0);
        boolean shortHop = dest.method_10262(villager.method_24515()) <= 36.0;
        if (watched && !shortHop) return;

        // Navigation is stopped and velocity zeroed before method_5859, so old motion doesn't
        // carry past the jump.
        villager.method_5942().method_6340();
        villager.method_18799(class_243.field_1353);

        if (watched && villager.method_37908() instanceof class_3218 effectWorld) {
            effectWorld.method_65096(class_2398.field_11202, villager.method_23317(),
                    villager.method_23318() + 0.4, villager.method_23321(), 12, 0.3, 0.2, 0.3, 0.1);
            effectWorld.method_65096(class_2398.field_11202, dest.method_10263() + 0.5,
                    dest.method_10264() + 0.2, dest.method_10260() + 0.5, 12, 0.3, 0.2, 0.3, 0.1);
            effectWorld.method_8396(null, villager.method_24515(), class_3417.field_14818,
                    class_3419.field_15254, 0.7F, 1.0F);
        }
        villager.method_5859(dest.method_10263() + 0.5, dest.method_10264(), dest.method_10260() + 0.5);

        // Only the stay counters reset; the grace and loop tracking are left as they are.
        brain.abandonStuckGoal();
        waterTicks = 0;
        waterStuckTicks = 0;
        waterProgressMark = null;
        psychologySystem.addStress(0.05F);
    }

    void avoidFire() {
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        class_2338 pos = villager.method_24515();
        class_2680 here = world.method_8320(pos);

        // A hazard block at the villager's position or below counts even when the villager isn't
        // burning, and burning alone counts too.
        boolean onFire = villager.method_5809() && villager.method_20802() > 0;
        boolean inHazard = here.method_27852(class_2246.field_10036)
                || here.method_27852(class_2246.field_22089)
                || here.method_26227().method_15767(class_3486.field_15518)
                || world.method_8320(pos.method_10074()).method_27852(class_2246.field_10092);

        if (!onFire && !inHazard) {
            // method_5728(true) is set while fleeing; leaving clears it only if a hazard stay was
            // in progress.
            if (fireTicks > 0) villager.method_5728(false);
            fireTicks = 0;
            return;
        }

        fireTicks++;

        if (combatSystem.isInCombat()) combatSystem.exitCombat();

        // Shares the dry-land cache with avoidDrowning, so a spot found by either is reused by the
        // other for up to 8 calls.
        class_2338 safe = cachedDryLand16();
        if (safe != null) {
            villager.method_5942().method_6337(safe.method_10263() + 0.5, safe.method_10264(),
                    safe.method_10260() + 0.5, 0.6);
            villager.method_5728(true);

            class_243 toSafe = new class_243(safe.method_10263() + 0.5 - villager.method_23317(), 0.0,
                    safe.method_10260() + 0.5 - villager.method_23321());
            if (toSafe.method_37268() > 1.0E-3) {
                toSafe = toSafe.method_1029();
                class_243 vel = villager.method_18798();
                // Same 0.045 horizontal push as in water, but vertical velocity is left unchanged.
                villager.method_18800(vel.field_1352 + toSafe.field_1352 * 0.045,
                        vel.field_1351, vel.field_1350 + toSafe.field_1350 * 0.045);
                villager.method_5988().method_6230(safe.method_10263() + 0.5,
                        safe.method_10264() + 0.5, safe.method_10260() + 0.5, 30.0F, 30.0F);
            }
        }

        if (fireTicks % 10 == 0) psychologySystem.addStress(0.02F);
    }

    void handleDoors() {
        if (!(villager.method_37908() instanceof class_3218 w)) return;

        // A door this class opened is closed with method_10033(false) once it is more than 2.5
        // blocks away (squared 6.25) and field_10945 is still true. It stays open while any cached
        // nearby villager is within 2 blocks (squared 4). Tracking is dropped if the block is no
        // longer a class_2323.
        if (openedDoor != null) {
            class_2680 doorState = w.method_8320(openedDoor);
            if (doorState.method_26204() instanceof class_2323 door) {
                if (villager.method_24515().method_10262(openedDoor) > 6.25
                        && doorState.method_11654(class_2323.field_10945)) {
                    boolean someoneAtDoor = false;
                    for (class_1646 nearby : perception.getCachedNearbyVillagers()) {
                        if (nearby.method_24515().method_10262(openedDoor) < 4.0) {
                            someoneAtDoor = true;
                            break;
                        }
                    }
                    if (!someoneAtDoor) {
                        door.method_10033(villager, w, doorState, openedDoor, false);
                        villager.method_6104(class_1268.field_5808);
                        brain.noticeBlockChange(openedDoor);
                        openedDoor = null;
                    }
                }
            } else {
                openedDoor = null;
            }
        }

        // Nothing is opened while navigation's method_6357 is true, or while squared speed is
        // under 0.0008, about 0.028 per tick.
        if (villager.method_5942().method_6357()) return;

        class_243 vel = villager.method_18798();
        if (vel.method_37268() < 0.0008) return;

        // Looks one block ahead along the normalized velocity, at the villager's height and the
        // position from method_10084; only the first door found is opened and remembered.
        class_243 dir = vel.method_1029();
        class_2338 ahead = class_2338.method_49637(villager.method_23317() + dir.field_1352,
                villager.method_23318(), villager.method_23321() + dir.field_1350);

        for (class_2338 pos : new class_2338[]{ahead, ahead.method_10084()}) {
            class_2680 state = w.method_8320(pos);
            if (state.method_26204() instanceof class_2323 door) {
                // field_9973 doors and doors whose field_10945 is already true are passed over.
                if (state.method_27852(class_2246.field_9973)
                        || state.method_11654(class_2323.field_10945)) continue;
                door.method_10033(villager, w, state, pos, true);
                villager.method_6104(class_1268.field_5808);
                openedDoor = pos;
                return;
            }
        }
    }

    void rescueFromVoid() {
        // Acts only below method_31607 plus 2; for example, with 0 there, only when y is under 2.
        if (villager.method_23318() >= villager.method_37908().method_31607() + 2) return;

        // Without a remembered home or village centre nothing happens. The target is the block
        // centre one higher in y.
        class_2338 safe = memoryBank.recallLocation("home");
        if (safe == null) safe = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        if (safe == null) return;

        villager.method_5942().method_6340();
        villager.method_18799(class_243.field_1353);
        villager.method_5859(safe.method_10263() + 0.5, safe.method_10264() + 1, safe.method_10260() + 0.5);
        psychologySystem.addStress(0.05F);
    }

    private class_2338 cachedDryLand16() {
        // The first call searches and sets the TTL to 8, and the next 8 calls return the stored
        // value, so a search runs every 9th call.
        if (dryLandTtl > 0) {
            dryLandTtl--;
            return cachedDryLand;
        }
        cachedDryLand = nearestDryLand(16);
        dryLandTtl = 8;
        return cachedDryLand;
    }

    private class_2338 nearestDryLand(int radius) {
        class_2338 origin = villager.method_24515();
        class_1937 world = villager.method_37908();
        // Scans square rings of radius 1 up to radius, and in each column goes from dy +2 down to
        // -3. The first hit is on the nearest ring, not necessarily the nearest by straight-line
        // distance.
        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = 2; dy >= -3; dy--) {
                        class_2338 candidate = origin.method_10069(dx, dy, dz);
                        class_2680 candidateState = world.method_8320(candidate);
                        // The candidate must pass method_26212 and be fluid-free. The position
                        // from method_10084 must be method_26215 and fluid-free, and the one from
                        // method_10086(2) must be fluid-free. That method_10084 position is
                        // returned.
                        if (candidateState.method_26212(world, candidate)
                                && candidateState.method_26227().method_15769()
                                && world.method_8320(candidate.method_10084()).method_26215()
                                && world.method_8320(candidate.method_10084()).method_26227()
                                .method_15769()
                                && world.method_8320(candidate.method_10086(2)).method_26227()
                                .method_15769()) {
                            return candidate.method_10084();
                        }
                    }
                }
            }
        }
        return null;
    }

}
