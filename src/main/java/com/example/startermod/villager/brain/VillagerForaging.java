/*
 * Finds and harvests food blocks near one villager. A scan of radius 12 and height ±2 picks the
 * closest position accepted by isForageable, and forageNearestFood walks there and checks reach
 * through GatheringSystem. eatForage then takes the yield into the inventory and resets the block.
 * forageTarget persists across calls, and a failed scan or reach check waits 40 calls before
 * rescanning. hasForageableNearby answers from a result cached for 40 world ticks.
 */
package com.example.startermod.villager.brain;

import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.village.VillageManager;

import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3830;

final class VillagerForaging {
    private final VillagerBrain brain;

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final NeedSystem needSystem;
    private final MemoryBank memoryBank;
    /**
     * Counted in calls of forageNearestFood, not world ticks.
     */
    private int forageScanCooldown;
    private class_2338 forageTarget;
    private boolean forageableCache = false;
    /**
     * Long.MIN_VALUE marks a cache that was never filled.
     */
    private long forageableCacheTick = Long.MIN_VALUE;

    VillagerForaging(VillagerBrain brain) {
        this.brain = brain;
        this.villager = brain.villager;
        this.inventory = brain.inventory;
        this.needSystem = brain.needSystem;
        this.memoryBank = brain.memoryBank;
    }

    /** Steers toward and eats the nearest forageable food. */
    boolean forageNearestFood() {
        if (!(villager.method_37908() instanceof class_3218 world)) return false;

        // A stored target that no longer qualifies is dropped before use.
        if (forageTarget != null && !isForageable(world, forageTarget)) forageTarget = null;
        if (forageTarget == null) {
            // After a miss, the next 40 calls only count down, so a rescan happens on the 41st.
            if (forageScanCooldown > 0) { forageScanCooldown--; return false; }
            forageTarget = findNearestForageable(world, 12);
            if (forageTarget == null) { forageScanCooldown = 40; return false; }
            memoryBank.rememberLocation("food_source", forageTarget);
        }

        // Beyond 2.2 it keeps walking at speed 0.6 and returns true, meaning foraging is still in
        // progress.
        if (!villager.method_24515().method_19771(forageTarget, 2.2)) {
            villager.method_5942().method_6337(forageTarget.method_10263() + 0.5,
                    forageTarget.method_10264(), forageTarget.method_10260() + 0.5, 0.6);
            villager.method_5988().method_6230(forageTarget.method_10263() + 0.5,
                    forageTarget.method_10264() + 0.5, forageTarget.method_10260() + 0.5,
                    30.0F, 30.0F);
            return true;
        }
        // An unreachable target is dropped and rescanning waits 40 calls.
        if (!GatheringSystem.canReachCrop(villager, world, forageTarget)) {
            forageTarget = null;
            forageScanCooldown = 40;
            return false;
        }
        eatForage(world, forageTarget);
        // Cleared after eating so the next call starts a fresh scan.
        forageTarget = null;
        return true;
    }

    boolean hasForageableNearby() {
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        long now = world.method_8510();
        if (isForageCacheFresh(now, forageableCacheTick)) return forageableCache;
        forageableCacheTick = now;
        forageableCache = findNearestForageable(world, 12) != null;
        return forageableCache;
    }

    static boolean isForageCacheFresh(long now, long cacheTick) {
        // A value computed at tick 100 serves ticks 100 to 139. An unset marker or a clock that
        // went backwards forces a recompute.
        return cacheTick != Long.MIN_VALUE && now >= cacheTick && now < cacheTick + 40L;
    }

    private boolean isForageable(class_1937 world, class_2338 pos) {
        // Positions within a building structure, margin 1, never qualify.
        if (VillageManager.getInstance().isInBuildingStructure(pos, 1)) return false;
        class_2680 state = world.method_8320(pos);
        if (state.method_26204() instanceof class_2302 crop && crop.method_9825(state)) return true;
        return state.method_26204() instanceof class_3830
                && state.method_11654(class_3830.field_17000) >= 2;
    }

    private class_2338 findNearestForageable(class_1937 world, int r) {
        class_2338 center = villager.method_24515();
        class_2338 best = null;
        double bestD = Double.MAX_VALUE;
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                // Columns whose horizontal squared distance is already no better than the best hit
                // are skipped. Ties keep the first position scanned, over at most 25 by 25 by 5
                // positions.
                double dxz = x * x + z * z;
                if (dxz >= bestD) continue;
                for (int y = -2; y <= 2; y++) {
                    cursor.method_10103(center.method_10263() + x, center.method_10264() + y,
                            center.method_10260() + z);
                    if (!isForageable(world, cursor)) continue;
                    double d = dxz + y * y;
                    if (d < bestD) { bestD = d; best = cursor.method_10062(); }
                }
            }
        }
        return best;
    }

    private void eatForage(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (state.method_26204() instanceof class_3830 && state.method_11654(class_3830.field_17000) >= 2) {
            // Gives 2 items when field_17000 is 3 or more, else 1, then sets field_17000 back to
            // 1.
            int berries = state.method_11654(class_3830.field_17000) >= 3 ? 2 : 1;
            inventory.addOrDrop(new class_1799(class_1802.field_16998, berries));
            world.method_8501(pos, state.method_11657(class_3830.field_17000, 1));
            villager.method_5942().method_6340();
            villager.method_6104(class_1268.field_5808);
            // If the inventory then holds any food, eating is handed to the brain through
            // eatingTicks = 50; otherwise hunger is satisfied directly by 0.20.
            if (inventory.hasAnyFood()) brain.eatingTicks = 50;
            else needSystem.satisfy(NeedType.HUNGER, 0.20F);
        } else if (state.method_26204() instanceof class_2302 crop) {
            // Drops are computed with a null block entity and added or dropped. method_22352 is
            // then called with false, and the position is set to the block's method_9564 state.
            for (class_1799 drop : class_2248.method_9562(state, world, pos, null)) {
                inventory.addOrDrop(drop);
            }
            world.method_22352(pos, false);
            world.method_8501(pos, crop.method_9564());
            villager.method_5942().method_6340();
            villager.method_6104(class_1268.field_5808);
            if (inventory.hasAnyFood()) brain.eatingTicks = 50;
            else if (inventory.hasItem(class_1802.field_8861)) {
                needSystem.satisfy(NeedType.HUNGER, 0.25F);
                inventory.removeItem(class_1802.field_8861, 1);
            } else {
                needSystem.satisfy(NeedType.HUNGER, 0.25F);
            }
        }
    }
}
