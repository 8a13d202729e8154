/*
 * Exercises the Chronicle log, the sapience_civ.json state file and the Graves text helpers. A
 * villager killed by the player is recorded and then read back with the government and belief
 * after a restart. A hand-written file with bad fields loads only what is valid. The log drops
 * immediate repeats and caps at 120 entries, and death sentences and grave lines are checked per
 * cause. The restart test opens its first server without try-with-resources because it stops it
 * and closes the restarted one instead.
 */
package com.example.startermod.villager.village;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.startermod.host.TestServer;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.society.SocietySystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1646;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A death into the Chronicle, the civilization file across a restart and its damaged-file paths, grave texts. */
class ChronicleAndStateTest {
    @TempDir
    Path runDir;

    @Test
    void aDeathAndTheGovernmentComeBackWholeAfterARestart() {
        TestServer s = TestServer.start(runDir);
        class_1646 v = s.villager(2, 0);
        String name = TestServer.brain(v).getVillagerName();
        UUID id = v.method_5667(), ruler = UUID.randomUUID();
        // With method_6033 called with 1f, a single "attack" is expected to kill v, as the next
        // assertion checks.
        v.method_6033(1f);
        s.run("attack");
        assertFalse(v.method_5805());
        // The killer is named Player in the obituary, the name the test's player is expected to
        // have.
        String obituary = name + " was slain by Player.";
        List<Chronicle.ChronicleEntry> before = Chronicle.forVillager(id, 5);
        assertEquals(1, before.size());
        assertEquals(Chronicle.Category.DEATH, before.get(0).category());
        assertEquals(obituary, before.get(0).text());
        // render puts "Day N: " from VillageManager's day age before the text. The dated string
        // must match exactly and is looked for again after the restart.
        String dated = "Day " + VillageManager.getInstance().getDayAge() + ": " + obituary;
        assertEquals(dated, before.get(0).render());
        // Government, ruler and belief are set directly on the singletons before stop. The restart
        // then shows they were written to the state file and read back.
        SocietySystem.getInstance().setGovernment(SocietySystem.GovernmentType.MONARCHY);
        SocietySystem.getInstance().setRulerId(ruler);
        ReligionSystem.getInstance().setVillageBelief(ReligionSystem.Belief.values()[1]);
        s.run("stop");
        try (TestServer again = s.restart()) {
            // The entry list from before the stop must equal the one after it, so every entry
            // survives the save unchanged.
            assertEquals(before, Chronicle.forVillager(id, 5));
            assertEquals(name, Chronicle.diedName(id));
            // The history lines are matched with endsWith, so a line may carry text before the
            // dated obituary.
            List<String> history = again.run("/sapience history");
            assertTrue(history.stream().anyMatch(l -> l.endsWith(dated)), history.toString());
            assertEquals(SocietySystem.GovernmentType.MONARCHY, SocietySystem.getInstance().getGovernment());
            assertEquals(ruler, SocietySystem.getInstance().getRulerId());
            assertEquals(ReligionSystem.Belief.values()[1], ReligionSystem.getInstance().getVillageBelief());
        }
    }

