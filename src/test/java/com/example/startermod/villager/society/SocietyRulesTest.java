/*
 * Starts a TestServer in a temporary directory and drives the SocietySystem and ReligionSystem
 * singletons through real ticks. The cases are an election among five villagers, the ruler's death
 * and the interregnum after it, a ruler removed without dying, and a conversion that must keep
 * devotion set beforehand. Results are read back from the getInstance singletons and from the
 * lines a tick returns.
 */
package com.example.startermod.villager.society;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.startermod.host.TestServer;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.society.SocietySystem.GovernmentType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1646;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An anarchy of four or more elects a leader; the ruler's death brings back anarchy for an interregnum; the faith spreads. */
class SocietyRulesTest {
    /**
     * JUnit gives each test method a fresh empty directory, so no saved world carries over from
     * one test to the next.
     */
    @TempDir
    Path runDir;

    @Test
    void fiveVillagersElectALeaderAndTheRulersDeathLeavesAnarchyForAWhile() {
        try (TestServer s = TestServer.start(runDir)) {
            List<class_1646> villagers = new ArrayList<>();
            // Angles step by 1.25 radians on a radius of 2. Four steps reach only 5 radians, so
            // the five villagers stand at distinct points close to the origin.
            for (int i = 0; i < 5; i++) villagers.add(s.villager(2 * Math.cos(i * 1.25), 2 * Math.sin(i * 1.25)));
            // One tick is expected to be enough for the election. The returned lines are searched
            // below for the announcement.
            List<String> out = s.tick(1);
            SocietySystem soc = SocietySystem.getInstance();
            assertNotEquals(GovernmentType.ANARCHY, soc.getGovernment());
            UUID ruler = soc.getRulerId();
            // The ruler is found among the spawned villagers by matching its UUID, so the test can
            // read its name and then kill it.
            class_1646 rv = villagers.stream().filter(v -> v.method_5667().equals(ruler)).findFirst().orElseThrow();
            String name = TestServer.brain(rv).getVillagerName();
            assertTrue(out.stream().anyMatch(l -> l.contains(name + " has been elected leader")), out.toString());
            assertTrue(soc.getCouncilMembers().contains(ruler));

            // Damage of 100 from the player's source is expected to kill the ruler outright. The
            // checks right after it show that government, ruler and council seat are cleared in
            // the same call, before any tick.
            rv.method_64397(s.world(), s.world().method_48963().method_48802(s.player()), 100f);
            assertFalse(rv.method_5805());
            assertEquals(GovernmentType.ANARCHY, soc.getGovernment());
            assertNull(soc.getRulerId());
            assertFalse(soc.getCouncilMembers().contains(ruler));
            s.tick(1);
            // An immediate re-election on this tick would leave a government other than ANARCHY
            // and fail here.
            assertEquals(GovernmentType.ANARCHY, soc.getGovernment(), "re-elected at once, with no interregnum");
            int wait = soc.getElectionCooldown();
            // The cooldown must fall between 1 and 2399 ticks: an election is pending but has not
            // happened yet.
            assertTrue(wait > 0 && wait < 2400, "next election in " + wait + " ticks, not after the 2400-tick interregnum");
        }
    }

    @Test
    void aRulerWhoVanishesWithoutDyingLeavesOfficeAtTheNextCensus() {
        try (TestServer s = TestServer.start(runDir)) {
            List<class_1646> villagers = new ArrayList<>();
            for (int i = 0; i < 5; i++) villagers.add(s.villager(2 * Math.cos(i * 1.25), 2 * Math.sin(i * 1.25)));
            s.tick(1);
            SocietySystem soc = SocietySystem.getInstance();
            UUID ruler = soc.getRulerId();
            villagers.stream().filter(v -> v.method_5667().equals(ruler)).findFirst().orElseThrow().method_31472(); // despawned
            // 1200 ticks give the periodic census time to notice the missing ruler. Only a change
            // of ruler is checked, not who replaces it.
            s.tick(1200);
            assertNotEquals(ruler, soc.getRulerId(), "a villager no longer in the world still rules");
        }
    }

    @Test
    void aVillagerWonOverByTheFaithKeepsTheDevotionItEarnedAtRituals() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 v = s.villager(2, 0);
            s.tick(1);
            // Villagers are respawned until openness × 0.4 plus agreeableness × 0.3 exceeds 0.25.
            // For example, 0.5 and 0.3 give 0.2 + 0.09 = 0.29, which passes.
            while (TestServer.brain(v).getPersonality().getOpenness() * 0.4f
                    + TestServer.brain(v).getPersonality().getAgreeableness() * 0.3f <= 0.25f) { // receptive once distressed
                v.method_31472();
                v = s.villager(2, 0);
                s.tick(1);
            }
            VillagerBrain b = TestServer.brain(v);
            UUID id = v.method_5667();
            ReligionSystem faith = ReligionSystem.getInstance();
            faith.getDevotionMap().put(id, 0.6f); // earned at rituals before converting
            // Fear is retriggered every tick for up to 600 ticks, stopping as soon as the id
            // appears in the converted set.
            for (int i = 0; i < 600 && !faith.getConvertedSet().contains(id); i++) {
                b.getEmotionState().trigger(Emotion.FEAR, 1f);
                s.tick(1);
            }
            assertTrue(faith.getConvertedSet().contains(id));
            // Converting must not reset devotion below the 0.6 seeded before it.
            assertTrue(faith.getDevotion(id) >= 0.6f, "devotion " + faith.getDevotion(id));
        }
    }
}
