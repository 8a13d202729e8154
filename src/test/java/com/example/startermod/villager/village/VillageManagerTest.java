/*
 * Tests VillageManager through a running TestServer. It covers graves and death notices in an
 * established village, state that survives a restart, and two villages formed by distant groups.
 * It also checks repairs limited to a radius around a structure's origin, loading an old save with
 * null lists, default roles with the graveyard fallback, and the margins around a placed cottage.
 */
package com.example.startermod.villager.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.startermod.host.TestServer;
import com.example.startermod.villager.building.Blueprint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2625;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The village state, reached through the started server and its villagers. */
class VillageManagerTest {
    @TempDir
    Path runDir;

    /**
     * VM holds the instance fetched once when the class loads. Every test, including the one after
     * a restart, reads state through it.
     */
    private static final VillageManager VM = VillageManager.getInstance();

    /** The origin "/sapience placerepair" printed: "Placed a COTTAGE (n blocks) at x, y, z [registered]." */
    private static class_2338 placeCottage(TestServer s) {
        // The origin is cut out between " at " and " [", split on ", " and parsed. For "... at 10,
        // 64, -3 [registered]." this gives 10, 64 and -3.
        String line = s.run("/sapience placerepair").get(0);
        String[] xyz = line.substring(line.indexOf(" at ") + 4, line.indexOf(" [")).split(", ");
        return new class_2338(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
    }

    @Test
    void deathsInAnEstablishedVillageGetGravesInDistinctSlotsAndANotice() {
        try (TestServer s = TestServer.start(runDir)) {
            // Four villagers are placed at distances 1 and 4 from the origin, enough to count as
            // an established village after one tick.
            for (int[] d : new int[][] {{1, 0}, {0, 1}, {-4, 0}, {0, -4}}) s.villager(d[0], d[1]);
            s.tick(1); // four people are an established village
            s.run("/kill @e[type=villager,limit=2,sort=nearest]");
            List<Long> sites = VM.getBurialSitesRaw();
            // Two deaths must produce two burial sites in different slots.
            assertEquals(2, sites.size());
            assertNotEquals(sites.get(0), sites.get(1));
            for (Long raw : sites) {
                class_2338 p = class_2338.method_10092(raw);
                // Day 0, and the dead villager's role still carved after its brain is gone
                assertTrue(s.world().method_8321(p) instanceof class_2625 sign && sign.method_49853().method_49859(2, false)
                        .getString().equals("Day 0") && !sign.method_49853().method_49859(1, false).getString().equals("rests here"));
            }
            // One notice per death: player messages containing ☠ are counted.
            assertEquals(2, s.player().getMessages().stream().filter(m -> m.contains("☠")).count());
            s.tick(1);
            // The second line of the village list must already show pop 2, the four minus the two
            // killed.
            assertTrue(s.run("/sapience villages").get(1).contains(" pop 2 "), "the list follows the deaths at once");
        }
    }

    @Test
    void villageStateComesBackAfterRestart() throws Exception {
        TestServer s = TestServer.start(runDir);
        s.run("/sapience showcase"); // a staged grave is registered as a burial site
        s.run("/tp @s ~30 ~ ~");
        // half is 12 blocks along z from the cottage origin.
        class_2338 cottage = placeCottage(s), half = cottage.method_10069(0, 0, 12);
        VM.registerStructure(Blueprint.Type.WELL, half, false); // as a cancelled build leaves it
        s.tick(1);
        // Adding 24000 time and ticking moves the day age from 0 to 1, which is checked before
        // stop.
        s.run("/time add 24000");
        s.tick(1);
        List<Long> graves = List.copyOf(VM.getBurialSitesRaw());
        assertEquals(1, graves.size());
        assertEquals(1, VM.getDayAge());
        s.run("stop");
        // The save must list the well as "WELL@" followed by half.method_10063(), so a registered
        // structure that was never built is still written.
        assertTrue(Files.readString(runDir.resolve("world/sapience_civ.json")).contains("\"WELL@" + half.method_10063() + "\""));
        try (TestServer again = s.restart()) {
            assertEquals(graves, VM.getBurialSitesRaw());
            assertEquals(1, VM.getDayAge());
            assertTrue(VM.getStructuresRaw().containsAll(List.of(cottage.method_10063(), half.method_10063())));
            // Within 4 of half, the only repairable record returned is the well, with its type and
            // position.
            assertEquals(List.of(new VillageManager.StructureRecord(Blueprint.Type.WELL, half)), VM.getRepairableNear(half, 4));
            // The stats output must show the restored age of 1 day.
            assertTrue(again.run("/sapience stats").contains("Age: 1 days  Threats survived: 0"));
        }
    }

    @Test
    void villagersFarApartFormTwoVillagesBothListed() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 a = s.villager(2, 0), b = s.villager(-2, 0), far = s.villager(200, 0);
            s.tick(1);
            List<String> out = s.run("/sapience villages");
            assertEquals("=== Villages (2) ===", out.get(0));
            assertEquals(2, out.stream().filter(l -> l.contains(" pop ")).count());
            // a and b, four blocks apart, share a village; far, 200 blocks away, does not.
            assertTrue(VM.sameVillage(a.method_5667(), b.method_5667()));
            assertFalse(VM.sameVillage(a.method_5667(), far.method_5667()));
        }
    }

    @Test
    void aDamagedStructureIsRepairedFromNearItsOriginOnly() {
        try (TestServer s = TestServer.start(runDir)) {
            class_2338 o = placeCottage(s);
            // x in {0, 3} and z in {0, 2} pick the four corners, one block above the origin.
            for (int x : new int[] {0, 3}) for (int z : new int[] {0, 2}) { // the four corner logs
                s.run("break " + (o.method_10263() + x) + " " + (o.method_10264() + 1) + " " + (o.method_10260() + z));
            }
            // The limit is passed as 48 * 48 = 2304. A point 40 blocks out (1600) counts, and one
            // 60 blocks out (3600) does not.
            assertEquals(1, VM.getRepairableNear(o.method_10069(40, 0, 0), 48 * 48).size());
            assertTrue(VM.getRepairableNear(o.method_10069(60, 0, 0), 48 * 48).isEmpty());
            // A villager is added and given a build so that the repair can happen within the 400
            // ticks.
            s.villager(2, 6);
            s.tick(1);
            s.run("/sapience givebuild");
            s.run("/sapience build");
            s.tick(400);
            // The corner checked is the one at x and z offset 0, one block above the origin.
            assertFalse(s.world().method_8320(o.method_10084()).method_26215(), "the broken corner is built back");
        }
    }

    @Test
    void oldSaveWithNullListsLoadsAndTheRestStillApplies() throws Exception {
        try (TestServer s = TestServer.start(runDir)) {
            Path file = runDir.resolve("old.json");
            // Every list is null while dayAge and graveyardAnchor hold values. A load that stopped
            // at the first null would leave the anchor unset.
            Files.writeString(file, "{\"dayAge\": 4, \"burialSites\": null, \"structures\": null, \"repairable\": null,"
                    + " \"storageChests\": null, \"fellingDebts\": null, \"graveyardAnchor\": 77}");
            CivilizationState.loadFrom(file);
            assertEquals(4, VM.getDayAge());
            assertEquals(77L, VM.getGraveyardAnchorRaw()); // set after the list setters: the load got through
            // Each null list loads as an empty collection.
            assertTrue(VM.getBurialSitesRaw().isEmpty() && VM.getStructuresRaw().isEmpty() && VM.getRepairableEncoded().isEmpty());
        }
    }

    @Test
    void rolesAreNeverNullAndAGraveWithoutAVillageStaysWhereItFell() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 v = s.villager(2, 0);
            s.tick(1);
            assertNotNull(VM.getRole(v.method_5667()));
            // Even an id that was never spawned gets a non-null role.
            assertNotNull(VM.getRole(UUID.randomUUID()));
            // With null as the last argument, the slot returned is the position passed in.
            assertEquals(class_2338.field_10980, VM.graveyardSlot(s.world(), class_2338.field_10980, null));
        }
    }

    @Test
    void structureMarginsCoverTheFootprintAndItsFoundationOnly() {
        try (TestServer s = TestServer.start(runDir)) {
            class_2338 o = placeCottage(s);
            // At margin 0 only the footprint counts. One block toward negative x is inside with
            // margin 1 but not with 0, and two blocks is outside even with margin 1.
            assertTrue(VM.isInOrUnderStructure(o, 0));
            assertTrue(VM.isInOrUnderStructure(o.method_10069(-1, 0, 0), 1));
            assertFalse(VM.isInOrUnderStructure(o.method_10069(-1, 0, 0), 0));
            assertFalse(VM.isInOrUnderStructure(o.method_10069(-2, 0, 0), 1));
            // Six blocks below the origin still counts as foundation; seven does not.
            assertTrue(VM.isInOrUnderStructure(o.method_10069(0, -6, 0), 0), "the foundation below");
            assertFalse(VM.isInOrUnderStructure(o.method_10069(0, -7, 0), 0));
            // isInBuildingStructure is false one block below the origin, where
            // isInOrUnderStructure would count the foundation.
            assertFalse(VM.isInBuildingStructure(o.method_10069(0, -1, 0), 0));
            // An area of radius 6 around a point 5 blocks out overlaps the cottage, while one 7
            // blocks out does not.
            assertFalse(VM.isAreaClearOfStructures(o.method_10069(-5, 0, 0), 6));
            assertTrue(VM.isAreaClearOfStructures(o.method_10069(-7, 0, 0), 6));
        }
    }
}
