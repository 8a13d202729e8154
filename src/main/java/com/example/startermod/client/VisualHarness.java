package com.example.startermod.client;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.emotion.Emotion;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.lwjgl.glfw.GLFW;

/**
 * End-to-end visual + state verification harness for Sapience.
 * Activated by the {@code sapience.visualharness} JVM flag.
 *
 * <h2>What it does</h2>
 * <ol>
 *   <li>Loads the named save directly (no title-screen driving).</li>
 *   <li>Stages the world: relocates the player and sets the time to day.</li>
 *   <li>Dispatches {@code /sapience <scene>} to spawn a fresh cluster.</li>
 *   <li>Every {@code sapience.vh.interval} client ticks:
 *       <ul>
 *         <li>Takes a named screenshot: {@code vh-<frame>-<pose>.png}.</li>
 *         <li>Dumps a per-villager state manifest line to
 *             {@code screenshots/vh-manifest.jsonl} on the server thread.</li>
 *       </ul>
 *   </li>
 *   <li>Once the camera rig is engaged, repositions the camera every tick
 *       (spectator mode, one pose per frame).</li>
 * </ol>
 *
 * <h2>System properties (JVM flags)</h2>
 * <ul>
 *   <li>{@code sapience.visualharness} -- master switch (set to "true" to activate).</li>
 *   <li>{@code sapience.vh.world=vh-stage} -- save-directory name to load.</li>
 *   <li>{@code sapience.vh.interval=30}  -- client ticks between shots.</li>
 *   <li>{@code sapience.vh.frames=24}    -- total frames to capture.</li>
 *   <li>{@code sapience.vh.warmup=80}    -- client ticks in the world to wait before first shot.</li>
 *   <li>{@code sapience.vh.stage=true}   -- run the staging and scene commands.</li>
 *   <li>{@code sapience.vh.selftest=true}-- also run {@code /sapience selftest} so the
 *       selftest report goes to the log.</li>
 * </ul>
 */
public final class VisualHarness {

    private VisualHarness() {}

    // ---- per-session state
    private static int frameIdx = 0;
    private static int menuTicks = 0;
    /**
     * All state is static and is never reset, so there is one harness session per JVM.
     */
    private static int worldTicks = 0;
    private static boolean worldLoadRequested = false;
    private static boolean done = false;

    // Local-player center captured once in the world (opaque MC Vec3 -- store doubles)
    private static double cx, cy, cz;
    private static boolean centerSet = false;
    private static boolean spectator = false;

    // Camera poses (dx, dy, dz, yaw degrees, pitch degrees) each offset from the captured center.
    // Positive dx = east, +dz = south; yaw 0=south,90=west,180=north,270=east (MC convention).
    // Testbed wide poses.
    private static final double[][] POSES = {
        {  0,  7, 14, 180, 22 },   // S: high oblique
        {-14,  7,  0, 270, 22 },   // W
        {  0,  7,-14,   0, 22 },   // N
        { 14,  7,  0,  90, 22 },   // E
        {  0, 22,  0.1, 0, 88 },   // TOP: straight down
        {  5,  2,  5, 135,  8 },   // CLOSE: SE corner at eye level
    };
    /**
     * Names must stay index-aligned with POSES, since both are picked with the same frameIdx
     * modulo.
     */
    private static final String[] POSE_NAMES = { "S", "W", "N", "E", "TOP", "CLOSE" };

    // Showcase/closeup poses: each offset from the chosen villager so the subject fills the frame.
    // Yaw and pitch are computed toward the subject; the last two entries are only used without one.
    private static final double[][] POSES_SHOWCASE = {
        {  0, 1.4, -1.6,    0, 0 },   // FACE: close frontal
        {  0, 1.4, -3.5,    0, 0 },   // PORTRAIT: slightly back
        {  2.2, 1.4, -2.6,  0, 0 },   // 3Q: off-axis
        {  5,  3,  -8,      0, 0 },   // SCENE: wide
    };
    /**
     * Names must stay index-aligned with POSES_SHOWCASE.
     */
    private static final String[] POSE_NAMES_SHOWCASE = { "FACE", "PORTRAIT", "3Q", "SCENE" };

