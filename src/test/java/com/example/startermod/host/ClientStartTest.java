/*
 * Starts the game client in this JVM on a temporary run directory, loads a save and summons a
 * villager, then checks what the renderers recorded after a tick: a helmet in the armour layer,
 * the gene tint on the head and a held item. Two tests instead launch the client in a child JVM
 * with the visual harness on, wait for it to quit, and read the per-frame JSON lines it wrote to
 * screenshots/vh-manifest.jsonl. Config flags set for a test are restored in finally so later
 * tests start from defaults.
 */
package com.example.startermod.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.ISmartVillager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_630;
import net.minecraft.class_811;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client start draws each villager through the renderer's layers; the visual harness runs to its end. */
class ClientStartTest {
    @TempDir
    Path runDir;

    /** The client started on runDir, joined to saves/test through its integrated-server loader, with a villager near. */
    private Main.Client join() throws Exception {
        // The loader opens saves/test, so the folder must exist first.
        Files.createDirectories(runDir.resolve("saves/test"));
        Main.Client c = Main.open(runDir, line -> {});
        // The callback fails the test if the save does not load.
        c.client().method_41735().method_57784("test", () -> fail("the save did not load"));
        c.run("/summon villager ~2 ~ ~");
        // One tick brings the summoned villager into the client world, where villager(c) looks for
        // it.
        c.tick(1);
        return c;
    }

    private static class_1646 villager(Main.Client c) {
        // Returns the first villager in the client world's entity iteration; with none, the test
        // fails.
        for (class_1297 e : c.client().field_1687.method_18112()) if (e instanceof class_1646 v) return v;
        throw new AssertionError("no villager in the client world");
    }

    @Test
    void aWornHelmetReachesTheArmourLayer() throws Exception {
        try (Main.Client c = join()) {
            class_1799 helmet = new class_1799(class_1802.field_8743);
            villager(c).method_5673(class_1304.field_6169, helmet);
            c.tick(1);
            // Compared with == so only a draw of this exact stack counts, and that draw must show
            // the head part alone.
            assertTrue(c.renderContext().method_64072().draws.stream()
                .anyMatch(d -> d.stack() == helmet && d.visibleParts().equals(List.of("head"))));
        }
    }

    @Test
    void genesTintTheHeadOverlayInTheirHue() throws Exception {
        // Set before join so the client starts with gene colours on.
        SapienceConfig.get().enableGeneColors = true;
        try (Main.Client c = join()) {
            ((ISmartVillager) (Object) villager(c)).setSapienceGenes(0x1540);
            class_630 head = c.villagerRenderer().getModel().method_2838();
            // Cleared so only the draws of the next tick are checked.
            head.draws.clear();
            c.tick(1);
            // Worked: hue 0x40/255 ≈ 0.251, saturation 0.65, brightness 0.90; the mask drops the
            // top byte HSBtoRGB sets and keeps the 24 colour bits.
            int rgb = Color.HSBtoRGB(0x40 / 255f, 0.65f, 0.90f) & 0xFFFFFF; // the hue of the low gene byte
            // Exactly one draw, its colour 0x99 in the top byte over that RGB, drawn into the
            // entity_translucent layer.
            assertEquals(List.of(0x99000000 | rgb), head.draws.stream().map(class_630.Draw::color).toList());
            assertEquals("entity_translucent", ((Main.Client.Buffer) head.draws.get(0).vertices()).layer().name);
        } finally {
            SapienceConfig.get().enableGeneColors = false;
        }
    }

    @Test
    void aHeldItemIsDrawnInTheVillagersHand() throws Exception {
        SapienceConfig.get().enableHeldItems = true;
        try (Main.Client c = join()) {
            class_1799 bread = new class_1799(class_1802.field_8229);
            villager(c).method_6122(class_1268.field_5808, bread);
            c.tick(1);
            // The item renderer must record a draw of this exact bread stack in mode
            // class_811.field_4320.
            assertTrue(c.client().method_1480().draws.stream().anyMatch(d -> d.stack() == bread && d.mode() == class_811.field_4320));
        } finally {
            SapienceConfig.get().enableHeldItems = false;
        }
    }

