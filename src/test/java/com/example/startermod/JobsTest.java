/*
 * Drives a TestServer, started in a fresh temporary run directory, through console lines and
 * ticks, and checks the mod's server-side jobs: the enabled switch, villager-on-villager blows,
 * surprise at nearby block changes, the /villager readout, help, the debug dump and overlay, the
 * seeding commands, babyspeak and the diagnostics log. s.run returns the lines a command printed
 * and s.tick the lines printed while ticking, so most checks match text. Each test owns its server
 * in try-with-resources, so it closes even when an assertion fails. A test that flips a
 * SapienceConfig flag restores it in finally, because get() hands every test the same config.
 */
package com.example.startermod;

import static com.example.startermod.host.TestServer.brain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.host.TestServer;
import com.example.startermod.villager.communication.SpeechBubbles;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.village.VillageManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1282;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1802;
import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server hooks, readouts and op tools, one test a job. */
class JobsTest {
    /**
     * JUnit makes a new directory for each test, so the config, saves and logs one server writes
     * never reach the next.
     */
    @TempDir
    Path runDir;

    /**
     * True when any line starts with prefix and false for an empty list; used where only the head
     * of a line is fixed and its tail varies.
     */
    private static boolean has(List<String> out, String prefix) {
        return out.stream().anyMatch(l -> l.startsWith(prefix));
    }

