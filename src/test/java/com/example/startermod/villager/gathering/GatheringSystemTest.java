/*
 * Runs mining, harvesting, tilling, storage and reach through villager brains on a started server.
 * It checks both the changes to the world and the TaskClaimRegistry claims that keep villagers off
 * each other's work. The helpers spawn villagers next to the player, place blocks at fixed
 * coordinates around AT, and tick one step at a time while watching a position for a claim. This
 * lets a test prove that a claim existed during the work and was released afterwards.
 */
package com.example.startermod.villager.gathering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.startermod.host.TestServer;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.village.VillageManager;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2595;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Villagers gather through their brains on the started server (player at 0 -60 0, grass at y -61). */
class GatheringSystemTest {
    @TempDir
    Path runDir;

    /**
     * Five blocks along x from the player at foot height, so it rests on the grass layer.
     */
    private static final class_2338 AT = new class_2338(5, -60, 0);
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Places the block's default state at p.
     */
    private static void set(TestServer s, class_2338 p, class_2248 b) { s.world().method_8501(p, b.method_9564()); }

    /**
     * Asking on behalf of a fresh random UUID makes any existing claim count as someone else's.
     */
    private static boolean claimed(TestServer s, class_2338 p) { // by anyone at all
        return TaskClaimRegistry.get().isClaimedByOther(p, UUID.randomUUID(), s.world().method_8510());
    }

    /** Ticks until done, at most n ticks; whether a claim on p was seen on the way. */
    private static boolean tickUntil(TestServer s, int n, BooleanSupplier done, class_2338 p) {
        boolean seen = false;
        // done is checked before each tick, so a condition that is already true returns at once
        // with no claim seen.
        for (int i = 0; i < n && !done.getAsBoolean(); i++) {
            s.tick(1);
            // One tick with a claim is enough to make the result true.
            seen |= claimed(s, p);
        }
        return seen;
    }

    private static VillagerInventory inv(class_1646 v) { return TestServer.brain(v).getInventory(); }

    /** Villagers spawned at (2, z) for each z, a stone at AT, the brains woken, then "/sapience mine". */
    private static class_1646[] miners(TestServer s, int... zs) {
        class_1646[] vs = new class_1646[zs.length];
        // The villagers spawn before the stone and the single tick, so that one tick wakes every
        // brain before the mine command.
        for (int i = 0; i < zs.length; i++) vs[i] = s.villager(2, zs[i]);
        set(s, AT, class_2246.field_10340);
        s.tick(1);
        s.run("/sapience mine");
        return vs;
    }

