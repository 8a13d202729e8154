/*
 * Drives villager brains on a started TestServer and checks them end to end: a brain saved and
 * loaded again, grudges and apologies, eating from the pack, sleep releasing a consoling claim,
 * evening chat, level-of-detail throttling and fear of fire. The last test checks the static rule
 * methods at their boundaries without a server. Each server test starts its own server on the
 * per-test folder in try-with-resources, so the server is closed even when an assertion fails.
 * Tests that flip a SapienceConfig flag put it back in a finally block, so later code sees the
 * original value.
 */
package com.example.startermod.villager.brain;

import static com.example.startermod.host.TestServer.brain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.host.TestServer;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.psychology.PsychologySystem.GriefStage;
import com.example.startermod.villager.social.Relationship;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The villager brain as the started server runs it, through the mixin-equipped villagers. */
class VillagerBrainTest {
    /**
     * JUnit gives each test its own empty folder, so no world or config carries over from one test
     * to the next.
     */
    @TempDir
    Path dir;

    /** The villager's NBT read into a fresh villager with another UUID (so nothing comes back from the UUID's seed). */
    private static class_1646 reload(TestServer s, class_2487 nbt) {
        // The personality is seeded from the UUID, so a new id makes sure that any match with the
        // original comes from the saved NBT and not from reseeding.
        nbt.method_25927("UUID", UUID.randomUUID());
        // Dropping the custom name means the name comparison below cannot pass through the
        // entity's custom name alone.
        nbt.method_10551("CustomName");
        class_1646 copy = class_1299.field_6077.create(s.world());
        // The whole entity is read here, including the brain data kept under the sapience_brain
        // key.
        copy.method_5651(nbt);
        return copy;
    }

    @Test
    void aSavedBrainComesBackWholeAndACorruptOneDoesNotStopLoading() {
        try (TestServer s = TestServer.start(dir)) {
            class_1646 v = s.villager(2, 0);
            // One tick lets the new villager run once before the gift reaches it.
            s.tick(1);
            s.run("/give @s bread");
            s.run("hold bread");
            s.run("use sneak"); // a relationship and a memory of the gift
            VillagerBrain b = brain(v);
            UUID player = s.player().method_5667();
            // Comparing two empty memory banks would pass trivially, so the test first makes sure
            // there is something to carry through the save.
            assertTrue(b.getMemoryBank().getTotalMemoryCount() > 0);

            // Saves v to a fresh compound and loads it into a new villager whose UUID differs from
            // v's.
            class_1646 copy = reload(s, v.method_5647(new class_2487()));
            VillagerBrain r = brain(copy);
            assertEquals(b.getVillagerName(), r.getVillagerName());
            // The serialized forms cover every saved field at once, while the getter checks below
            // confirm that the loaded objects read back the same values.
            assertEquals(b.getPersonality().toNbt(), r.getPersonality().toNbt());
            assertEquals(b.getGenome().toNbt(), r.getGenome().toNbt());
            assertEquals(b.getPersonality().getAgreeableness(), r.getPersonality().getAgreeableness());
            assertEquals(b.getGenome().getHue(), r.getGenome().getHue());
            assertEquals(b.getMemoryBank().toNbt(), r.getMemoryBank().toNbt());
            assertEquals(b.getMemoryBank().getTotalMemoryCount(), r.getMemoryBank().getTotalMemoryCount());
            assertEquals(b.getSocialNetwork().toNbt(), r.getSocialNetwork().toNbt());
            // The relationship created by the gift is keyed by the player's UUID and must come
            // back with the same disposition, to within float tolerance.
            assertEquals(b.getSocialNetwork().get(player).getOverallDisposition(),
                    r.getSocialNetwork().get(player).getOverallDisposition(), 1e-6);

            // This is a second save, because reload already rewrote the first compound's UUID and
            // removed its name.
            class_2487 nbt = v.method_5647(new class_2487());
            // Only the brain's follow field is given a value that cannot be parsed as a UUID, so
            // any failure to load comes from the brain data alone.
            nbt.method_10562("sapience_brain").method_10582("follow", "not a uuid");
            class_1646 broken = reload(s, nbt);
            assertEquals(v.method_23317(), broken.method_23317(), 1e-9); // the rest of the entity still loaded
            // Right after loading, the corrupt brain data has left the copy with no brain, while
            // its position was still restored.
            assertFalse(((ISmartVillager) (Object) broken).hasSmartBrain());
            // Adding the copy to the world lets the server tick it, and the brain is created on
            // that tick.
            s.world().method_8649(broken);
            s.tick(1);
            assertTrue(((ISmartVillager) (Object) broken).hasSmartBrain()); // a fresh mind on its next tick
            // The new brain has no relationship with the player, so nothing from the broken save
            // got into it.
            assertNull(brain(broken).getSocialNetwork().get(player));
        }
    }