    // When true the active rig is the showcase rig (closeup framing for proportions/detail).
    // Selected by -Dsapience.vh.scene=showcase; testbed (default) uses POSES.
    private static final boolean SHOWCASE =
            "showcase".equals(System.getProperty("sapience.vh.scene", "testbed"));

    /**
     * HELDITEM mode -- verification of held-item rendering.
     * Enable with {@code -Dsapience.vh.helditem=true}.
     * Targets the nearest villager that has a non-empty mainhand OR offhand,
     * then aims the camera at that villager's hand height.
     *
     * Always uses POSES_SHOWCASE regardless of sapience.vh.scene.
     */
    private static final boolean HELDITEM =
            Boolean.parseBoolean(System.getProperty("sapience.vh.helditem", "false"));

    /** True when the active rig uses a close-framing pose set (SHOWCASE or HELDITEM). */
    private static boolean closeRig() {
        return SHOWCASE || HELDITEM;
    }

    /**
     * Both flags are static finals, so the rig is fixed for the whole run.
     */
    private static double[][] poses() {
        return closeRig() ? POSES_SHOWCASE : POSES;
    }

    private static String[] poseNames() {
        return closeRig() ? POSE_NAMES_SHOWCASE : POSE_NAMES;
    }

    /** Manifest radius in blocks around the camera. */
    private static final double MANIFEST_RADIUS = 64.0;