    @Test
    void aMinerClaimsTheStoneMinesItAndKeepsTheDrop() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 v = miners(s, 0)[0];
            // The block at AT must become air within 400 ticks, with a claim on it seen along the
            // way.
            assertTrue(tickUntil(s, 400, () -> s.world().method_8320(AT).method_26215(), AT));
            // Exactly one of the drop's item ends up in the pack, and the claim is released
            // afterwards.
            assertEquals(1, inv(v).countItem(class_1802.field_20412));
            assertFalse(claimed(s, AT));
        }
    }

    @Test
    void twoMinersNeverWorkTheSameClaimedBlock() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646[] v = miners(s, 0, 2);
            // On every tick at most one of the two brains may be working, and the single drop ends
            // up in exactly one pack.
            for (int i = 0; i < 400 && !s.world().method_8320(AT).method_26215(); i++) {
                s.tick(1);
                assertFalse(TestServer.brain(v[0]).getGatheringSystem().isWorking() && TestServer.brain(v[1]).getGatheringSystem().isWorking());
            }
            assertEquals(1, inv(v[0]).countItem(class_1802.field_20412) + inv(v[1]).countItem(class_1802.field_20412));
        }
    }

    @Test
    void aMatureWheatIsHarvestedAndReplanted() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 v = s.villager(2, 0);
            set(s, AT.method_10074(), class_2246.field_10362);
            // The crop is placed at age 7 on the tilled block below AT.
            s.world().method_8501(AT, class_2246.field_10293.method_9564().method_11657(class_2302.field_10835, 7));
            s.tick(1);
            s.run("/sapience giveseeds");
            s.run("/sapience farm");
            // The harvest shows up as wheat in the pack, and the age reset to 0 shows the crop was
            // replanted.
            assertTrue(tickUntil(s, 400, () -> inv(v).hasItem(class_1802.field_8861), AT));
            assertTrue(inv(v).hasItem(class_1802.field_8861));
            assertEquals(0, s.world().method_8320(AT).method_11654(class_2302.field_10835), "replanted young");
        }
    }

    @Test
    void aFarmerWithSeedsAndAHoeTillsTheGrassByAPond() {
        try (TestServer s = TestServer.start(runDir)) {
            // v spawns next to AT, and the block under AT becomes the pond.
            class_1646 v = s.villager(2, 0);
            set(s, AT.method_10074(), class_2246.field_10382);
            s.tick(1);
            s.run("/sapience giveseeds");
            // The hoe goes straight into the pack, while giveseeds supplies the seeds.
            inv(v).addItem(new class_1799(class_1802.field_8609));
            s.run("/sapience farm");
            BooleanSupplier tilled = () -> {
                // Success is any tilled block in the 9 by 9 square on the ground layer centred
                // under AT.
                for (int dx = -4; dx <= 4; dx++) {
                    for (int dz = -4; dz <= 4; dz++) {
                        if (s.world().method_8320(AT.method_10069(dx, -1, dz)).method_27852(class_2246.field_10362)) return true;
                    }
                }
                return false;
            };
            // The claim result is ignored, because only whether tilling happened matters here.
            tickUntil(s, 600, tilled, AT);
            assertTrue(tilled.getAsBoolean(), "no grass tilled within the pond's reach");
        }
    }

    @Test
    void builtBlocksAreLeftAlone() {
        try (TestServer s = TestServer.start(runDir)) {
            s.run("/sapience placerepair"); // a registered cottage around the player, at -2 -60 -1
            // A point beneath the cottage touches a structure, while (5, -64, 6), off to the side,
            // does not.
            assertTrue(GatheringSystem.touchesConstructed(s.world(), new class_2338(-1, -64, 0)), "under a structure");
            assertFalse(GatheringSystem.touchesConstructed(s.world(), AT.method_10069(0, -4, 6)));
            set(s, AT.method_10078(), class_2246.field_10161); // planks beside the stone
            miners(s, 0);
            // Planks next to the stone make AT itself count as touching construction, so 200 ticks
            // under a mine order must leave the stone in place.
            assertTrue(GatheringSystem.touchesConstructed(s.world(), AT));
            s.tick(200);
            assertTrue(s.world().method_8320(AT).method_27852(class_2246.field_10340));
        }
    }

    @Test
    void aCropIsUnreachableWhenFencedInOrFarAway() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 v = s.villager(2, 0), far = s.villager(40, 0);
            set(s, AT, class_2246.field_10293);
            // v, 2 blocks away, reaches the crop and the villager at 40 does not. Fences on all
            // four sides then cut v off as well.
            assertTrue(GatheringSystem.canReachCrop(v, s.world(), AT));
            assertFalse(GatheringSystem.canReachCrop(far, s.world(), AT));
            for (int[] d : SIDES) set(s, AT.method_10069(d[0], 0, d[1]), class_2246.field_10620);
            assertFalse(GatheringSystem.canReachCrop(v, s.world(), AT));
        }
    }

    @Test
    void aStuckMinerGivesUpAndReleasesItsClaims() {
        try (TestServer s = TestServer.start(runDir)) {
            for (int y = -60; y <= -59; y++) {          // a plank ring two high round the miner's spot
                for (int[] d : SIDES) set(s, new class_2338(2 + d[0], y, -4 + d[1]), class_2246.field_10161);
            }
            // The miner spawns at offset (2, -4), inside the ring, and is sent to a stone it
            // cannot reach.
            GatheringSystem g = TestServer.brain(miners(s, -4)[0]).getGatheringSystem();
            s.tick(2);
            // After two ticks the miner has taken the job and claimed AT.
            assertTrue(g.isWorking() && claimed(s, AT));
            tickUntil(s, 120, () -> !g.isWorking(), AT); // its own stall limit, before the brain's stuck check
            // Once it has given up, the miner holds no claim and the stone is untouched.
            assertFalse(g.isWorking() || claimed(s, AT));
            assertTrue(s.world().method_8320(AT).method_27852(class_2246.field_10340));
        }
    }

    @Test
    void aFullPackIsEmptiedIntoTheVillageChestButToolsAndSeedsStay() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 v = s.villager(2, 0);
            // A chest placed near the villager, which the first wait expects to be registered as
            // village storage.
            class_2338 chest = new class_2338(4, -60, 3);
            set(s, chest, class_2246.field_10034);
            s.tick(1);
            s.run("/sapience giveseeds");
            // 24 stacks of 64 on top of the seeds fill the pack, as the test name calls it.
            for (int i = 0; i < 24; i++) inv(v).addItem(new class_1799(class_1802.field_20412, 64));
            tickUntil(s, 700, () -> VillageManager.getInstance().getStorageChestsRaw().contains(chest.method_10063()), chest);
            s.run("/sapience mine");
            class_2595 box = (class_2595) s.world().method_8321(chest);
            // Mining with a full pack should send items to the chest; the first slot filling marks
            // the unload.
            tickUntil(s, 300, () -> !box.method_5438(0).method_7960(), chest);
            assertTrue(box.method_5438(0).method_31574(class_1802.field_20412));
            // The pickaxe and the seeds stay in the pack after the unload.
            assertFalse(inv(v).findPickaxe().method_7960());
            assertTrue(inv(v).hasItem(class_1802.field_8317));
        }
    }
}