    @Test
    void giftsWarmAHitStartsAGraceCappedGrudgeAndARefusedApologyKeepsIt() {
        try (TestServer s = TestServer.start(dir)) {
            class_1646 v = s.villager(2, 0);
            // Each rejected villager is replaced by a new spawn whose random UUID reseeds its
            // personality. The loop ends only with a villager whose agreeableness is below 0.5.
            while (brain(v).getPersonality().getAgreeableness() >= 0.5f) { // one a sword blow would anger past the cap
                v.method_31472();
                v = s.villager(2, 0);
            }
            s.tick(1);
            VillagerBrain b = brain(v);
            UUID player = s.player().method_5667();
            s.run("/give @s bread 3");
            s.run("hold bread");
            // getOrCreate gives a starting disposition before any gift, so the first gift has a
            // baseline to beat.
            float liking = b.getSocialNetwork().getOrCreate(player).getOverallDisposition();
            // Each of the three gifts must raise the disposition strictly above the previous
            // value, so warmth keeps growing after the first gift.
            for (int i = 0; i < 3; i++) {
                s.run("use sneak");
                float now = b.getSocialNetwork().get(player).getOverallDisposition();
                assertTrue(now > liking, "gift " + i + ": " + liking + " -> " + now);
                liking = now;
            }
            // The first-hit limit checked below depends on tutorial mode, so the test asserts that
            // the mode is on instead of assuming it.
            assertTrue(SapienceConfig.get().tutorialMode);
            s.run("/give @s iron_sword");
            s.run("hold iron_sword");
            s.run("attack");
            float grudge = b.getPsychologySystem().getGrudge(player);
            // A first sword blow must leave a grudge that is above zero and no greater than 0.3.
            assertTrue(grudge > 0f && grudge <= 0.3f, "first-hit grudge " + grudge);

            // The apology check below expects the grudge to be exactly 0.9.
            // pureRulesHoldAtTheirEdges shows that agreeableness 1 still forgives 0.84 but refuses
            // 0.86, so 0.9 is refused.
            b.debugAddGrudge(player, 0.9f); // beyond what even the most agreeable forgives
            // With an empty hand, the sneaking use that gave bread now only speaks.
            s.run("hold nothing");
            List<String> out = s.run("use sneak");
            assertTrue(out.stream().anyMatch(l -> l.endsWith("Words won't undo it.")), out.toString());
            // A refused apology leaves the grudge exactly where it was.
            assertEquals(0.9f, b.getPsychologySystem().getGrudge(player), 1e-6);
        }
    }

    @Test
    void aHungryVillagerEatsFromItsPackAndRawWheatWillDo() {
        try (TestServer s = TestServer.start(dir)) {
            class_1646 v = s.villager(2, 0);
            s.tick(1);
            VillagerBrain b = brain(v);
            NeedSystem needs = b.getNeedSystem();
            // satisfy takes a change, not a target, so adding 0.3 minus the current value sets
            // hunger to 0.3. For example, a current value of 0.8 gets a change of -0.5.
            needs.satisfy(NeedType.HUNGER, 0.3f - needs.getSatisfaction(NeedType.HUNGER)); // hungry, not yet starving
            // Two units of one food item go into the villager's own pack.
            b.getInventory().addOrDrop(new class_1799(class_1802.field_8229, 2));
            // After 100 ticks, hunger must be above 0.4 and at least one of the two items must be
            // gone.
            s.tick(100);
            assertTrue(needs.getSatisfaction(NeedType.HUNGER) > 0.4f, "hunger " + needs.getSatisfaction(NeedType.HUNGER));
            assertTrue(b.getInventory().countItem(class_1802.field_8229) < 2);

            // Removing that food leaves wheat as the only thing the villager can eat.
            b.getInventory().removeItem(class_1802.field_8229, 2);
            // Lowers hunger satisfaction by a whole unit.
            needs.satisfy(NeedType.HUNGER, -1f);
            b.getInventory().addOrDrop(new class_1799(class_1802.field_8861, 2)); // only the harvest's wheat
            s.tick(40);
            // After 40 ticks, exactly one wheat must have been eaten and hunger must be at least
            // 0.2.
            assertTrue(needs.getSatisfaction(NeedType.HUNGER) >= 0.2f, "hunger " + needs.getSatisfaction(NeedType.HUNGER));
            assertEquals(1, b.getInventory().countItem(class_1802.field_8861));
        }
    }

