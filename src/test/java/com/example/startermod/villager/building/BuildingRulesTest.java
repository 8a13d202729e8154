/*
 * Checks, without a server, what builders are told to place. BiomeAdapter must swap a block for
 * its palette's counterpart while keeping the block-state properties, and the watchtower blueprint
 * must give a ladder that is held and ends at the platform. The ladder test indexes every
 * placement by position, then checks the top rung against the highest plank and the block behind
 * each rung.
 */
package com.example.startermod.villager.building;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;

import org.junit.jupiter.api.Test;

/** What a builder is asked to place: the plans, and their blocks in a biome's palette. */
class BuildingRulesTest {
    @Test
    void aBiomePaletteKeepsWhichWayStairsFaceAndWhichHalfOfADoorItIs() {
        // A stair with one facing, adapted to SPRUCE, must become a different stair block that
        // keeps the same facing.
        class_2680 stairs = class_2246.field_10563.method_9564().method_11657(class_2741.field_12481, class_2350.field_11034);
        class_2680 spruceStairs = BiomeAdapter.adapt(BiomeAdapter.Palette.SPRUCE, stairs);
        assertTrue(spruceStairs.method_27852(class_2246.field_10569));
        assertEquals(class_2350.field_11034, spruceStairs.method_11654(class_2741.field_12481));

        // The door's half survives as well, so an upper half stays an upper half under BIRCH.
        class_2680 upperDoor = class_2246.field_10149.method_9564().method_11657(class_2741.field_12533, class_2756.field_12609);
        class_2680 birchDoor = BiomeAdapter.adapt(BiomeAdapter.Palette.BIRCH, upperDoor);
        assertTrue(birchDoor.method_27852(class_2246.field_10352));
        assertEquals(class_2756.field_12609, birchDoor.method_11654(class_2741.field_12533));
    }

    @Test
    void theWatchtowerLadderHangsOnStoneAndClimbsThroughThePlatform() {
        List<Blueprint.BlockPlacement> plan = new Blueprint(Blueprint.Type.WATCHTOWER, new class_2338(0, 64, 0)).getPlacements();
        Map<class_2338, class_2680> at = new HashMap<>();
        int platform = Integer.MIN_VALUE;
        class_2338 top = null;
        for (Blueprint.BlockPlacement p : plan) {
            at.put(p.pos(), p.state());
            // Tracks the highest plank y, taken as the platform level, and the highest ladder
            // placement.
            if (p.state().method_27852(class_2246.field_10161)) platform = Math.max(platform, p.pos().method_10264());
            if (p.state().method_27852(class_2246.field_9983) && (top == null || p.pos().method_10264() > top.method_10264())) top = p.pos();
        }
        // The top rung sits at the platform's height, and the position directly above it has no
        // placement.
        assertEquals(platform, top.method_10264(), "the ladder stops below the platform");
        assertNull(at.get(top.method_10084()), "the way off the ladder is blocked");
        for (Blueprint.BlockPlacement p : plan) {
            if (!p.state().method_27852(class_2246.field_9983)) continue;
            // The block one step opposite a ladder's facing is its back; it must be placed and
            // must count as structural.
            class_2680 back = at.get(p.pos().method_10093(p.state().method_11654(class_2741.field_12481).method_10153()));
            assertTrue(back != null && BuildingSystem.isStructuralPlacement(back), "nothing holds the ladder at " + p.pos());
        }
    }
}
