/*
 * Drives one villager through building or repairing one blueprint at a time, with at most one
 * block placement per call to tick. startBuilding first checks the site, then clears plants, cuts
 * terrain and fills a foundation. It then sorts the blueprint's placements so that solid blocks
 * and doors come first, from the bottom layer up. tick walks the villager into reach, places the
 * next block (paid for from the villager's inventory) and waits out a cooldown scaled by skill.
 * When the index passes the end of the list, completeBuilding counts missing structural blocks and
 * registers the structure with VillageManager as whole or incomplete. chooseBuildProject and
 * findBuildSite pick what to build and where, and saveToNbt/loadFromNbt carry an unfinished build
 * across reloads.
 */
package com.example.startermod.villager.building;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2756;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

public class BuildingSystem {
    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;

    private Blueprint currentBlueprint;
    /**
     * The blueprint's placements after sorting by coherentOrder; currentPlacementIndex points into
     * this list, not into the blueprint's own order.
     */
    private List<Blueprint.BlockPlacement> orderedPlacements;
    private int currentPlacementIndex;
    /**
     * Set when placeBlock reports NO_MATERIAL and cleared by any other result; isAwaitingMaterials
     * reports it only while building.
     */
    private boolean awaitingMaterials;
    /**
     * Ticks left before the next placement; tick counts it down and does no placing while it is
     * above zero.
     */
    private int buildCooldown;
    private boolean building;
    /**
     * Origins of structures this villager finished whole. They keep new sites apart, drive the
     * second and third project choices, and are persisted under the "built" tag.
     */
    private final List<class_2338> builtStructures = new ArrayList<>();

    /**
     * In repair mode tick skips every placement except air holes in structural cells, and
     * completion always registers the structure as whole.
     */
    private boolean repairing;
    /**
     * Calls of tryStartRepair left before it scans again.
     */
    private int repairScanCooldown;
    /**
     * Consecutive ticks spent trying to get the villager out of a target cell; after 20 the
     * placement is dropped.
     */
    private int stepAsideTries;
    private class_2338 gazeAt;
    private int gazeHold;

    /**
     * Counts ticks spent out of reach. It throttles path restarts to every fifth tick and the
     * far-walk log to every 400th.
     */
    private int buildNavTick;
    /**
     * Closest squared distance reached toward the current target, with the ticks since it last
     * improved; WALK_GIVEUP such ticks cancel the build.
     */
    private double walkBestDistSq = Double.MAX_VALUE;
    private int walkStuckTicks;
    private static final int WALK_GIVEUP = 700;

    /**
     * Game time before which chooseBuildProject will not choose the early farm.
     */
    private long farmSiteDeferredUntil = 0;
    /**
     * Compared against squared block distance, so the villager places from up to 36 squared blocks
     * away.
     */
    private static final int PLACE_REACH = 6;
    /**
     * Divided by the building skill speed; for example, speed 1.5 gives a 10-tick cooldown.
     */
    private static final int BASE_BUILD_DELAY = 15;
    /**
     * Largest height spread a site may have, and the depth down to which the foundation is filled.
     */
    private static final int FOUNDATION_MAX_FILL = 5;
    private static final long FARM_SITE_DEFER = 400L;