    @Test
    void aVillagerGoingToSleepLeavesAGrieversSeatFreeForAnotherConsoler() {
        try (TestServer s = TestServer.start(dir)) {
            class_1646 kind = s.villager(2, 0);
            // Villagers are respawned until agreeableness plus sociability is above 0.6.
            while (brain(kind).getPersonality().getAgreeableness() + brain(kind).getPersonality().getSociability() <= 0.6f) {
                kind.method_31472();
                kind = s.villager(2, 0);
            }
            class_1646 g = s.villager(3, 0);
            // Repeated gifts of weight 3 raise kind's disposition toward g to at least 0.65.
            Relationship r = brain(kind).getSocialNetwork().getOrCreate(g.method_5667());
            while (r.getOverallDisposition() < 0.65f) r.onGift(3f);
            // Grief at 0.85 gives kind a villager to console.
            brain(g).getPsychologySystem().beginGrief(0.85f);
            s.run("/time set midnight");
            // Midnight together with drained rest sends kind to sleep, which the goal check
            // confirms.
            brain(kind).debugDrainRest();
            s.tick(20);
            assertEquals(Goal.Type.SLEEP, brain(kind).getCurrentGoal().getType());
            // The question is asked for a fresh random UUID, so any claim at all on g's position
            // would count. After kind goes to sleep, no one may hold that claim.
            assertFalse(TaskClaimRegistry.get().isClaimedByOther(g.method_24515(), UUID.randomUUID(), s.world().method_8510()));
        }
    }

    @Test
    void inTheEveningTwoVillagersWhoLikeEachOtherSeekEachOtherOutAndChat() {
        try (TestServer s = TestServer.start(dir)) {
            // b starts 6 blocks from a, so the pair must move toward each other before they can
            // chat.
            class_1646 a = s.villager(2, 0), b = s.villager(8, 0);
            while (brain(a).getPersonality().getAgreeableness() < 0.3f) { // not a prickly pair
                a.method_31472();
                a = s.villager(2, 0);
            }
            Relationship ab = brain(a).getSocialNetwork().getOrCreate(b.method_5667());
            Relationship ba = brain(b).getSocialNetwork().getOrCreate(a.method_5667());
            ab.onGift(1f); // fond, not yet sweet on each other
            ba.onGift(1f);
            // These starting affections are the baseline that the evening must raise.
            float fondA = ab.getAffection(), fondB = ba.getAffection();
            brain(a).getNeedSystem().satisfy(NeedType.SOCIAL, 1f); // no loneliness: only the schedule sends them
            brain(b).getNeedSystem().satisfy(NeedType.SOCIAL, 1f);
            // After setting the time to 11000, 300 ticks must raise both affections.
            s.run("/time set 11000");
            s.tick(300);
            assertTrue(ab.getAffection() > fondA && ba.getAffection() > fondB,
                    fondA + " -> " + ab.getAffection() + ", " + fondB + " -> " + ba.getAffection());
        }
    }

    @Test
    void backgroundVillagersKeepWorkingAndRestingWhileDormantOrDisabledOnesStandStill() {
        try (TestServer s = TestServer.start(dir)) {
            // The testbed and farm commands set up villagers; the first brain found working
            // becomes the subject, and orElseThrow fails the test if none is working.
            s.run("/sapience testbed");
            s.run("/time set 18000");
            s.run("/sapience farm");
            s.tick(5);
            VillagerBrain worker = SmartVillagerManager.getInstance().getAllBrains().stream()
                    .filter(b -> b.getGatheringSystem().isWorking()).findFirst().orElseThrow();
            NeedSystem needs = worker.getNeedSystem();
            worker.debugDrainRest();
            needs.satisfy(NeedType.REST, 0.3f); // tired, not exhausted: only the night lets it rest off camera
            worker.debugLodDistOverride = 60; // BACKGROUND: within simulationDistance (96), beyond half of it
            // A rise in the lifetime gather count over the 40 ticks shows that work went on while
            // the worker was in the background.
            long work = worker.getGatheringSystem().getLifetimeGatherTicks();
            s.tick(40);
            assertTrue(worker.getGatheringSystem().getLifetimeGatherTicks() > work);
            // Rest must climb above the 0.3 it was set to.
            assertTrue(needs.getSatisfaction(NeedType.REST) > 0.3f, "rest " + needs.getSatisfaction(NeedType.REST));

            worker.debugLodDistOverride = 200; // DORMANT
            float hunger = needs.getSatisfaction(NeedType.HUNGER);
            work = worker.getGatheringSystem().getLifetimeGatherTicks();
            s.tick(40);
            // While dormant, hunger and the gather count must stay exactly as they were.
            assertEquals(hunger, needs.getSatisfaction(NeedType.HUNGER));
            assertEquals(work, worker.getGatheringSystem().getLifetimeGatherTicks());

            // With the override set to -1, the freeze checked below is tested with only the
            // enabled flag turned off.
            worker.debugLodDistOverride = -1;
            SapienceConfig.get().enabled = false;
            // The finally block turns the global flag back on even if the assertion fails.
            try {
                s.tick(40);
                assertEquals(hunger, needs.getSatisfaction(NeedType.HUNGER));
            } finally {
                SapienceConfig.get().enabled = true;
            }
        }
    }

