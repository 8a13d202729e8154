/*
 * Starts the mod as a user would, through the TestServer's console words such as "use", "hold" and
 * "stop" and through slash commands, and checks the welcome, right-click handling, the sneak gift,
 * a villager's mind across a restart, zombie kills, config reload and the operator gate. Villager
 * state is read straight from TestServer.brain. Each test owns its server, and the restart test
 * hands over from one server to the next.
 */
package com.example.startermod.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.VillagerBrain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1641;
import net.minecraft.class_1642;
import net.minecraft.class_1646;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started as a user starts it, through the console words and commands. */
class StartTest {
    @TempDir
    Path runDir;

    private static float disposition(class_1646 v, UUID player) {
        // The villager's overall disposition toward player; tests compare it before and after an
        // action.
        return TestServer.brain(v).getSocialNetwork().getOrCreate(player).getOverallDisposition();
    }

    @Test
    void welcomeReachesTheJoiningPlayer() {
        try (TestServer s = TestServer.start(runDir)) {
            assertTrue(s.player().getMessages().stream().anyMatch(m -> m.contains("Sapience is active")));
            assertTrue(s.printed().stream().anyMatch(l -> l.startsWith("New here? Type /sapience help")));
        }
    }

    @Test
    void rightClickIsAnsweredByTheBrainNotTheTradeScreen() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 v = s.villager(2, 0);
            // One tick first so the brain exists; "use" must then print a line starting with the
            // villager's name and ": " and open no trade screen.
            s.tick(1);
            List<String> out = s.run("use");
            String name = TestServer.brain(v).getVillagerName();
            assertTrue(out.stream().anyMatch(l -> l.startsWith(name + ": ")), out.toString());
            assertNull(s.player().openTradeScreenWith);
        }
    }

    @Test
    void sneakGiftOfBreadTakesOneAndWarmsTheVillager() {
        try (TestServer s = TestServer.start(runDir)) {
            class_1646 v = s.villager(2, 0);
            s.run("/give @s bread 5");
            s.run("hold bread");
            float before = disposition(v, s.player().method_5667());
            // Worked: with five bread held, one sneak-use leaves 4 in the held stack and raises
            // the disposition.
            s.run("use sneak");
            assertEquals(4, s.player().method_6047().method_7947());
            assertTrue(disposition(v, s.player().method_5667()) > before);
        }
    }

    @Test
    void aVillagersMindSurvivesStopAndRestart() {
        // Not in try-with-resources: "stop" ends this server, and restart() returns the one the
        // try below closes.
        TestServer s = TestServer.start(runDir);
        class_1646 v = s.villager(2, 0);
        s.tick(5);
        s.run("/give @s bread");
        s.run("hold bread");
        s.run("use sneak");
        UUID id = v.method_5667(), player = s.player().method_5667();
        String name = TestServer.brain(v).getVillagerName();
        float liking = disposition(v, player);
        s.run("stop");
        try (TestServer again = s.restart()) {
            // Looks the villager up by its UUID in the restarted world.
            class_1297 loaded = again.world().method_14190(id);
            assertTrue(loaded instanceof class_1646);
            VillagerBrain brain = TestServer.brain((class_1646) loaded);
            assertEquals(name, brain.getVillagerName());
            assertNotNull(brain.getSocialNetwork().get(player));
            // Compared within 1e-4, as the value went through a save and a load.
            assertEquals(liking, disposition((class_1646) loaded, player), 1e-4);
        }
    }

    @Test
    void aZombieKillLeavesNoZombieVillager() {
        try (TestServer s = TestServer.start(runDir)) {
            assertTrue(SapienceConfig.get().preventZombieConversion);
            s.run("/gamemode creative"); // the zombie goes for the villager, not the player
            class_1646 v = s.villager(2, 0);
            v.method_6033(1f);
            s.run("/summon zombie ~1.5 ~ ~");
            // Ticks one at a time, up to 100, and stops as soon as the villager dies.
            for (int i = 0; i < 100 && v.method_5805(); i++) s.tick(1);
            assertFalse(v.method_5805());
            assertTrue(v.method_6065() instanceof class_1642);
            // Forty more ticks give any conversion time to appear before every entity is checked
            // against class_1641.
            s.tick(40);
            for (class_1297 e : s.world().method_27909()) assertFalse(e instanceof class_1641);
        }
    }

    @Test
    void reloadRereadsAChangedConfig() throws Exception {
        try (TestServer s = TestServer.start(runDir)) {
            Files.createDirectories(runDir.resolve("config"));
            Files.writeString(runDir.resolve("config/sapience.json"), "{\"configVersion\": 2, \"speechRadius\": 7}");
            assertTrue(s.run("/sapience reload").contains("Sapience config reloaded."));
            assertEquals(7, SapienceConfig.get().speechRadius);
            Files.writeString(runDir.resolve("config/sapience.json"), "{\"configVersion\": 2}");
            s.run("/sapience reload"); // back to the defaults for the other tests
            assertEquals(16, SapienceConfig.get().speechRadius);
        }
    }

    @Test
    void sapienceRefusesOperatorSubcommandsWithoutPermission2() {
        try (TestServer s = TestServer.start(runDir)) {
            // At level 0 the reload subcommand is not offered, so the dispatcher rejects it as an
            // argument; testbed also errors, while version still answers.
            s.player().setPermissionLevel(0);
            List<String> out = s.run("/sapience reload");
            assertTrue(out.contains("[error] Incorrect argument for command"), out.toString());
            assertFalse(out.contains("Sapience config reloaded."));
            assertTrue(s.run("/sapience testbed").get(0).startsWith("[error]"));
            assertTrue(s.run("/sapience version").get(0).startsWith("Sapience v"));
        }
    }
}