    public BuildingSystem(class_1646 villager, VillagerInventory inventory, SkillSystem skills) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
    }

    /**
     * Returns false with nothing changed if a build is already active or the site fails
     * isSuitableBuildSite. Otherwise the terrain is changed before the blueprint exists: dugouts
     * get no cutting and no foundation, farm plots and patches get a foundation but no cutting,
     * and every other type gets both.
     */
    public boolean startBuilding(Blueprint.Type type, class_2338 location) {
        if (building) return false;
        if (!isSuitableBuildSite(location, type)) return false;
        clearVegetation(location, type);
        if (type != Blueprint.Type.DUGOUT && type != Blueprint.Type.FARM_PLOT && type != Blueprint.Type.FARM_PATCH)
            cutFoundation(location, type);
        if (type != Blueprint.Type.DUGOUT) layFoundation(location, type);

        this.currentBlueprint = new Blueprint(type, location);
        this.orderedPlacements = coherentOrder(currentBlueprint);
        this.currentPlacementIndex = 0;
        this.building = true;
        this.buildCooldown = 0;
        this.gazeAt = null;
        this.gazeHold = 0;
        this.buildNavTick = 0;
        this.walkBestDistSq = Double.MAX_VALUE;
        this.walkStuckTicks = 0;

        VillageManager.getInstance().registerStructure(location);  // reserve footprint immediately
        Diagnostics.get().event("BUILD_START", villager,
                type.name() + " at " + location.method_23854() + " (pack=" + inventory.countBuildingBlocks() + ")");
        return true;
    }

    /**
     * Same setup as startBuilding, but with no site-suitability check, no BUILD_START event and no
     * reset of the walk-progress fields.
     */
    public boolean debugForceBuildAt(Blueprint.Type type, class_2338 location) {
        if (building) return false;
        clearVegetation(location, type);
        if (type != Blueprint.Type.DUGOUT && type != Blueprint.Type.FARM_PLOT && type != Blueprint.Type.FARM_PATCH)
            cutFoundation(location, type);
        if (type != Blueprint.Type.DUGOUT) layFoundation(location, type);
        this.currentBlueprint = new Blueprint(type, location);
        this.orderedPlacements = coherentOrder(currentBlueprint);
        this.currentPlacementIndex = 0;
        this.building = true;
        this.buildCooldown = 0;
        this.gazeAt = null;
        this.gazeHold = 0;
        this.buildNavTick = 0;
        VillageManager.getInstance().registerStructure(location);
        return true;
    }

    /**
     * Returns true while a build is still active and false once it is idle, finished or abandoned.
     * Each call places at most one block.
     */
    public boolean tick() {
        if (!building || currentBlueprint == null) return false;
        // Rebuilt here if missing, so a blueprint with no ordered list can still proceed.
        if (orderedPlacements == null) orderedPlacements = coherentOrder(currentBlueprint);

        // While cooling down the villager keeps looking at the site and swings its main hand
        // whenever the remaining cooldown is a multiple of 6. This only animates work; nothing is
        // placed.
        if (buildCooldown > 0) {
            buildCooldown--;
            List<Blueprint.BlockPlacement> ps = orderedPlacements;
            if (currentPlacementIndex < ps.size()) {
                class_2338 next = ps.get(currentPlacementIndex).pos();
                workGaze(next);
                if (buildCooldown % 6 == 0) {
                    villager.method_6104(class_1268.field_5808);
                }
            }
            return true;
        }

        List<Blueprint.BlockPlacement> placements = orderedPlacements;
        if (currentPlacementIndex >= placements.size()) {
            completeBuilding();
            return false;
        }

        // Repair skips every placement that is not a structural block whose cell is now air, so
        // only holes are refilled. If none remain, the repair completes at once.
        if (repairing) {
            class_1937 w = villager.method_37908();
            while (currentPlacementIndex < placements.size()) {
                Blueprint.BlockPlacement p = placements.get(currentPlacementIndex);
                if (isStructuralPlacement(p.state()) && w.method_8320(p.pos()).method_26215()) break;
                currentPlacementIndex++;
            }
            if (currentPlacementIndex >= placements.size()) {
                completeBuilding();
                return false;
            }
        }

        Blueprint.BlockPlacement placement = placements.get(currentPlacementIndex);
        class_2338 targetPos = placement.pos();

        // Out of reach when the squared distance exceeds 36. The path is restarted when navigation
        // is idle or on every fifth busy tick; because of short-circuiting, the counter only
        // advances while navigation is busy.
        if (villager.method_24515().method_10262(targetPos) > PLACE_REACH * PLACE_REACH) {
            if (villager.method_5942().method_6357() || (buildNavTick++ % 5 == 0)) {
                villager.method_5942().method_6337(
                        targetPos.method_10263() + 0.5, targetPos.method_10264(),
                        targetPos.method_10260() + 0.5, 0.6);
            }
            workGaze(targetPos);
            if (buildNavTick % 400 == 399) {
                Diagnostics.get().event("BUILD_WALKFAR", villager,
                        currentBlueprint.getType().name() + " idx " + currentPlacementIndex
                        + " cell " + targetPos.method_23854()
                        + " dist=" + String.format("%.1f", Math.sqrt(villager.method_24515().method_10262(targetPos))));
            }
            // Progress counts only when the squared distance drops more than 0.5 below the best so
            // far. From a best of 100.0, a reading of 99.6 is not progress. After 700 ticks
            // without progress the build is cancelled.
            double dSq = villager.method_5649(targetPos.method_10263() + 0.5, targetPos.method_10264(), targetPos.method_10260() + 0.5);
            if (dSq < walkBestDistSq - 0.5) {
                walkBestDistSq = dSq;
                walkStuckTicks = 0;
            } else if (++walkStuckTicks >= WALK_GIVEUP) {
                walkBestDistSq = Double.MAX_VALUE;
                walkStuckTicks = 0;
                cancelBuilding();
                return false;
            }
            return true;
        }
        // Reaching the target clears the walk tracking, so the next far cell is judged from
        // scratch.
        walkBestDistSq = Double.MAX_VALUE;
        walkStuckTicks = 0;

        // A bed covers two cells. For the head part the other cell lies against the facing, and
        // for the foot part it lies along the facing. The bed is blocked if the villager overlaps
        // either cell.
        boolean bedCellOccupied = false;
        if (placement.state().method_26204() instanceof class_2244) {
            class_2350 face = placement.state().method_11654(class_2741.field_12481);
            class_2742 part = placement.state().method_11654(class_2244.field_9967);
            class_2338 other = part == class_2742.field_12560
                ? targetPos.method_10093(face.method_10153())
                : targetPos.method_10093(face);
            bedCellOccupied = occupies(targetPos) || occupies(other);
        }
        // Only structural cells and bed cells wait for the villager to move off them; doors and
        // the other listed non-structural blocks are placed regardless. The 21st blocked tick
        // gives up on this placement for good and moves on.
        if ((isStructuralPlacement(placement.state()) && occupies(targetPos)) || bedCellOccupied) {
            if (++stepAsideTries <= 20) {
                stepAsideFrom(targetPos);
                return true;
            }
            stepAsideTries = 0;
            currentPlacementIndex++;
            return true;
        }
        stepAsideTries = 0;

        // Stops navigation so the villager does not keep walking while it works at this cell.
        villager.method_5942().method_6340();
        workGaze(targetPos);

        // On NO_MATERIAL the index stays put and the same placement is retried every tick until
        // materials appear. The wait is logged when the entity's tick age is a multiple of 400.
        PlaceResult result = placeBlock(targetPos, placement.state());
        if (result == PlaceResult.NO_MATERIAL) {
            if (villager.field_6012 % 400 == 0) {
                Diagnostics.get().event("BUILD_AWAIT", villager,
                        currentBlueprint.getType().name() + " idx " + currentPlacementIndex
                        + " wants " + placement.state().method_26204().method_9518().getString()
                        + " pack=" + inventory.countBuildingBlocks());
            }
            awaitingMaterials = true;
            return true;
        }
        // PLACED and SKIP both advance the index, but only PLACED starts a cooldown and trains the
        // skill. The cast truncates, so speed 0.8 gives 18 ticks.
        awaitingMaterials = false;
        if (result == PlaceResult.PLACED) {
            villager.method_6104(class_1268.field_5808);
            float skillSpeed = skills.getSpeed(SkillType.BUILDING);
            buildCooldown = (int)(BASE_BUILD_DELAY / skillSpeed);
            skills.practice(SkillType.BUILDING);

            // Particles are spawned only on a server world.
            if (villager.method_37908() instanceof class_3218 sw) {
                sw.method_65096(class_2398.field_11204,
                    targetPos.method_10263() + 0.5, targetPos.method_10264() + 0.5, targetPos.method_10260() + 0.5,
                    2, 0.3, 0.3, 0.3, 0);
            }
        }
        currentPlacementIndex++;
        return true;
    }

    /**
     * Whenever a blueprint is active the target argument is ignored and the gaze goes to one block
     * above the blueprint origin. gazeHold only restarts at 30 after it runs out; the focus is
     * reassigned on every call either way.
     */
    private void workGaze(class_2338 target) {
        class_2338 focus = currentBlueprint != null ? currentBlueprint.getOrigin() : target;
        if (gazeAt == null || gazeHold <= 0) {
            gazeAt = focus;
            gazeHold = 30;
        } else {
            gazeAt = focus;
        }
        gazeHold--;
        villager.method_5988().method_6230(
            gazeAt.method_10263() + 0.5, gazeAt.method_10264() + 1.0, gazeAt.method_10260() + 0.5,
            10.0f, 20.0f);
    }

    /**
     * Tests the villager's bounding box against the unit box of the cell.
     */
    private boolean occupies(class_2338 pos) {
        return villager.method_5829().method_994(new class_238(pos));
    }

    /**
     * Sends the villager 1.3 blocks further away from the cell, keeping its current height. If the
     * villager is almost exactly at the cell's point, it moves along +X instead.
     */
    private void stepAsideFrom(class_2338 pos) {
        class_243 from = class_243.method_24953(pos);
        class_243 away = villager.method_19538().method_1020(from);
        away = away.method_37268() < 1.0E-4 ? new class_243(1, 0, 0) : away.method_1029();
        villager.method_5942().method_6337(
            from.field_1352 + away.field_1352 * 1.3, villager.method_23318(),
            from.field_1350 + away.field_1350 * 1.3, 0.6);
    }

    /**
     * PLACED advances and starts a cooldown, SKIP advances without one, and NO_MATERIAL keeps the
     * index for a retry.
     */
    private enum PlaceResult { PLACED, SKIP, NO_MATERIAL }

    /**
     * A half may go where there is air, a replaceable block or any bed, so an existing bed can be
     * rewritten.
     */
    private static boolean canPlaceBedHalf(class_3218 world, class_2338 p) {
        class_2680 s = world.method_8320(p);
        return s.method_26215() || s.method_45474() || s.method_26204() instanceof class_2244;
    }

    /**
     * On any non-server world the result is always SKIP. BiomeAdapter may swap the block for the
     * local biome; payment then looks for the adapted block first, then the blueprint's block,
     * then any building block.
     */
    private PlaceResult placeBlock(class_2338 pos, class_2680 state) {
        if (villager.method_37908() instanceof class_3218 world) {
            class_2680 desired = BiomeAdapter.adapt(world, pos, state);

            // An air placement clears the cell. It is refused when the cell is occupied and either
            // has a block entity or lies in or under a registered structure. Clearing costs
            // nothing and always counts as PLACED otherwise.
            if (desired.method_27852(class_2246.field_10124)) {
                if (!world.method_8320(pos).method_26215()
                        && (world.method_8321(pos) != null
                            || VillageManager.getInstance().isInOrUnderStructure(pos, 1))) {
                    return PlaceResult.SKIP;
                }
                world.method_8501(pos, desired);
                return PlaceResult.PLACED;
            }

            // The target cell must be air or replaceable. The one exception is that the two listed
            // blocks may overwrite the four listed ground blocks, but only with no block entity
            // present and outside registered structures. Any other occupied cell is left as it is.
            class_2680 here = world.method_8320(pos);
            boolean tillsIntoGround = (state.method_27852(class_2246.field_10362)
                                    || state.method_27852(class_2246.field_10382))
                    && (here.method_27852(class_2246.field_10219)
                     || here.method_27852(class_2246.field_10566)
                     || here.method_27852(class_2246.field_10253)
                     || here.method_27852(class_2246.field_10520))
                    && world.method_8321(pos) == null
                    && !VillageManager.getInstance().isInOrUnderStructure(pos, 1);
            if (!here.method_26215() && !here.method_45474() && !tillsIntoGround) return PlaceResult.SKIP;

            // Both halves are written together from the block's default state, keeping only the
            // facing and the part. Nothing is taken from the inventory, and if either cell is
            // blocked the placement is skipped.
            if (desired.method_26204() instanceof class_2244) {
                class_2350 face = desired.method_11654(class_2741.field_12481);
                class_2742 part = desired.method_11654(class_2244.field_9967);
                class_2338 footPos = part == class_2742.field_12560 ? pos.method_10093(face.method_10153()) : pos;
                class_2338 headPos = part == class_2742.field_12560 ? pos : pos.method_10093(face);
                class_2680 base = desired.method_26204().method_9564().method_11657(class_2741.field_12481, face);
                int f = 2;
                if (canPlaceBedHalf(world, footPos) && canPlaceBedHalf(world, headPos)) {
                    world.method_8652(footPos, base.method_11657(class_2244.field_9967, class_2742.field_12557), f);
                    world.method_8652(headPos, base.method_11657(class_2244.field_9967, class_2742.field_12560), f);
                    world.method_8396(null, pos, desired.method_26231().method_10598(),
                        class_3419.field_15245, 0.5f, 1.0f);
                    return PlaceResult.PLACED;
                }
                return PlaceResult.SKIP;
            }

            // Only the lower-half placement builds the door, writing both halves when the cell
            // above is air or replaceable. Upper-half placements are always skipped. Doors cost
            // nothing.
            if (desired.method_26204() instanceof class_2323) {
                if (desired.method_11654(class_2741.field_12533) != class_2756.field_12607) return PlaceResult.SKIP;
                class_2338 up = pos.method_10084();
                class_2680 curUp = world.method_8320(up);
                if (!curUp.method_26215() && !curUp.method_45474()) return PlaceResult.SKIP;
                int df = 2;
                world.method_8652(pos, desired, df);
                world.method_8652(up, desired.method_11657(class_2741.field_12533, class_2756.field_12609), df);
                world.method_8396(null, pos, desired.method_26231().method_10598(),
                    class_3419.field_15245, 0.5f, 1.0f);
                return PlaceResult.PLACED;
            }

            // These listed blocks are placed without any payment and overwrite whatever the
            // earlier checks allowed.
            if (desired.method_27852(class_2246.field_10382)
             || desired.method_27852(class_2246.field_17350)
             || desired.method_27852(class_2246.field_10336)
             || desired.method_27852(class_2246.field_10034)
             || desired.method_27852(class_2246.field_9983)
             || desired.method_27852(class_2246.field_10362)
             || desired.method_27852(class_2246.field_9980)
             || desired.method_27852(class_2246.field_10181)) {
                world.method_8501(pos, desired);
                world.method_8396(null, pos, desired.method_26231().method_10598(),
                    class_3419.field_15245, 0.5f, 1.0f);
                return PlaceResult.PLACED;
            }

            // Each step of the fallback chain tries the next source. One item is taken from the
            // returned stack, and an empty result from all three sources means NO_MATERIAL.
            class_1799 payment = inventory.getBlockStack(desired.method_26204());
            if (payment.method_7960()) payment = inventory.getBlockStack(state.method_26204());
            if (payment.method_7960()) payment = inventory.getAnyBuildingBlock();
            if (!payment.method_7960()) {
                world.method_8501(pos, desired);
                payment.method_7934(1);
                world.method_8396(null, pos, desired.method_26231().method_10598(),
                    class_3419.field_15245, 0.5f, 1.0f);
                return PlaceResult.PLACED;
            }
            return PlaceResult.NO_MATERIAL;
        }
        return PlaceResult.SKIP;
    }

    /**
     * Before registering, every bed-foot placement whose cell is not a bed gets one more
     * placeBlock attempt. A BED_BLOCKED event then records which blocks sit at foot and head.
     */
    private void completeBuilding() {
        building = false;
        if (villager.method_37908() instanceof class_3218 cw && currentBlueprint != null) {
            for (Blueprint.BlockPlacement p : currentBlueprint.getPlacements()) {
                if (p.state().method_26204() instanceof class_2244
                        && p.state().method_11654(class_2244.field_9967) == class_2742.field_12557
                        && !(cw.method_8320(p.pos()).method_26204() instanceof class_2244)
                        && placeBlock(p.pos(), p.state()) != PlaceResult.PLACED) {
                    class_2350 face = p.state().method_11654(class_2741.field_12481);
                    class_2338 head = p.pos().method_10093(face);
                    Diagnostics.get().event("BED_BLOCKED", villager,
                            currentBlueprint.getType().name()
                            + " foot=" + cw.method_8320(p.pos()).method_26204().method_9518().getString()
                            + " head=" + cw.method_8320(head).method_26204().method_9518().getString());
                }
            }
        }
        if (repairing) {
            Diagnostics.get().event("STRUCTURE_REPAIRED", villager,
                    currentBlueprint.getType().name() + " at " + currentBlueprint.getOrigin().method_23854());
            VillageManager.getInstance().registerStructure(currentBlueprint.getType(), currentBlueprint.getOrigin(), true);
            for (int i = 0; i < 2; i++) skills.practice(SkillType.BUILDING);
        } else {
            // Counts holes against a fresh blueprint. Small homes are whole only with no
            // structural cell missing, other types with at most three; a cottage missing 1 is
            // incomplete, while a watchtower missing 3 is whole.
            int missing = countBreach(currentBlueprint.getType(), currentBlueprint.getOrigin(), villager.method_37908());
            int wholeThreshold = isSmallHome(currentBlueprint.getType()) ? 1 : 4;
            boolean whole = missing < wholeThreshold;
            VillageManager.getInstance().registerStructure(currentBlueprint.getType(), currentBlueprint.getOrigin(), whole);
            if (whole) {
                // Only whole builds enter builtStructures, so incomplete ones neither keep new
                // sites apart nor advance the early-project choices.
                builtStructures.add(currentBlueprint.getOrigin());
                VillageManager.getInstance().markLandmark(villager.method_5667(), currentBlueprint.getType());
                if (currentBlueprint.getType() == Blueprint.Type.TEMPLE) {
                    ReligionSystem.getInstance().setTempleLocation(currentBlueprint.getOrigin());
                }
                Diagnostics.get().event("BUILD_COMPLETE", villager,
                        currentBlueprint.getType().name() + " at " + currentBlueprint.getOrigin().method_23854());
                for (int i = 0; i < 5; i++) skills.practice(SkillType.BUILDING);
            } else {
                Diagnostics.get().event("BUILD_INCOMPLETE", villager,
                        currentBlueprint.getType().name() + " missing " + missing + " @ " + currentBlueprint.getOrigin().method_23854());
                for (int i = 0; i < 2; i++) skills.practice(SkillType.BUILDING);
            }
        }
        // Clears the build state; building was already cleared at the top, before any diagnostics
        // ran.
        repairing = false;
        awaitingMaterials = false;
        currentBlueprint = null;
        currentPlacementIndex = 0;
        stepAsideTries = 0;
        gazeAt = null;
        gazeHold = 0;
        buildNavTick = 0;
    }

    /**
     * Logs only when a build was active. A non-repair build that placed at least one block is
     * registered as not whole, so its footprint stays on record.
     */
    public void cancelBuilding() {
        if (building && currentBlueprint != null) {
            Diagnostics.get().event("BUILD_CANCEL", villager,
                    currentBlueprint.getType().name() + " at index " + currentPlacementIndex
                    + "/" + (orderedPlacements != null ? orderedPlacements.size() : -1));
        }
        if (!repairing && currentBlueprint != null && currentPlacementIndex > 0) {
            VillageManager.getInstance().registerStructure(currentBlueprint.getType(), currentBlueprint.getOrigin(), false);
        }
        building = false;
        repairing = false;
        awaitingMaterials = false;
        currentBlueprint = null;
        currentPlacementIndex = 0;
        stepAsideTries = 0;
        gazeAt = null;
        gazeHold = 0;
        buildNavTick = 0;
        walkBestDistSq = Double.MAX_VALUE; // a cancelled walk's progress must not judge the next one
        walkStuckTicks = 0;
    }

    /**
     * Stores the flags, the index, the type name and the packed origin. Built origins go under
     * keys b0, b1 and so on; the ordered list is not saved and is rebuilt on load.
     */
    public class_2487 saveToNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10556("building", building);
        nbt.method_10556("repairing", repairing);
        nbt.method_10569("idx", currentPlacementIndex);
        if (currentBlueprint != null) {
            nbt.method_10582("bpType", currentBlueprint.getType().name());
            nbt.method_10544("bpOrigin", currentBlueprint.getOrigin().method_10063());
        }
        class_2487 built = new class_2487();
        for (int i = 0; i < builtStructures.size(); i++) built.method_10544("b" + i, builtStructures.get(i).method_10063());
        nbt.method_10566("built", built);
        return nbt;
    }

    /**
     * Built origins are appended to the existing list and read until the first missing key. The
     * index is clamped to at least 0 and at most the rebuilt list size; at that size the next tick
     * completes the build. An unknown type name makes valueOf throw, and the catch resets to idle.
     */
    public void loadFromNbt(class_2487 nbt) {
        class_2487 built = nbt.method_10562("built");
        for (int i = 0; built.method_10545("b" + i); i++) builtStructures.add(class_2338.method_10092(built.method_10537("b" + i)));
        currentPlacementIndex = Math.max(0, nbt.method_10550("idx"));
        if (nbt.method_10545("bpType") && nbt.method_10545("bpOrigin")) {
            try {
                Blueprint.Type t = Blueprint.Type.valueOf(nbt.method_10558("bpType"));
                currentBlueprint = new Blueprint(t, class_2338.method_10092(nbt.method_10537("bpOrigin")));
                orderedPlacements = coherentOrder(currentBlueprint);
                int size = orderedPlacements.size();
                if (currentPlacementIndex > size) currentPlacementIndex = size;
                building = nbt.method_10577("building");
                repairing = nbt.method_10577("repairing");
            } catch (IllegalArgumentException e) {
                currentBlueprint = null;
                orderedPlacements = null;
                building = false;
                repairing = false;
                currentPlacementIndex = 0;
            }
        } else {
            building = false;
            repairing = false;
        }
    }

    /**
     * True for any non-air, fluid-free state that is not a bed, not a door and not one of the
     * eight listed blocks. These are the cells that block on occupancy, count as breaches and get
     * repaired.
     */
    public static boolean isStructuralPlacement(class_2680 s) {
        return !s.method_26215() && s.method_26227().method_15769()
            && !s.method_27852(class_2246.field_10336)
            && !s.method_27852(class_2246.field_10099)
            && !s.method_27852(class_2246.field_10034)
            && !s.method_27852(class_2246.field_9983)
            && !s.method_27852(class_2246.field_10362)
            && !s.method_27852(class_2246.field_9980)
            && !s.method_27852(class_2246.field_10181)
            && !s.method_27852(class_2246.field_17350)
            && !(s.method_26204() instanceof class_2244)
            && !(s.method_26204() instanceof class_2323);
    }

    /**
     * Sorts a copy so the blueprint's list stays as it is. Structural blocks and doors (key 0)
     * come before everything else (key 1), then order follows Y, X and Z. A structural block at
     * y=3 therefore precedes a non-structural one at y=1.
     */
    private static List<Blueprint.BlockPlacement> coherentOrder(Blueprint bp) {
        List<Blueprint.BlockPlacement> out = new ArrayList<>(bp.getPlacements());
        out.sort(Comparator
            .comparingInt((Blueprint.BlockPlacement p) -> isStructuralPlacement(p.state())
                    || (p.state().method_26204() instanceof class_2323) ? 0 : 1)
            .thenComparingInt(p -> p.pos().method_10264())
            .thenComparingInt(p -> p.pos().method_10263())
            .thenComparingInt(p -> p.pos().method_10260()));
        return out;
    }

    /**
     * Counts structural cells that are now air. A cell holding some other block is not counted as
     * missing.
     */
    private int countBreach(Blueprint.Type type, class_2338 origin, class_1937 world) {
        int missing = 0;
        for (Blueprint.BlockPlacement p : new Blueprint(type, origin).getPlacements()) {
            if (isStructuralPlacement(p.state()) && world.method_8320(p.pos()).method_26215()) missing++;
        }
        return missing;
    }

    /**
     * Scans at most once every 61 calls: a scan sets the cooldown to 60, and each later call
     * decrements it until it reaches 0. The first repairable record with at least minMissing holes
     * becomes the repair. No site clearing or foundation is done.
     */
    public boolean tryStartRepair(int minMissing, double scanRadiusSq) {
        if (building) return false;
        if (repairScanCooldown > 0) { repairScanCooldown--; return false; }
        repairScanCooldown = 60;
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        for (VillageManager.StructureRecord cs : VillageManager.getInstance().getRepairableNear(villager.method_24515(), scanRadiusSq)) {
            if (countBreach(cs.type(), cs.origin(), world) >= minMissing) {
                currentBlueprint = new Blueprint(cs.type(), cs.origin());
                orderedPlacements = coherentOrder(currentBlueprint);
                currentPlacementIndex = 0;
                building = true;
                repairing = true;
                buildCooldown = 0;
                gazeAt = null;
                gazeHold = 0;
                buildNavTick = 0;
                return true;
            }
        }
        return false;
    }

    public boolean isRepairing() { return repairing; }

    /**
     * These homes are filled up to the origin level rather than stopping one block below it.
     */
    private static boolean isFloorlessGroundHome(Blueprint.Type type) {
        return type == Blueprint.Type.COTTAGE || type == Blueprint.Type.GROUP_HOUSE;
    }

    /**
     * Small homes must have no structural gaps at all to count as whole.
     */
    private static boolean isSmallHome(Blueprint.Type type) {
        return type == Blueprint.Type.COTTAGE || type == Blueprint.Type.DUGOUT
            || type == Blueprint.Type.GROUP_HOUSE || type == Blueprint.Type.IGLOO
            || type == Blueprint.Type.DESERT_HUT || type == Blueprint.Type.SURVIVAL_SHELTER;
    }

    /**
     * Relative Y where foundation filling starts, working downward.
     */
    private static int foundationTopY(Blueprint.Type type) {
        return isFloorlessGroundHome(type) ? 0 : -1;
    }

    /**
     * The footprint is checked from 5 below to 3 above the origin. Any fluid rejects the site. At
     * or above the origin, a solid or leaf block that is not replaceable rejects it, unless it is
     * farm soil at grade for a farm type, or cuttable terrain for a non-dugout that touches no
     * constructed block and lies outside structures.
     */
    private boolean isSuitableBuildSite(class_2338 pos, Blueprint.Type type) {
        class_1937 world = villager.method_37908();
        for (int x = 0; x < type.sizeX; x++) {
            for (int z = 0; z < type.sizeZ; z++) {
                for (int y = -5; y <= 3; y++) {
                    class_2338 c = pos.method_10069(x, y, z);
                    class_2680 cs = world.method_8320(c);
                    if (!cs.method_26227().method_15769()) return false;
                    if (y >= 0 && !cs.method_26215() && !cs.method_45474()
                            && (cs.method_26212(world, c) || cs.method_26204() instanceof class_2397)) {
                        boolean farmSoilAtGrade = y == 0
                            && (type == Blueprint.Type.FARM_PLOT || type == Blueprint.Type.FARM_PATCH)
                            && (cs.method_27852(class_2246.field_10219)
                                || cs.method_27852(class_2246.field_10566)
                                || cs.method_27852(class_2246.field_10253)
                                || cs.method_27852(class_2246.field_10520));
                        boolean cuttableTerrain = y <= 3 && type != Blueprint.Type.DUGOUT
                            && isCuttableTerrain(cs)
                            && !GatheringSystem.touchesConstructed(world, c)
                            && !VillageManager.getInstance().isInOrUnderStructure(c, 1);
                        if (!farmSoilAtGrade && !cuttableTerrain) return false;
                    }
                }
            }
        }

        // A dugout needs solid walls in the one-block ring around the footprint at depths 1 and 2,
        // and a solid floor under the whole footprint at depth 3.
        if (type == Blueprint.Type.DUGOUT) {
            for (int x = -1; x <= type.sizeX; x++) {
                for (int z = -1; z <= type.sizeZ; z++) {
                    if (x >= 0 && x < type.sizeX && z >= 0 && z < type.sizeZ) continue;
                    for (int y = -2; y <= -1; y++) {
                        class_2338 wpos = pos.method_10069(x, y, z);
                        if (!world.method_8320(wpos).method_26212(world, wpos)) return false;
                    }
                }
            }
            for (int x = 0; x < type.sizeX; x++) {
                for (int z = 0; z < type.sizeZ; z++) {
                    class_2338 f = pos.method_10069(x, -3, z);
                    if (!world.method_8320(f).method_26212(world, f)) return false;
                }
            }
        }

        // A two-block ring around the footprint must be free of fluid from 2 below to 1 above the
        // origin.
        int MARGIN = 2;
        for (int x = -MARGIN; x < type.sizeX + MARGIN; x++) {
            for (int z = -MARGIN; z < type.sizeZ + MARGIN; z++) {
                if (x >= 0 && x < type.sizeX && z >= 0 && z < type.sizeZ) continue;
                for (int y = -2; y <= 1; y++) {
                    if (!world.method_8320(pos.method_10069(x, y, z)).method_26227().method_15769()) return false;
                }
            }
        }

        // For a footprint 5 wide, spacing is 11; a site that close to any of this villager's built
        // origins, or to any village structure, is rejected.
        int spacing = type.sizeX + 6;
        for (class_2338 built : builtStructures) if (pos.method_19771(built, spacing)) return false;

        return VillageManager.getInstance().isAreaClearOfStructures(pos, spacing);
    }

    /**
     * The same four ground blocks accepted as farm soil, plus ten other terrain blocks that
     * cutting may remove.
     */
    private static boolean isCuttableTerrain(class_2680 s) {
        class_2248 b = s.method_26204();
        return b == class_2246.field_10566 || b == class_2246.field_10219
            || b == class_2246.field_10253 || b == class_2246.field_10520
            || b == class_2246.field_28685
            || b == class_2246.field_10340 || b == class_2246.field_10115
            || b == class_2246.field_10508 || b == class_2246.field_10474
            || b == class_2246.field_27165 || b == class_2246.field_10102
            || b == class_2246.field_9979 || b == class_2246.field_10255
            || b == class_2246.field_10491;
    }

    /**
     * Clears cuttable terrain from the top of the blueprint height down to the origin level, over
     * the footprint plus a one-block margin. Cells with fluid, or next to fluid on any of the six
     * sides, are left alone. Drops go to the inventory or onto the ground, and the block is broken
     * without its own drops so they are not counted twice.
     */
    private void cutFoundation(class_2338 origin, Blueprint.Type type) {
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        for (int x = -1; x <= type.sizeX; x++) {
            for (int z = -1; z <= type.sizeZ; z++) {
                for (int y = type.sizeY; y >= 0; y--) {
                    class_2338 p = origin.method_10069(x, y, z);
                    class_2680 s = world.method_8320(p);
                    if (s.method_26215() || !s.method_26227().method_15769() || !isCuttableTerrain(s)) continue;
                    if (GatheringSystem.touchesConstructed(world, p)) continue;
                    if (VillageManager.getInstance().isInOrUnderStructure(p, 1)) continue;
                    boolean fluidAdjacent = false;
                    for (class_2350 d : class_2350.values()) {
                        if (!world.method_8320(p.method_10093(d)).method_26227().method_15769()) {
                            fluidAdjacent = true;
                            break;
                        }
                    }
                    if (fluidAdjacent) continue;
                    for (class_1799 drop : class_2248.method_9562(s, world, p, null)) {
                        inventory.addOrDrop(drop);
                    }
                    world.method_22352(p, false);
                }
            }
        }
    }

    /**
     * Turns replaceable, fluid-free cells at origin level and one above (footprint plus margin)
     * into air. Nothing is collected.
     */
    private void clearVegetation(class_2338 origin, Blueprint.Type type) {
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        for (int x = -1; x <= type.sizeX; x++) {
            for (int z = -1; z <= type.sizeZ; z++) {
                for (int y = 0; y <= 1; y++) {
                    class_2338 p = origin.method_10069(x, y, z);
                    class_2680 s = world.method_8320(p);
                    if (!s.method_26215() && s.method_26227().method_15769() && s.method_45474()) {
                        world.method_8501(p, class_2246.field_10124.method_9564());
                    }
                }
            }
        }
    }

    /**
     * True when the pool covers at least half the group house's cost; with a cost of 120, a pool
     * of 60 is enough.
     */
    public static boolean poolCanCommitGroupHouse(int pool, int groupHouseCover) {
        return pool * 2 >= groupHouseCover;
    }

    /**
     * Never negative; for example, 3 homes needed with 4 in flight gives 0.
     */
    public static int effectiveHomeNeed(int homesNeeded, int inFlightCapacity) {
        return Math.max(0, homesNeeded - inFlightCapacity);
    }

    public static boolean shouldBuildFarmEarly(boolean established, boolean hasFarm, int homesNeeded) {
        return established && !hasFarm && homesNeeded > 0;
    }

    /**
     * Pushes the early-farm choice back by FARM_SITE_DEFER ticks from the current game time.
     */
    public void deferFarmSite() { farmSiteDeferredUntil = villager.method_37908().method_8510() + FARM_SITE_DEFER; }

    /**
     * Walks a fixed priority chain and returns the first type whose condition holds. It never
     * returns null; WALL_SEGMENT is the last fallback.
     */
    public Blueprint.Type chooseBuildProject() {
        float buildSkill = skills.getLevel(SkillType.BUILDING);
        int blocks = inventory.countBuildingBlocks();
        BiomeAdapter.Palette pal = BiomeAdapter.paletteFor(villager.method_37908(), villager.method_24515());
        boolean snowy = pal == BiomeAdapter.Palette.SNOW;
        boolean arid = pal == BiomeAdapter.Palette.SANDSTONE || pal == BiomeAdapter.Palette.BADLANDS;

        // A villager with nothing built and no established village always starts with a dugout.
        if (builtStructures.isEmpty() && !VillageManager.getInstance().isEstablishedVillage(villager.method_5667())) {
            return Blueprint.Type.DUGOUT;
        }

        VillageManager vmf = VillageManager.getInstance();
        // The early farm is chosen only once the deferral has passed and no farm is built or under
        // construction.
        if (villager.method_37908().method_8510() >= farmSiteDeferredUntil
                && shouldBuildFarmEarly(vmf.isEstablishedVillage(villager.method_5667()),
                    vmf.hasStructureOfType(villager.method_5667(), Blueprint.Type.FARM_PLOT)
                        || vmf.hasStructureOfType(villager.method_5667(), Blueprint.Type.FARM_PATCH)
                        || SmartVillagerManager.getInstance().countBuildingOfType(Blueprint.Type.FARM_PLOT) > 0,
                    vmf.homesNeeded(villager.method_5667()))) {
            return Blueprint.Type.FARM_PLOT;
        }

        // Pool counts the blocks carried plus those in the village chest on a server world. Under
        // 10 falls back to a dugout.
        int pool = blocks;
        if (villager.method_37908() instanceof class_3218 sw)
            pool += VillageManager.getInstance().buildingBlocksInChest(sw, villager.method_5667());
        if (pool < 10) return Blueprint.Type.DUGOUT;

        int need = VillageManager.getInstance().homesNeeded(villager.method_5667());
        int ghInFlight = SmartVillagerManager.getInstance()
                .countBuildingOfTypeInVillage(Blueprint.Type.GROUP_HOUSE, villager.method_5667());
        // Each group house in flight counts as 4 homes. With 6 needed and one in flight the
        // effective need is 2, so a single home type is chosen instead.
        int effNeed = effectiveHomeNeed(need, ghInFlight * 4);
        if (effNeed >= 4 && poolCanCommitGroupHouse(pool, Blueprint.getConsumableBlockCount(Blueprint.Type.GROUP_HOUSE))) {
            return Blueprint.Type.GROUP_HOUSE;
        }
        if (effNeed > 0) {
            // Biome homes require twice their consumable block count; otherwise a cottage is
            // chosen.
            if (snowy && pool >= Blueprint.getConsumableBlockCount(Blueprint.Type.IGLOO) * 2) return Blueprint.Type.IGLOO;
            if (arid && pool >= Blueprint.getConsumableBlockCount(Blueprint.Type.DESERT_HUT) * 2) return Blueprint.Type.DESERT_HUT;
            return Blueprint.Type.COTTAGE;
        }

        // With exactly one or two structures built, a farm and then a storage hut follow if none
        // exists or is being built.
        if (builtStructures.size() == 1
                && !VillageManager.getInstance().hasStructureOfType(villager.method_5667(), Blueprint.Type.FARM_PLOT)
                && SmartVillagerManager.getInstance().countBuildingOfType(Blueprint.Type.FARM_PLOT) == 0) {
            return Blueprint.Type.FARM_PLOT;
        }
        if (builtStructures.size() == 2
                && !VillageManager.getInstance().hasStructureOfType(villager.method_5667(), Blueprint.Type.STORAGE_HUT)
                && SmartVillagerManager.getInstance().countBuildingOfType(Blueprint.Type.STORAGE_HUT) == 0) {
            return Blueprint.Type.STORAGE_HUT;
        }
        // Civic buildings need skill above 0.35 and at least 28 carried blocks; chest blocks do
        // not count here.
        if (buildSkill > 0.35f && blocks >= 28) {
            VillageManager vm = VillageManager.getInstance();
            UUID uuid = villager.method_5667();
            boolean hasRuler = SocietySystem.getInstance().getRulerId() != null;
            boolean templeBuilt = ReligionSystem.getInstance().isTempleBuilt();
            int pop = vm.getLocalPopulation(uuid);
            int survived = vm.getThreatsSurvived();
            if (hasRuler && !vm.hasStructureOfType(uuid, Blueprint.Type.TOWN_HALL)) return Blueprint.Type.TOWN_HALL;
            if (!templeBuilt && pop >= 5 && !vm.hasStructureOfType(uuid, Blueprint.Type.TEMPLE)) return Blueprint.Type.TEMPLE;
            if (pop >= 6 && !vm.hasStructureOfType(uuid, Blueprint.Type.BARRACKS)) return Blueprint.Type.BARRACKS;
            if (pop >= 6 && !vm.hasStructureOfType(uuid, Blueprint.Type.WAREHOUSE)) return Blueprint.Type.WAREHOUSE;
            if (pop >= 6 && !vm.hasStructureOfType(uuid, Blueprint.Type.TAVERN)) return Blueprint.Type.TAVERN;
            if (pop >= 7 && !vm.hasStructureOfType(uuid, Blueprint.Type.MARKET_STALL)) return Blueprint.Type.MARKET_STALL;
            if (pop >= 8 && buildSkill > 0.5f && !vm.hasStructureOfType(uuid, Blueprint.Type.BLACKSMITH_SHOP)) return Blueprint.Type.BLACKSMITH_SHOP;
            if (pop >= 8 && buildSkill > 0.55f && !vm.hasStructureOfType(uuid, Blueprint.Type.LIBRARY)) return Blueprint.Type.LIBRARY;
            if (hasRuler && pop >= 10 && !vm.hasStructureOfType(uuid, Blueprint.Type.MANOR)) return Blueprint.Type.MANOR;
            if (survived > 0 && !vm.hasStructureOfType(uuid, Blueprint.Type.MONUMENT)) return Blueprint.Type.MONUMENT;
        }
        // Skill thresholds pick the fallbacks; a well needs fewer than five built structures.
        if (buildSkill > 0.3f && builtStructures.size() < 5) return Blueprint.Type.WELL;
        if (buildSkill > 0.4f) return Blueprint.Type.WATCHTOWER;
        if (buildSkill > 0.5f) return Blueprint.Type.CAMPFIRE_AREA;
        return Blueprint.Type.WALL_SEGMENT;
    }

    /**
     * Searches square rings of radius 2 to 24 around the village center, or around the villager if
     * there is none. Only cells exactly r away in the larger axis are tried. The first planned
     * origin that passes the suitability check wins; null if none does.
     */
    public class_2338 findBuildSite(Blueprint.Type type) {
        class_2338 vc = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        class_2338 center = vc != null ? vc : villager.method_24515();
        for (int r = 2; r <= 24; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    class_2338 origin = planSiteOrigin(center.method_10263() + dx, center.method_10260() + dz, type);
                    if (origin != null && isSuitableBuildSite(origin, type)) return origin;
                }
            }
        }
        return null;
    }

    /**
     * Reads heightmap tops across the footprint. It returns null if a column is at or within one
     * of the world bottom, if the tops spread more than 5, or if any of the 5 cells below the
     * highest top holds fluid.
     */
    private class_2338 planSiteOrigin(int x0, int z0, Blueprint.Type type) {
        class_1937 world = villager.method_37908();
        int maxTop = Integer.MIN_VALUE;
        int minTop = Integer.MAX_VALUE;
        for (int x = 0; x < type.sizeX; x++)
            for (int z = 0; z < type.sizeZ; z++) {
                int top = world.method_8624(class_2902.class_2903.field_13203, x0 + x, z0 + z);
                if (top <= world.method_31607() + 1) return null;
                if (top > maxTop) maxTop = top;
                if (top < minTop) minTop = top;
            }
        if (maxTop - minTop > FOUNDATION_MAX_FILL) return null;
        for (int x = 0; x < type.sizeX; x++)
            for (int z = 0; z < type.sizeZ; z++)
                for (int y = maxTop - 1; y >= maxTop - FOUNDATION_MAX_FILL; y--) {
                    if (!world.method_8320(new class_2338(x0 + x, y, z0 + z)).method_26227().method_15769())
                        return null;
                }
        // Farms sit one below the highest top, putting their ground at origin level.
        if (type == Blueprint.Type.FARM_PLOT || type == Blueprint.Type.FARM_PATCH)
            return new class_2338(x0, maxTop - 1, z0);
        // Flat or dugout sites sit at the highest top; otherwise the origin is the middle of the
        // spread. With tops 64 to 68, the spread is 4 and the origin y is 66.
        int spread = maxTop - minTop;
        if (spread < 2 || type == Blueprint.Type.DUGOUT) return new class_2338(x0, maxTop, z0);
        return new class_2338(x0, minTop + spread / 2, z0);
    }

    /**
     * Each column is filled downward from foundationTopY until the first solid cell or depth 5,
     * one block per cell from any building block. The whole pass stops when blocks run out or the
     * stack is not a block item.
     */
    private void layFoundation(class_2338 origin, Blueprint.Type type) {
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        int yTop = foundationTopY(type);
        for (int x = 0; x < type.sizeX; x++) {
            for (int z = 0; z < type.sizeZ; z++) {
                for (int y = yTop; y >= -FOUNDATION_MAX_FILL; y--) {
                    class_2338 p = origin.method_10069(x, y, z);
                    class_2680 here = world.method_8320(p);
                    if (here.method_26212(world, p)) break;
                    class_1799 pay = inventory.getAnyBuildingBlock();
                    if (pay.method_7960()) return;
                    if (!(pay.method_7909() instanceof class_1747 bi)) return;
                    class_2680 fill = bi.method_7711().method_9564();
                    world.method_8501(p, fill);
                    pay.method_7934(1);
                    world.method_8396(null, p, fill.method_26231().method_10598(), class_3419.field_15245, 0.4f, 1.0f);
                }
            }
        }
    }

    /**
     * Counts the same cells layFoundation would fill without changing the world; dugouts cost
     * nothing.
     */
    public int estimateFoundationCost(class_2338 origin, Blueprint.Type type) {
        if (type == Blueprint.Type.DUGOUT) return 0;
        class_1937 world = villager.method_37908();
        int yTop = foundationTopY(type);
        int cost = 0;
        for (int x = 0; x < type.sizeX; x++) {
            for (int z = 0; z < type.sizeZ; z++) {
                for (int y = yTop; y >= -FOUNDATION_MAX_FILL; y--) {
                    class_2338 p = origin.method_10069(x, y, z);
                    if (world.method_8320(p).method_26212(world, p)) break;
                    cost++;
                }
            }
        }
        return cost;
    }

    public boolean isBuilding() { return building; }
    public Blueprint.Type currentBuildType() {
        return building && currentBlueprint != null ? currentBlueprint.getType() : null;
    }
    /**
     * False whenever no build is active, even if the flag is still set.
     */
    public boolean isAwaitingMaterials() { return building && awaitingMaterials; }
    public void clearAwaitingMaterials() { awaitingMaterials = false; }
    public float getProgress() {
        if (currentBlueprint == null) return 0f;
        // Fraction of the ordered index over the blueprint's total; cells skipped during repair
        // count as done.
        return (float)currentPlacementIndex / currentBlueprint.getTotalBlocks();
    }
    /**
     * Returns the live list, so callers see and share its changes.
     */
    public List<class_2338> getBuiltStructures() { return builtStructures; }
}