    /** The README's client command with the harness on and these options, in its own JVM (the harness arms once per client); its manifest lines. */
    private List<String> harness(String... options) throws Exception {
        Files.createDirectories(runDir.resolve("saves/vh-stage"));
        // The child gets this JVM's -javaagent argument; orElseThrow fails when the test JVM has
        // none.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
            .filter(a -> a.startsWith("-javaagent:")).findFirst().orElseThrow();
        // Two frames, so the manifest must hold two lines.
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                "-Dsapience.visualharness=true", "-Dsapience.vh.frames=2", "-Dsapience.vh.interval=10"));
        command.addAll(List.of(options));
        // Prefers the surefire test class path and falls back to java.class.path.
        command.addAll(List.of("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                Main.class.getName()));
        Process p = new ProcessBuilder(command)
            .directory(runDir.toFile()).redirectErrorStream(true).redirectOutput(runDir.resolve("client.log").toFile()).start();
        // Waits up to 120 seconds, then kills the child either way so a hung client cannot outlive
        // the test; the timeout is asserted only after.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended, "the harness did not quit the client");
        return Files.readAllLines(runDir.resolve("screenshots/vh-manifest.jsonl"));
    }

    @Test
    void theHarnessWritesAManifestLinePerFrameNamingTheVillagersNearTheCamera() throws Exception {
        // A 40-tick warmup; the two frames give vh-00000-POV.png, vh-00001-POV.png and two
        // manifest lines, each listing six villagers with a non-blank name and a felt field.
        List<String> lines = harness("-Dsapience.vh.warmup=40");
        Path shots = runDir.resolve("screenshots");
        assertTrue(Files.exists(shots.resolve("vh-00000-POV.png")) && Files.exists(shots.resolve("vh-00001-POV.png")));
        assertEquals(2, lines.size());
        for (String line : lines) {
            List<JsonElement> near = JsonParser.parseString(line).getAsJsonObject().getAsJsonArray("villagers").asList();
            assertEquals(6, near.size(), line); // the testbed's six
            for (JsonElement v : near) {
                assertTrue(!v.getAsJsonObject().get("name").getAsString().isBlank() && v.getAsJsonObject().has("felt"), line);
            }
        }
    }

    /** The showcase rig's close poses aim from the camera's eye, 1.62 above its feet, at the subject's face. */
    @Test
    void theShowcaseCameraLooksTheSubjectInTheFace() throws Exception {
        List<String> lines = harness("-Dsapience.vh.warmup=150", "-Dsapience.vh.scene=showcase");
        JsonObject frame = JsonParser.parseString(lines.get(0)).getAsJsonObject();
        JsonObject cam = frame.getAsJsonObject("camera");
        assertEquals("FACE", frame.get("pose").getAsString());
        double cx = cam.get("x").getAsDouble(), cz = cam.get("z").getAsDouble();
        // The subject is the villager nearest the camera on the horizontal plane.
        JsonObject subject = frame.getAsJsonArray("villagers").asList().stream().map(JsonElement::getAsJsonObject)
            .min(java.util.Comparator.comparingDouble(v -> Math.hypot(v.get("x").getAsDouble() - cx, v.get("z").getAsDouble() - cz)))
            .orElseThrow();
        double horizontal = Math.hypot(subject.get("x").getAsDouble() - cx, subject.get("z").getAsDouble() - cz);
        // Worked: camera and subject at the same y give drop 1.62 - 1.45 = 0.17; two blocks away
        // the expected pitch is atan2(0.17, 2) ≈ 4.86 degrees, and the camera's must be within 3.
        double drop = cam.get("y").getAsDouble() + 1.62 - (subject.get("y").getAsDouble() + 1.45);
        assertEquals(Math.toDegrees(Math.atan2(drop, horizontal)), cam.get("pitch").getAsDouble(), 3.0, lines.get(0));
    }
}