    /**
     * With the switch off, twenty ticks build no village, yet the bubble shown with 5 is gone by
     * then, so bubble expiry runs outside the switch; one tick after switching back, the two
     * villagers make one village.
     */
    @Test
    void theKillSwitchStopsTheVillageTickButBubblesStillExpire() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 v = s.villager(2, 0);
            s.villager(-2, 0);
            // Switched off after spawning but before the first tick, so no village work has run
            // when the counts are read.
            SapienceConfig.get().enabled = false;
            try {
                assertTrue(SpeechBubbles.show(s.world(), v, "Hello.", 5));
                s.tick(20);
                assertEquals(0, VillageManager.getInstance().getVillageCount());
                assertEquals(0, SpeechBubbles.count());
            } finally {
                SapienceConfig.get().enabled = true;
            }
            s.tick(1);
            assertEquals(1, VillageManager.getInstance().getVillageCount());
        }
    }

    /**
     * Worked through: at 4, a 5-point blow from the other villager would kill, so it is cancelled
     * and method_6032 stays 4; a 1-point blow would not kill, so it lands and leaves 3; with
     * lethal feuds on, the same 5-point blow against 3 goes through and method_5805 turns false.
     */
    @Test
    void aVillagersBlowThatWouldKillIsCancelledUnlessFeudsAreLethal() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 victim = s.villager(2, 0), other = s.villager(-2, 0);
            // The damage source carries the other villager, so every blow below comes from a
            // villager.
            class_1282 blow = s.world().method_48963().method_48812(other);
            victim.method_6033(4f);
            victim.method_64397(s.world(), blow, 5f);
            assertEquals(4f, victim.method_6032());
            victim.method_64397(s.world(), blow, 1f);
            assertEquals(3f, victim.method_6032());
            SapienceConfig.get().enableLethalVillagerFeuds = true;
            try {
                victim.method_64397(s.world(), blow, 5f);
                assertFalse(victim.method_5805());
            } finally {
                SapienceConfig.get().enableLethalVillagerFeuds = false;
            }
        }
    }

    /**
     * p is the block below the villager; breaking one block east raises surprise, placing one
     * block west raises it again, and breaking six blocks east leaves it exactly as it was.
     */
    @Test
    void blocksBrokenOrPlacedNearAVillagerSurpriseItButNotSixBlocksAway() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 v = s.villager(2, 0);
            EmotionState e = brain(v).getEmotionState();
            class_2338 p = v.method_24515().method_10074();
            float calm = e.getIntensity(Emotion.SURPRISE);
            // The position's text form has its commas stripped so break gets three space-separated
            // numbers.
            s.run("break " + p.method_10069(1, 0, 0).method_23854().replace(",", ""));
            float broke = e.getIntensity(Emotion.SURPRISE);
            assertTrue(broke > calm, calm + " -> " + broke);
            s.run("place " + p.method_10069(-1, 0, 0).method_23854().replace(",", "") + " stone");
            float placed = e.getIntensity(Emotion.SURPRISE);
            assertTrue(placed > broke, broke + " -> " + placed);
            // get(0) is the command's own reply; checking it proves the far block really broke, so
            // an unchanged surprise means the villager ignored it rather than that nothing
            // happened.
            String far = s.run("break " + p.method_10069(6, 0, 0).method_23854().replace(",", "")).get(0);
            assertTrue(far.startsWith("You break "), far); // inside the 8-block notice box, beyond the 4 that startle
            // An exact float comparison holds because nothing else may move SURPRISE between the
            // two reads.
            assertEquals(placed, e.getIntensity(Emotion.SURPRISE));
        }
    }

    @Test
    void villagerReadsTheNearestMindOrSaysWhyNot() {
        try (TestServer s = TestServer.start(runDir)) {
            // Without the leading slash the line runs from the console, which this command refuses
            // because it needs a player.
            assertEquals(List.of("This command must be run by a player."), s.run("villager"));
            class_1646 v = s.villager(2, 0);
            assertEquals(List.of("[error] That villager has no Sapience brain yet."), s.run("/villager"));
            // One tick gives the new villager its brain, so the same command now prints the full
            // readout.
            s.tick(1);
            List<String> out = s.run("/villager");
            assertEquals("=== " + brain(v).getVillagerName() + " ===", out.get(0));
            for (String p : List.of("Role: ", "Doing: ", "Personality:", "Genes: ", "Psyche: ", "Family: ", "Knows: ")) {
                assertTrue(has(out, p), p + " missing from " + out);
            }
            assertEquals("More: /sapience stats · /sapience history", out.get(out.size() - 1));
            // Moves the player 20 blocks along x, beyond the 16-block search radius.
            s.run("/tp @s ~20 ~ ~");
            assertEquals(List.of("[error] No villager within 16 blocks."), s.run("/villager"));
        }
    }

    /**
     * Run first as an operator with following off, then at permission level 0 with following on;
     * the op section disappears and the sneak line grows the request to a trusted villager.
     */
    @Test
    void helpShowsOpToolsOnlyToOpsAndMentionsFollowingOnlyWhenOn() {
        try (TestServer s = TestServer.start(runDir)) {
            List<String> out = s.run("/sapience help");
            assertTrue(out.contains("--- op tools ---"));
            assertTrue(has(out, "Sneak + empty hand · apologise to a villager you've wronged"), out.toString());
            SapienceConfig.get().enableFollowing = true;
            try {
                // Lowered inside the try so the finally still turns following off if this run
                // throws; the level stays 0 until the server closes.
                s.player().setPermissionLevel(0);
                out = s.run("/sapience help");
            } finally {
                SapienceConfig.get().enableFollowing = false;
            }
            assertEquals("=== Sapience: Living Villagers ===", out.get(0));
            assertFalse(out.contains("--- op tools ---"));
            assertTrue(has(out, "Sneak + empty hand · apologise to one you've wronged, or ask a TRUSTED one"), out.toString());
        }
    }

    @Test
    void debugDumpsEveryBrainAndTheOverlayFloatsLabelsWhileOn() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 v = s.villager(2, 0);
            s.tick(1);
            List<String> out = s.run("/sapience debug");
            assertEquals("=== Sapience debug ===", out.get(0));
            // One villager after one tick gives one brain and one village; each brain then gets a
            // line starting with its name and " | ".
            assertTrue(out.get(1).startsWith("brains 1 villages 1 "), out.get(1));
            assertTrue(has(out, brain(v).getVillagerName() + " | "), out.toString());
            assertEquals("Debug overlay ON. Floating diagnostics above nearby villagers.", s.run("/sapience debug overlay").get(0));
            // While the overlay is on, some bubble printed within ten ticks carries the " / food "
            // readout; after toggling off, none of forty ticks' lines may.
            assertTrue(s.tick(10).stream().anyMatch(l -> l.startsWith("[bubble] ") && l.contains(" / food ")));
            assertEquals("Debug overlay OFF.", s.run("/sapience debug overlay").get(0));
            assertFalse(s.tick(40).stream().anyMatch(l -> l.contains(" / food ")));
        }
    }

    @Test
    void seedingCommandsReachTheVillagersMinds() {
        try (TestServer s = TestServer.start(runDir)) {
            // a sits at x 2 and b at x -4, each the other's nearest neighbour; every step checks a
            // command's reply, then its effect on the brains.
            class_1646 a = s.villager(2, 0), b = s.villager(-4, 0);
            s.tick(1);
            PsychologySystem pa = brain(a).getPsychologySystem(), pb = brain(b).getPsychologySystem();
            assertEquals("One villager now has a vendetta against its neighbour.", s.run("/sapience grudge one").get(0));
            // "one" seeds only a's grudge toward b, at 0.75; b's toward a stays 0 until the plain
            // grudge seeds both.
            assertEquals(0.75f, pa.getGrudge(b.method_5667()), 1e-6);
            assertEquals(0f, pb.getGrudge(a.method_5667()));
            assertEquals("Seeded a vendetta on 2 villager(s) toward their neighbours.", s.run("/sapience grudge").get(0));
            assertEquals(0.75f, pb.getGrudge(a.method_5667()), 1e-6);
            float loyal = pa.getLoyalty(b.method_5667());
            assertEquals("Bonded 2 villager(s) to their neighbours. They'll defend each other.", s.run("/sapience bond").get(0));
            assertTrue(pa.getLoyalty(b.method_5667()) > loyal);
            // The zombie three blocks along z gives shieldtest and forceengage a hostile to
            // engage.
            s.run("/summon zombie ~ ~ ~3");
            // With a on GUARD_POST, shieldtest must start combat and put class_1802.field_8255 in
            // a's class_1304.field_6171 slot.
            brain(a).getMilitarySystem().setAssignment(MilitarySystem.Assignment.GUARD_POST);
            assertEquals("Armed + engaged 2 villager(s) for shield verification.", s.run("/sapience shieldtest").get(0));
            assertTrue(brain(a).getCombatSystem().isInCombat());
            assertEquals(class_1802.field_8255, a.method_6118(class_1304.field_6171).method_7909(), "a shield for the guard");
            assertEquals("Forced 2 villager(s) to engage the nearest hostile.", s.run("/sapience forceengage").get(0));
            assertEquals(Goal.Type.FIGHT, brain(b).getCurrentGoal().getType());
            // Turns both villagers on the player; within 300 ticks the console must log a blow
            // landing on the player.
            assertEquals("Seeded a vendetta on 2 villager(s) toward you. Watch your back.", s.run("/sapience grudge player").get(0));
            assertTrue(s.tick(300).stream().anyMatch(l -> l.contains(" hits you (")), "the console shows the villagers' blows");
        }
    }

    @Test
    void babyspeakLetsAdultsSpeakAndKeepsChildrenSilent() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 adult = s.villager(2, 0), child = s.villager(-2, 0);
            // This villager is counted as the child; of the two forced lines only the adult's
            // bubble may print, so exactly one "at your service" line appears and it names the
            // adult.
            child.method_7217(true);
            s.tick(1);
            List<String> out = s.run("/sapience babyspeak");
            assertTrue(out.contains("Forced an adult line on 1 child(ren) + 1 adult(s); children should be suppressed."), out.toString());
            List<String> said = out.stream().filter(l -> l.contains("at your service")).toList();
            assertTrue(said.size() == 1 && said.get(0).startsWith("[bubble] " + brain(adult).getVillagerName()), out.toString());
        }
    }

    @Test
    void theDiagnosticsLogTakesReportsLeakchecksAndMarksAndEndsWithAVerdict() throws Exception {
        try (TestServer s = TestServer.start(runDir)) {
            // The log path is taken from this reply; the summary and closing lines are written
            // only at stop, so the file is read after close.
            String report = s.run("/sapience report").get(0); // before any tick: the log opened with the server
            assertTrue(report.startsWith("Diagnostics report written ("), report);
            s.villager(2, 0);
            s.tick(1);
            assertEquals("Leakcheck written to diagnostics log.", s.run("/sapience leakcheck").get(0));
            assertEquals("Marked this moment: odd here", s.run("/sapience mark odd here").get(0));
            s.close(); // the summary is written at stop
            // The path follows " → ", three characters, hence the + 3.
            Path log = Path.of(report.substring(report.indexOf(" → ") + 3));
            assertEquals(runDir.resolve("sapience-diag").toAbsolutePath(), log.getParent());
            // Each log line starts with a bracketed prefix ending "] ", which is cut off; a line
            // without one has indexOf -1 and loses only its first character.
            List<String> lines = Files.readAllLines(log).stream().map(l -> l.substring(l.indexOf("] ") + 2)).toList();
            assertTrue(lines.get(0).startsWith("=== SAPIENCE DIAGNOSTICS ===  started "), lines.get(0));
            for (String l : List.of("----- FULL REPORT (on request) -----", ">>> PLAYER MARK: odd here", "===== SESSION SUMMARY =====",
                    "  VERDICT: no crashes or mass-death this session")) {
                assertTrue(lines.contains(l), l + " missing");
            }
            assertTrue(has(lines, "LEAKCHECK brains=1 "), lines.toString());
            assertEquals("=== session end ===", lines.get(lines.size() - 1));
        }
    }
}
