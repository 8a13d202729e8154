/*
 * Runs /sapience debug and probe subcommands as the operator player on a TestServer: the self-test
 * with two villagers, the testbed sleeper through a forced meal and waking, the probes' integer
 * results on a farm, and the replies when no villager is present or near. Each test starts its own
 * server in try-with-resources on a fresh directory, and brain state is read straight from
 * SmartVillagerManager.
 */
package com.example.startermod.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.startermod.host.TestServer;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.needs.NeedType;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2168;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The brain's debug API through /sapience as the mod registers it, run by the operator player. */
class SapienceCommandsTest {
    @TempDir
    Path dir;

    @Test
    void selftestPassesEveryCheck() {
        try (TestServer s = TestServer.start(dir)) {
            s.villager(2, 0);
            s.villager(-3, 1); // the griever and consoler checks need a neighbour
            // Five ticks give both villagers brains before the self-test reads them.
            s.tick(5);
            List<String> out = s.run("/sapience selftest");
            assertTrue(out.contains("[Self-test] 12 passed, 0 failed"), out.toString());
        }
    }

    @Test
    void probesSucceedDrainedVillagersEatAndTheTestbedNapEnds() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("/sapience testbed");
            s.tick(1);
            // After one tick the testbed holds a sleeping villager; orElseThrow fails the test if
            // none is.
            VillagerBrain sleeper = SmartVillagerManager.getInstance().getAllBrains().stream()
                    .filter(b -> b.getCurrentState().equals("sleeping")).findFirst().orElseThrow();
            assertEquals("Asked to sleep, so I will", sleeper.getReasoning().get(0)); // what /villager shows as its thought
            // The count of 6 is every villager the testbed made, the sleeper included.
            assertEquals(List.of("Drained HUNGER + gave bread on 6 villager(s)."), s.run("/sapience drainhunger"));
            s.tick(40);
            for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                // Forty ticks after the drain and bread, every brain's hunger satisfaction must be
                // above 0.3; the message names any that is not, with its state.
                assertTrue(b.getNeedSystem().getSatisfaction(NeedType.HUNGER) > 0.3f, b.getVillagerName() + " " + b.getCurrentState());
            }
            assertEquals("sleeping", sleeper.getCurrentState()); // back down after the meal
            s.tick(2500); // the testbed's nap lasts 2400 ticks (its meals pause it), and it is broad day
            assertNotEquals("sleeping", sleeper.getCurrentState());
            // Once awake, the reasoning log must hold a "Decision: " entry rather than only the
            // sleep order.
            assertTrue(sleeper.getReasoning().stream().anyMatch(r -> r.startsWith("Decision: ")), sleeper.getReasoning().toString());

            s.run("/sapience farm");
            s.tick(5);
            for (String probe : List.of("kindtest", "lodgathertest", "lodresttest", "velocitytest")) {
                // The dispatcher returns the command's int result, which printed lines do not
                // show; each probe must return 1 once the farm has villagers.
                assertEquals(1, s.server().getCommandDispatcher().execute("sapience " + probe, class_2168.ofPlayer(s.player())), probe);
            }
        }
    }

    @Test
    void probesSaySoWhenNoVillagerIsThereOrNear() {
        try (TestServer s = TestServer.start(dir)) {
            assertEquals(List.of("No villager near the command position."), s.run("/sapience socialfreeze"));
            assertEquals(List.of("[error] No villager brains active."), s.run("/sapience bubbletest"));
            assertEquals(List.of("[error] KINDTEST_KNOWSKIND=-1 (need >=2 living villagers)"), s.run("/sapience kindtest"));
            // Each entry holds the subcommand and its error key; "lodresttest LODREST=-999 "
            // splits into "lodresttest" and "LODREST=-999", and the check puts the space back,
            // matching "[error] LODREST=-999 ".
            for (String probe : List.of("lodgathertest LODGATHER=-1 ", "lodresttest LODREST=-999 ", "velocitytest VELTEST_HS=-1 ")) {
                List<String> out = s.run("/sapience " + probe.split(" ")[0]);
                assertTrue(out.size() == 1 && out.get(0).startsWith("[error] " + probe.split(" ")[1] + " "), out.toString());
            }

            s.villager(2, 0);
            // The far teleport puts the villager outside both the 24-block watch range and the
            // 16-block self-test range, and mine and drainhunger then find 0 villagers.
            s.run("/tp @s 5000 -60 5000");
            assertEquals(List.of("[error] No villager within 24 blocks to watch."), s.run("/sapience watch"));
            assertEquals(List.of("[error] No villager within 16 blocks. Run /sapience testbed first, then stand near one."),
                    s.run("/sapience selftest"));
            assertEquals(List.of("Forced 0 villager(s) to mine for ~60s."), s.run("/sapience mine"));
            assertEquals(List.of("Drained HUNGER + gave bread on 0 villager(s)."), s.run("/sapience drainhunger"));
            assertEquals(List.of("[error] Unknown blueprint type: nonsense"), s.run("/sapience buildtype nonsense"));
        }
    }
}
