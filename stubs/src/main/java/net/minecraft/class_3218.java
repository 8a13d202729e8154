// Stand-in for Minecraft's net.minecraft.server.world.ServerWorld (intermediary class_3218).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** A server world: ticks time and its entities, answers UUID lookups, sets time of day and weather. */
public class class_3218 extends class_1937 {
    private final MinecraftServer server;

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
        for (class_1297 e : liveEntities()) {
            if (!e.method_31481()) e.method_5773();
        }
        purgeRemoved();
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
    public List<class_3222> method_18456() {
        List<class_3222> out = new ArrayList<>();
        for (class_1297 e : liveEntities()) if (e instanceof class_3222 p) out.add(p);
        return out;
    }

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
