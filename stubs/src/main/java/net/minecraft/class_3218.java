// Stand-in for Minecraft's net.minecraft.server.world.ServerWorld (intermediary class_3218).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** A server world: ticks time and its entities, answers UUID lookups, sets time of day and weather. */
public class class_3218 extends class_1937 {
    /** The kind of tree each sapling grows into. */
    private static final Map<class_2248, class_2248> TREES = Map.of(class_2246.field_10394, class_2246.field_10431,
            class_2246.field_10217, class_2246.field_10037, class_2246.field_10575, class_2246.field_10511);
    private final MinecraftServer server;
    private final Random random = new Random();

    /** Host: a server world of the given dimension (MinecraftServer makes the overworld). */
    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(key, false);
        this.server = server;
    }

    @Override
    public MinecraftServer method_8503() { return server; }

    /** Host: one game tick: time and time of day advance, every entity ticks, removed ones are dropped. */
    public void tick() {
        time++;
        timeOfDay++;
        if (time % 20 == 0) growPlants();
        for (class_1297 e : liveEntities()) {
            if (!e.method_31481()) e.method_5773();
        }
        purgeRemoved();
    }

    /**
     * Crops and berry bushes age a stage about every 1200 ticks and saplings become trees about every 12000,
     * standing in for the game's random ticks (checked once a second).
     */
    private void growPlants() {
        // Only plants can grow: pick them first (growing sets blocks, so the loop can't run over the map itself).
        List<Map.Entry<Long, class_2680>> plants = new ArrayList<>();
        for (Map.Entry<Long, class_2680> e : setBlocks().entrySet()) {
            class_2248 b = e.getValue().method_26204();
            if (b instanceof class_2302 || b instanceof class_3830 || TREES.containsKey(b)) plants.add(e);
        }
        for (Map.Entry<Long, class_2680> e : plants) {
            class_2338 pos = class_2338.method_10092(e.getKey());
            class_2680 s = e.getValue();
            class_2248 b = s.method_26204();
            if (b instanceof class_2302 && !((class_2302) b).method_9825(s) && random.nextInt(60) == 0) {
                method_8501(pos, s.method_11657(class_2302.field_10835, s.method_11654(class_2302.field_10835) + 1));
            } else if (b instanceof class_3830 && s.method_11654(class_3830.field_17000) < 3 && random.nextInt(60) == 0) {
                method_8501(pos, s.method_11657(class_3830.field_17000, s.method_11654(class_3830.field_17000) + 1));
            } else if (TREES.containsKey(b) && random.nextInt(600) == 0) {
                growTree(pos, TREES.get(b));
            }
        }
    }

    /** A four-log trunk under a leaf crown, where the space above the sapling is free. */
    private void growTree(class_2338 base, class_2248 log) {
        for (int dy = 1; dy <= 5; dy++) if (!method_8320(base.method_10086(dy)).method_26215()) return;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 3; dy <= 5; dy++) {
                    class_2338 p = base.method_10069(dx, dy, dz);
                    boolean corner = Math.abs(dx) == 2 && Math.abs(dz) == 2;
                    if (!corner && (dy < 5 || Math.abs(dx) + Math.abs(dz) <= 1) && method_8320(p).method_26215()) {
                        method_8501(p, class_2246.field_10503.method_9564());
                    }
                }
            }
        }
        for (int dy = 0; dy < 4; dy++) method_8501(base.method_10086(dy), log.method_9564());
    }

    /** Host: the world spawn: the surface at x = z = 0. */
    public class_2338 getSpawnPos() {
        return new class_2338(0, method_8624(class_2902.class_2903.field_13203, 0, 0), 0);
    }

    /** getEntity(UUID) (nullable) */
    public class_1297 method_14190(UUID uuid) { return entity(uuid); }

    /** iterateEntities: every live entity (a snapshot). */
    public Iterable<class_1297> method_27909() { return liveEntities(); }

    /** getPlayers */
    @Override
    public List<class_3222> method_18456() { return live(class_3222.class); }

    /** Host: sets the world tick counter (restored from the saved world at start). */
    public void setTime(long time) { this.time = time; }

    /** setTimeOfDay */
    public void method_29199(long timeOfDay) { this.timeOfDay = timeOfDay; }

    /** setWeather(clearDuration, rainDuration, raining, thundering); the durations are not counted down. */
    public void method_27910(int clearDuration, int rainDuration, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** spawnParticles: there are no clients to show them; returns 0 players reached. */
    public <T extends class_2394> int method_65096(T particle, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        return 0;
    }
}