    @Test
    void aFireOverheadIsFeltThoughAnotherBurnsInTheScansFarCorner() {
        try (TestServer s = TestServer.start(dir)) {
            class_1646 v = s.villager(2, 0, new UUID(0, 9)); // personality seeded from the id: quick to feel (reactivity 0.65)
            s.tick(1);
            class_2338 at = v.method_24515();
            // Centres the villager on its block, so the ring of blocks placed next fits closely
            // around it.
            v.method_5808(at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5, 0f, 0f);
            for (int[] side : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) { // penned in, so the scan stays put
                // Each side gets a wall two blocks high, at y offsets 0 and 1 from the villager's
                // block.
                for (int y = 0; y <= 1; y++) s.world().method_8501(at.method_10069(side[0], y, side[1]), class_2246.field_10340.method_9564());
            }
            // The far-corner fire checks that finding a fire it cannot reach does not end the scan
            // before the overhead one.
            s.world().method_8501(at.method_10069(-4, -1, -4), class_2246.field_10036.method_9564()); // scanned first, out of reach
            // This fire is two blocks straight above the villager's block.
            s.world().method_8501(at.method_10069(0, 2, 0), class_2246.field_10036.method_9564());
            float fear = 0f;
            // Fear can fade, so the loop keeps the highest intensity over 400 single ticks instead
            // of reading it only at the end.
            for (int i = 0; i < 400; i++) {
                s.tick(1);
                fear = Math.max(fear, brain(v).getEmotionState().getIntensity(Emotion.FEAR));
            }
            // A peak fear above 0.1 shows that the overhead fire was felt.
            assertTrue(fear > 0.1f, "fear " + fear);
        }
    }

    @Test
    void pureRulesHoldAtTheirEdges() {
        // The first argument widens the grudge that can be forgiven. At 0 the limit lies between
        // 0.24 and 0.25, and at 1 it lies between 0.84 and 0.86. A zero grudge is refused.
        assertFalse(VillagerBrain.apologyAccepted(1f, 0f)); // nothing to forgive
        assertTrue(VillagerBrain.apologyAccepted(0f, 0.24f));
        assertFalse(VillagerBrain.apologyAccepted(0f, 0.25f));
        assertTrue(VillagerBrain.apologyAccepted(1f, 0.84f));
        assertFalse(VillagerBrain.apologyAccepted(1f, 0.86f));

        SapienceConfig cfg = SapienceConfig.get();
        boolean following = cfg.enableFollowing;
        try {
            // With following turned off, even the strongest case is refused.
            cfg.enableFollowing = false;
            assertFalse(VillagerBrain.eligibleToFollow(1f, 0f));
            cfg.enableFollowing = true;
            // The first argument must reach 0.5 and the second must stay below 0.15: (0.5, 0.149)
            // passes, while 0.49 or 0.15 fails.
            assertTrue(VillagerBrain.eligibleToFollow(0.5f, 0.149f));
            assertFalse(VillagerBrain.eligibleToFollow(0.49f, 0f));
            assertFalse(VillagerBrain.eligibleToFollow(1f, 0.15f));
        } finally {
            cfg.enableFollowing = following;
        }

        // The worked cases are (-1, 1) scoring 0.6, (2, 1) scoring 1 and (1, 0) scoring 0.
        // Distress weighs more than liking.
        assertEquals(0.6f, VillagerBrain.consoleScore(-1f, 1f), 1e-6); // an enemy in distress still counts
        assertEquals(1f, VillagerBrain.consoleScore(2f, 1f), 1e-6);
        assertEquals(0f, VillagerBrain.consoleScore(1f, 0f), 1e-6);
        assertTrue(VillagerBrain.consoleScore(0f, 0.8f) > VillagerBrain.consoleScore(1f, 0.4f)); // deeper distress first

        // NONE weighs 0. Every stage weighs no more than DEPRESSION, and every stage other than
        // NONE weighs at least as much as ACCEPTANCE.
        assertEquals(0f, VillagerBrain.griefStageWeight(GriefStage.NONE));
        for (GriefStage g : GriefStage.values()) {
            assertTrue(VillagerBrain.griefStageWeight(g) <= VillagerBrain.griefStageWeight(GriefStage.DEPRESSION));
            if (g != GriefStage.NONE) assertTrue(VillagerBrain.griefStageWeight(g) >= VillagerBrain.griefStageWeight(GriefStage.ACCEPTANCE));
        }
    }
}