    public static void init() {
        // Only arm when explicitly requested.
        if (!Boolean.getBoolean("sapience.visualharness")) return;

        // Integer.getInteger falls back to the default when the property is missing or not a valid
        // integer.
        final int interval  = Integer.getInteger("sapience.vh.interval", 30);
        final int frames    = Integer.getInteger("sapience.vh.frames",   24);
        final int warmup    = Integer.getInteger("sapience.vh.warmup",   80);
        final String world  = System.getProperty("sapience.vh.world", "vh-stage");

        System.out.println("[Sapience VisualHarness] armed: world=" + world
                + " interval=" + interval + " frames=" + frames + " warmup=" + warmup);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (done) return;

            // ── 1. Main-menu: load target world directly ───────────────────────────
            if (client.field_1687 == null || client.field_1724 == null) {
                menuTicks++;
                // The world load is asked for only once, after more than 60 menu ticks. A failed
                // or cancelled load is only logged and never retried, so the harness then idles on
                // the menu.
                if (!worldLoadRequested && menuTicks > 60) {
                    worldLoadRequested = true;
                    System.out.println("[Sapience VisualHarness] loading world '" + world + "'...");
                    try {
                        client.method_41735().method_57784(world,
                                () -> System.out.println("[Sapience VisualHarness] world load CANCELLED/failed for '" + world + "'"));
                    } catch (Throwable t) {
                        System.out.println("[Sapience VisualHarness] world load threw: " + t);
                    }
                }
                return;
            }
            worldTicks++;

            // ── 1b. Close screens, size the window and hide the HUD ─────────────────
            if (client.field_1755 != null) client.method_1507(null);
            // Runs once on the second world tick, one tick after the staging commands.
            if (worldTicks == 2) {
                // Resize the window (default 1280x720).
                try {
                    int ww = Integer.getInteger("sapience.vh.width", 1280);
                    int wh = Integer.getInteger("sapience.vh.height", 720);
                    GLFW.glfwSetWindowSize(client.method_22683().method_4490(), ww, wh);
                } catch (Throwable ignored) {}
                client.field_1690.field_1842 = true;
            }

            // ── 2. Stage: relocate + set day ───────────────────────────────────────
            // Runs once on the first world tick. Gated by sapience.vh.stage (default on).
            // Disable with -Dsapience.vh.stage=false when world is already staged manually.
            if (worldTicks == 1 && Boolean.parseBoolean(System.getProperty("sapience.vh.stage", "true"))) {
                // If this is null on tick 1, staging is skipped for good, because the gate matches
                // only that tick.
                if (client.field_1724.field_3944 != null) {
                    // Move the player ~2000 blocks away to an isolated zone; all poses are
                    // relative to the player, so this relocates the whole test bed.
                    // Post-relocation player position becomes the new testbed center.
                    String vhScene = System.getProperty("sapience.vh.scene", "testbed");
                    // Place scenes skip the 2000-block move. The fill spans ~-6 to ~7, a 14x14
                    // floor at y=99, and the teleport to y=100 stands the player on it.
                    boolean placeScene = vhScene.startsWith("place"); // place-test / place-tt
                    if (placeScene) {
                        // Fill a grass-block floor at y=99 around the player, then move above it.
                        client.field_1724.field_3944.method_45730("fill ~-6 99 ~-6 ~7 99 ~7 minecraft:grass_block");
                        client.field_1724.field_3944.method_45730("tp @s ~ 100 ~");
                    } else {
                        client.field_1724.field_3944.method_45730("tp @s ~2000 ~ ~2000");
                    }
                    client.field_1724.field_3944.method_45730("time set 1000"); // day (brain panel + shots)
                    System.out.println("[Sapience VisualHarness] staged (scene=" + vhScene + ", placeScene=" + placeScene + ")");
                }
            }

            // ── 2b. Spawn fresh sapience cluster for this scene ────────────────────
            // Sent at tick 30, after the relocation above, so the cluster spawns at the
            // player's new position. Also gated by sapience.vh.stage.
            if (worldTicks == 30 && Boolean.parseBoolean(System.getProperty("sapience.vh.stage", "true"))
                    && client.field_1724.field_3944 != null) {
                // This is the same property SHOWCASE reads. The value "showcase" both picks the
                // close rig and is sent as the scene name.
                String scene = System.getProperty("sapience.vh.scene", "testbed");
                client.field_1724.field_3944.method_45730("sapience " + scene);
                System.out.println("[Sapience VisualHarness] sent /sapience " + scene + " (isolated fresh cluster)");
            }

            // ── 2c. Selftest fires 100 ticks after the cluster command ──
            // The client log captures the report.
            if (worldTicks == 130 && Boolean.parseBoolean(System.getProperty("sapience.vh.selftest", "true"))
                    && client.field_1724.field_3944 != null) {
                client.field_1724.field_3944.method_45730("sapience selftest");
                System.out.println("[Sapience VisualHarness] sent /sapience selftest");
            }

            // ── 3. Snapshot center, later enable spectator ─────────────────────────
            if (worldTicks == 31 && client.field_1724 != null) {
                // This snapshot is taken on tick 31, after the tick-1 teleport and the tick-30
                // cluster command. The center is therefore the relocated foot position, and every
                // testbed pose is offset from it.
                cx = client.field_1724.method_23317(); cy = client.field_1724.method_23318(); cz = client.field_1724.method_23321();
                centerSet = true;
            }

            // This is re-read every tick. If it is false, spectator never engages, every shot is
            // named POV, and the camera is never moved.
            boolean cams = Boolean.parseBoolean(System.getProperty("sapience.vh.cameras", "true"));
            // Engages on tick 140, ten ticks after the selftest. It also needs centerSet from tick
            // 31, or the rig never starts.
            if (worldTicks == 140 && cams && centerSet && client.field_1724.field_3944 != null) {
                client.field_1724.field_3944.method_45730("gamemode spectator");
                spectator = true;
                System.out.println("[Sapience VisualHarness] camera rig engaged (spectator orbit)");
            }

            // ── 4. Per-tick camera reposition (spectator mode) ─────────────────────
            if (spectator && centerSet && client.field_1724 != null) {
                // frameIdx advances only after a capture, so the camera holds one pose for the
                // whole interval. Each new pose starts on the tick after the previous shot.
                double[] ps = poses()[frameIdx % poses().length];
                // Showcase OR held-item mode: re-find the subject villager every tick,
                // searching around (cx, cz-3), and aim the camera at it.
                class_1646 vm = HELDITEM
                        ? nearestHeldItemVillager(client, cx, cz - 3.0)
                        : (SHOWCASE ? nearestVillager(client, cx, cz - 3.0) : null);
                // The search point (cx, cz - 3) sits on the side the showcase offsets face, since
                // their dz values are negative. If no subject is found, the fixed poses around the
                // center are used.
                if (vm != null) {
                    double vx = vm.method_23317(), vy = vm.method_23318(), vz = vm.method_23321();
                    // Aim Y: hand height for held items, eye level otherwise.
                    double aimY = HELDITEM ? vy + 0.9 : vy + 1.45;
                    double camx = vx + ps[0];
                    double camy = vy + ps[1];
                    double camz = vz + ps[2];
                    // Yaw / pitch computed from cam -> aimPt so every pose converges
                    // on the subject, regardless of pose offsets.
                    // Minecraft convention: yaw=0 looks south (+Z), 90 looks west (-X),
                    // 180 looks north (-Z), 270 looks east (+X). Target aimPt relative to cam:
                    double ddx = vx - camx, ddz = vz - camz, ddy = aimY - (camy + 1.62 /*standing eye height*/);
                    double horiz = Math.sqrt(ddx * ddx + ddz * ddz);
                    // Worked example for the FACE pose (0, 1.4, -1.6): ddx = 0 and ddz = 1.6, so
                    // yaw = atan2(0, 1.6) = 0, which looks south at the villager. ddy = 1.45 -
                    // (1.4 + 1.62) = -1.57, so pitch = -atan2(-1.57, 1.6), about +44.5, which
                    // tilts down. Yaw aims at the villager's column; only pitch uses aimY.
                    float yaw = (float) Math.toDegrees(Math.atan2(-ddx, ddz));
                    float pitch = (float) Math.toDegrees(-Math.atan2(ddy, horiz));
                    client.field_1724.method_5814(camx, camy, camz);
                    client.field_1724.method_36456(yaw);
                    client.field_1724.method_5847(yaw);
                    client.field_1724.method_36457(pitch);
                } else {
                    // No subject: fixed pose around the captured center.
                    client.field_1724.method_5814(cx + ps[0], cy + ps[1], cz + ps[2]);
                    client.field_1724.method_36456((float) ps[3]);
                    client.field_1724.method_5847((float) ps[3]);
                    client.field_1724.method_36457((float) ps[4]);
                }
                client.field_1724.method_18799(class_243.field_1353);
            }

            // ── 5. Screenshot on interval boundaries ───────────────────────────────
            if (worldTicks < warmup) return;
            // The first shot falls on tick == warmup, then every interval ticks. With the defaults
            // that is ticks 80, 110, 140, and so on up to 80 + 23*30 = 770. Spectator starts at
            // 140, so frames 0 and 1 are named POV, and the first orbit shot is frame 2, which
            // uses pose index 2 rather than 0.
            if ((worldTicks - warmup) % interval != 0) return;

            // This uses the same modulo as the reposition above. Step 4 runs before this in the
            // same tick, so the filename matches the pose actually on screen.
            String pose = spectator ? poseNames()[frameIdx % poseNames().length] : "POV";
            String name = String.format("vh-%05d-%s.png", frameIdx, pose);

            // Capture state for the server-thread dump.
            final int fi = frameIdx;
            final String fpose = pose;
            final int ftick = worldTicks;
            final File shotsDir = new File(client.field_1697, "screenshots");
            final double camX = client.field_1724.method_23317();
            final double camY = client.field_1724.method_23318();
            final double camZ = client.field_1724.method_23321();
            final float  camYaw   = client.field_1724.method_36454();
            final float  camPitch = client.field_1724.method_36455();

            class_318.method_22690(client.field_1697, name, client.method_1522(), msg -> {});

            // State dump on SERVER THREAD (brain maps live there; reading client-side = race).
            MinecraftServer server = client.method_1576();
            // With no server, this frame gets no manifest line but still counts toward frames.
            if (server != null) {
                server.execute(() -> dumpManifest(shotsDir, fi, fpose, ftick, camX, camY, camZ, camYaw, camPitch));
            }

            System.out.println("[Sapience VisualHarness] captured " + name
                    + " (" + (frameIdx + 1) + "/" + frames + ")");

            frameIdx++;
            // Once done is set, every later tick returns at the top, so no further shots or dumps
            // are made.
            if (frameIdx >= frames) {
                done = true;
                System.out.println("[Sapience VisualHarness] done — quitting client");
                client.method_1592();
            }
        });
    }

    // ────────────────── Per-frame manifest (server thread) ────────────────────────────

    /**
     * Writes one JSON line per frame to {@code <shotsDir>/vh-manifest.jsonl}.
     * Always runs on the server thread; brain maps are not thread-safe.
     *
     * <p>Filtered to living villagers within {@link #MANIFEST_RADIUS} blocks of the camera.
     */
    private static void dumpManifest(File shotsDir, int frame, String pose,
                                     int tick, double camX, double camY, double camZ,
                                     float camYaw, float camPitch) {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("frame", frame);
            root.addProperty("tick", tick);
            root.addProperty("pose", pose);

            JsonObject cam = new JsonObject();
            cam.addProperty("x", round2(camX));
            cam.addProperty("y", round2(camY));
            cam.addProperty("z", round2(camZ));
            cam.addProperty("yaw",   Math.round(camYaw));
            cam.addProperty("pitch", Math.round(camPitch));
            root.add("camera", cam);

            // The brains are copied before sorting so the manager's own collection is not
            // reordered. Brains without a villager sort first under the empty key and are skipped
            // below.
            java.util.List<VillagerBrain> brains =
                    new java.util.ArrayList<>(SmartVillagerManager.getInstance().getAllBrains());
            // Stable ordering by villager UUID.
            brains.sort(java.util.Comparator.comparing(b ->
                    b.getVillager() != null ? b.getVillager().method_5667().toString() : ""));

            JsonArray arr = new JsonArray();
            for (VillagerBrain b : brains) {
                class_1646 v = b.getVillager();
                if (v == null || !v.method_5805()) continue;
                // Radius filter: only villagers close to the camera.
                double dx = v.method_23317() - camX, dy = v.method_23318() - camY, dz = v.method_23321() - camZ;
                // Distance is compared squared against 64 * 64 = 4096, in 3D. The villager
                // searches below use horizontal distance only.
                if (dx * dx + dy * dy + dz * dz > MANIFEST_RADIUS * MANIFEST_RADIUS) continue;
                JsonObject o = new JsonObject();
                // Only the first 8 characters of the UUID string are kept, so two villagers can
                // share an id.
                o.addProperty("id", v.method_5667().toString().substring(0, 8));
                o.addProperty("name", b.getVillagerName());
                o.addProperty("x", round2(v.method_23317()));
                o.addProperty("y", round2(v.method_23318()));
                o.addProperty("z", round2(v.method_23321()));
                o.addProperty("yaw", Math.round(v.method_36454()));
                o.addProperty("state", b.getCurrentState());
                Emotion felt = b.getEmotionState().getDominantEmotion();
                // A null dominant emotion is written as "calm" with intensity 0.0.
                o.addProperty("felt", felt != null ? felt.name() : "calm");
                o.addProperty("feltIntensity", felt != null ? round2(b.getEmotionState().getIntensity(felt)) : 0.0);
                o.addProperty("face", b.debugNameplateColor().method_537());
                o.addProperty("morale", round2(b.getPsychologySystem().getMorale()));
                o.addProperty("stress", round2(b.getPsychologySystem().getStress()));
                o.addProperty("following", b.isFollowing());
                o.addProperty("combat", b.getCombatSystem().isInCombat());

                // Equipment per slot; empty stacks serialize as "-".
                JsonObject equip = new JsonObject();
                equip.addProperty("mainhand", itemName(v.method_6118(class_1304.field_6173)));
                equip.addProperty("offhand",  itemName(v.method_6118(class_1304.field_6171)));
                equip.addProperty("head",     itemName(v.method_6118(class_1304.field_6169)));
                equip.addProperty("chest",    itemName(v.method_6118(class_1304.field_6174)));
                equip.addProperty("legs",     itemName(v.method_6118(class_1304.field_6172)));
                equip.addProperty("feet",     itemName(v.method_6118(class_1304.field_6166)));
                o.add("equip", equip);
                o.addProperty("usingItem",  v.method_6115());
                o.addProperty("blocking",   v.method_6039());
                // The hand is reported only while an item is in use, and "-" otherwise.
                o.addProperty("activeHand", v.method_6115() ? v.method_6058().name() : "-");
                o.addProperty("pose",       v.method_18376().name());

                arr.add(o);
            }
            root.add("villagers", arr);

            // Append one line per frame; frame 0 starts a fresh file.
            shotsDir.mkdirs();
            File f = new File(shotsDir, "vh-manifest.jsonl");
            // The append flag is false only for frame 0, so each run truncates the file there. If
            // frame 0's dump never runs, for example with no server, later frames append to
            // whatever file an earlier run left behind.
            try (java.io.FileWriter w = new java.io.FileWriter(f, frame != 0)) {
                w.write(root.toString());
                w.write("\n");
            }
        } catch (Throwable t) {
            // Never take down the server thread on manifest failure.
            System.out.println("[Sapience VisualHarness] manifest dump failed (non-fatal): " + t);
        }
    }

    private static class_1646 nearestVillager(class_310 client, double x, double z) {
        if (client.field_1687 == null) return null;
        class_1646 best = null; double bestD = Double.MAX_VALUE;
        for (class_1297 e : client.field_1687.method_18112()) {
            if (e instanceof class_1646 v && v.method_5805()) {
                // This is squared horizontal distance; Y is ignored. The strict < keeps the first
                // villager in iteration order on a tie.
                double d = (v.method_23317() - x) * (v.method_23317() - x) + (v.method_23321() - z) * (v.method_23321() - z);
                if (d < bestD) { bestD = d; best = v; }
            }
        }
        return best;
    }

    /**
     * Equipped-items rig: nearest villager with a non-empty main OR offhand stack.
     * Used in HELDITEM mode. Falls back to nearest-any if none.
     */
    private static class_1646 nearestHeldItemVillager(class_310 client, double x, double z) {
        if (client.field_1687 == null) return null;
        class_1646 best = null; double bestD = Double.MAX_VALUE;
        for (class_1297 e : client.field_1687.method_18112()) {
            if (e instanceof class_1646 v && v.method_5805()
                    && (!v.method_6047().method_7960() || !v.method_6079().method_7960())) {
                double d = (v.method_23317() - x) * (v.method_23317() - x) + (v.method_23321() - z) * (v.method_23321() - z);
                // Villagers with something in the offhand win over nearer mainhand-only ones.
                if (!v.method_6079().method_7960()) d -= 100000.0;
                if (d < bestD) { bestD = d; best = v; }
            }
        }
        // If no villager holds anything, this falls back to the nearest living villager, which may
        // also be null.
        return best != null ? best : nearestVillager(client, x, z);
    }

    /** Registry path of the item, or "-" for empty stacks. */
    private static String itemName(class_1799 s) {
        return s == null || s.method_7960()
                ? "-"
                : class_7923.field_41178.method_10221(s.method_7909()).method_12832();
    }

    private static double round2(double v) {
        // Math.round rounds halves toward positive infinity. So 0.125 becomes 12.5, then 13,
        // giving 0.13, while -0.125 becomes -12.5, then -12, giving -0.12.
        return Math.round(v * 100.0) / 100.0;
    }
}