    @Test
    void aDamagedStateFileKeepsWhatIsValidAndSkipsTheRest() throws Exception {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // The file is written before the server starts so that it is loaded at startup. $A and $B
        // are replaced with real UUIDs, so only those entries are valid ids.
        Files.createDirectories(runDir.resolve("world"));
        Files.writeString(runDir.resolve("world/sapience_civ.json"), """
            {"villageName": "Testholm", "government": "EMPIRE", "rulerId": "nobody", "belief": "SUN_CULT", "dayAge": 7,
             "chronicle": ["scrawl", "Day 3: The well was dug."], "devotion": {"bad": 0.5, "$A": 0.7}, "converted": ["x", "$A"],
             "lastRitualDay": {"MOON_DANCE": 3, "MORNING_PRAYER": 2}, "councilMembers": ["?", "$B"],
             "plots": [{"target": "$A", "instigator": ""}, {"instigator": "$B"},
                       {"target": "$A", "instigator": "$B", "conspirators": ["zz", "$B"], "progressTicks": 40}]}
            """.replace("$A", a.toString()).replace("$B", b.toString()));
        try (TestServer s = TestServer.start(runDir)) {
            SocietySystem soc = SocietySystem.getInstance();
            ReligionSystem rel = ReligionSystem.getInstance();
            assertEquals("Testholm", soc.getVillageName());
            // EMPIRE is expected to load as ANARCHY, "nobody" as a null ruler, and SUN_CULT as no
            // established belief.
            assertEquals(SocietySystem.GovernmentType.ANARCHY, soc.getGovernment());
            assertNull(soc.getRulerId());
            assertFalse(rel.isBeliefEstablished());
            assertEquals(7, VillageManager.getInstance().getDayAge());
            // Each map and set keeps only its parseable entries: "bad", "x" and "?" are dropped.
            // Of the ritual days only MORNING_PRAYER survives, so MOON_DANCE is expected to be
            // rejected.
            assertEquals(Map.of(a, 0.7f), rel.getDevotionMap());
            assertEquals(Set.of(a), rel.getConvertedSet());
            assertEquals(Map.of(ReligionSystem.Ritual.MORNING_PRAYER, 2L), rel.getLastRitualDayMap());
            assertEquals(List.of(b), soc.getCouncilMembers());
            // Of three plots only the last is kept, since the first has an empty instigator and
            // the second no target. Within the kept plot the "zz" conspirator is dropped.
            assertEquals(1, soc.getPlots().size());
            SocietySystem.AssassinationPlot plot = soc.getPlots().get(0);
            assertEquals(List.of(a, b, 40), List.of(plot.targetId, plot.instigatorId, plot.progressTicks));
            assertEquals(List.of(b), plot.conspirators);
            assertTrue(s.run("/sapience history").containsAll(List.of("scrawl", "Day 3: The well was dug.")));
            // decode turns the bare "scrawl" into day -1, while "Day 3: " is split off into day 3.
            // Both get UNKNOWN, empty strings and 0 for the other fields.
            assertEquals(List.of(new Chronicle.ChronicleEntry(-1, Chronicle.Category.UNKNOWN, "", "", 0, "scrawl"),
                    new Chronicle.ChronicleEntry(3, Chronicle.Category.UNKNOWN, "", "", 0, "The well was dug.")),
                Chronicle.encodedForPersistence().stream().limit(2).map(Chronicle::decode).toList());
        }
    }

    @Test
    void theChronicleDropsAnImmediateRepeatAndKeepsTheLatest120() {
        try (TestServer s = TestServer.start(runDir)) {
            // The count starts from whatever the server has already recorded, so the dedupe check
            // is made relative to it.
            int start = Chronicle.size();
            Chronicle.record("first");
            Chronicle.record("first");
            Chronicle.record("second");
            // Only the second "first" is dropped, because it repeats the line right before it. The
            // final "first" follows "second" and is kept, which gives three new entries.
            Chronicle.record("first");
            assertEquals(start + 3, Chronicle.size());
            for (int i = 0; i < 130; i++) Chronicle.record("line " + i);
            assertEquals(120, Chronicle.size());
            assertTrue(Chronicle.all().get(0).endsWith("line 10"), Chronicle.all().get(0));
        }
    }

    @Test
    void deathSentencesAndGraveLinesFollowTheCause() {
        for (String[] c : new String[][] {
            {"player", "Steve", "Bob was slain by Steve."}, {"mob", " ", "Bob was slain."},
            {"sweetBerryBush", null, "Bob was slain."}, {"drown", "Zed", "Bob drowned."},
            {"lava", null, "Bob burned to death."}, {"outOfWorld", null, "Bob fell to their death."},
            {"explosion.player", "Zed", "Bob was caught in a blast."}, {"starve", null, "Bob starved."},
            {"freeze", null, "Bob froze to death."}, {"magic", "Zed", "Bob has died."}, {null, null, "Bob has died."}}) {
            // Each row is a cause, a killer name and the expected sentence. " Bob " is trimmed,
            // and a blank or null killer gives a bare "slain". Causes such as magic, or a null
            // cause, give "has died".
            assertEquals(c[2], Graves.deathSentence(" Bob ", c[0], c[1]), "cause " + c[0]);
        }
        // A blank villager name becomes "A villager".
        assertEquals("A villager drowned.", Graves.deathSentence("  ", "drown", null));
        // A two-word name fills the first two lines, and a negative day clamps to Day 0. The fall
        // cause is carved as "fell", and "A farmer" does not appear.
        assertArrayEquals(new String[] {"Ada", "the Brave", "Day 0", "fell"},
            Graves.graveLines("Ada the Brave", -3, "fall", "A farmer"));
        // A one-word name leaves line two to the trimmed fourth argument, and the arrow cause
        // reads "slain".
        assertArrayEquals(new String[] {"Ada", "Beloved of Tom", "Day 4", "slain"},
            Graves.graveLines("Ada", 4, "arrow", " Beloved of Tom "));
        // A null name and a null fourth argument give "A villager" and "rests here". The magic
        // cause leaves the last line empty.
        assertArrayEquals(new String[] {"A villager", "rests here", "Day 4", ""},
            Graves.graveLines(null, 4, "magic", null));
    }
}
