// Stand-in for Minecraft's net.minecraft.world.World (intermediary class_1937).
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A world: a block store over a lazily generated superflat terrain, block entities, entities,
 * time and weather. Columns nobody has written read as stone, then dirt, then grass at FLAT_SURFACE_Y.
 */
public abstract class class_1937 {
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 = key("overworld");

    static final int BOTTOM_Y = -64, TOP_Y = 320;

    private final class_5321<class_1937> registryKey;
    private final boolean client;
    private final Map<Long, class_2680> blocks = new HashMap<>();
    private final Map<Long, class_2586> blockEntities = new HashMap<>();
    // Insertion order keeps ticking and queries deterministic.
    private final Map<UUID, class_1297> entities = new LinkedHashMap<>();
    private final class_8109 damageSources = new class_8109();
    /** The y of the grass layer of untouched columns, as in a superflat world. */
    private static final int FLAT_SURFACE_Y = -61;
    /** The biome of every position. */
    private static final String BIOME = "plains";
    private int highestSetY = BOTTOM_Y; // nothing above this or the surface was ever written
    long time;
    long timeOfDay;
    boolean raining, thundering;

    protected class_1937(class_5321<class_1937> registryKey, boolean client) {
        this.registryKey = registryKey;
        this.client = client;
    }

    /** Host: the key of a vanilla dimension ("overworld", "the_nether", ...). */
    public static class_5321<class_1937> key(String path) {
        return class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("dimension")), class_2960.method_60656(path));
    }

    // ---- terrain ----

    /** What an untouched position holds: stone up to three below the surface, dirt, then grass. */
    private class_2680 generated(int y) {
        if (y > FLAT_SURFACE_Y || y < BOTTOM_Y) return class_2246.field_10124.method_9564();
        if (y == FLAT_SURFACE_Y) return class_2246.field_10219.method_9564();
        return (y >= FLAT_SURFACE_Y - 2 ? class_2246.field_10566 : class_2246.field_10340).method_9564();
    }

    /** getBlockState: what was set, else the generated terrain (AIR above it and outside the height range). */
    public class_2680 method_8320(class_2338 pos) {
        class_2680 s = blocks.get(pos.method_10063());
        return s != null ? s : generated(pos.method_10264());
    }

    /** Host: every position ever set, with its state (the world folder saves these). */
    public Map<Long, class_2680> setBlocks() { return java.util.Collections.unmodifiableMap(blocks); }

    /** setBlockState; creates or drops the block entity when the block changes. */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    /** setBlockState with update flags (ignored). False when outside the height range or unchanged. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        int y = pos.method_10264();
        if (y < BOTTOM_Y || y >= TOP_Y) return false;
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        long key = pos.method_10063();
        blocks.put(key, state);
        highestSetY = Math.max(highestSetY, y);
        if (old.method_26204() != state.method_26204()) {
            blockEntities.remove(key);
            class_2586 be = state.method_26204().newBlockEntity(pos.method_10062());
            if (be != null) blockEntities.put(key, be);
        }
        return true;
    }

    /** breakBlock: sets AIR; with drop, spawns the block's drops as item entities. */
    public boolean method_22352(class_2338 pos, boolean drop) {
        class_2680 state = method_8320(pos);
        if (state.method_26215()) return false;
        class_2586 be = method_8321(pos);
        method_8501(pos, class_2246.field_10124.method_9564());
        if (drop && this instanceof class_3218 sw) {
            for (class_1799 stack : class_2248.method_9562(state, sw, pos, be)) {
                method_8649(new class_1542(this, pos.method_10263() + 0.5, pos.method_10264() + 0.25, pos.method_10260() + 0.5, stack));
            }
        }
        return true;
    }

    /** getBlockEntity (nullable) */
    public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos.method_10063()); }

    /** getFluidState */
    public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }

    public int method_31607() { return BOTTOM_Y; }

    /** getTopY(heightmap, x, z): one above the highest block that stops movement or holds fluid, leaves excluded. */
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        for (int y = Math.max(highestSetY, FLAT_SURFACE_Y); y >= BOTTOM_Y; y--) {
            class_2680 s = method_8320(new class_2338(x, y, z));
            if (!s.method_26215() && !(s.method_26204() instanceof class_2397)
                    && (s.blocksMovement() || !s.method_26227().method_15769())) {
                return y + 1;
            }
        }
        return BOTTOM_Y;
    }

    /** getChunk: chunks are not modelled; the result only exists. */
    public class_2818 method_8497(int chunkX, int chunkZ) { return new class_2818(chunkX, chunkZ); }

    /** getBiome */
    public class_6880<class_1959> method_23753(class_2338 pos) { return class_1959.entry(BIOME); }

    /** isSkyVisible: nothing that blocks motion above the position. */
    public boolean method_8311(class_2338 pos) {
        return pos.method_10264() >= method_8624(class_2902.class_2903.field_13203, pos.method_10263(), pos.method_10260());
    }

    /** getLightLevel: 15 under open sky by day, 4 under open sky at night, 0 under cover (no light sources). */
    public int method_22339(class_2338 pos) {
        if (!method_8311(pos)) return 0;
        return method_8530() ? 15 : 4;
    }

    // ---- time and weather ----

    public long method_8510() { return time; }

    public long method_8532() { return timeOfDay; }

    /** isDay: time of day between sunrise and nightfall (as for clear weather in vanilla). */
    public boolean method_8530() {
        long t = Math.floorMod(timeOfDay, 24000L);
        return t < 13000 || t >= 23000;
    }

    public boolean method_8419() { return raining; }

    /** isThundering: only while it also rains, as in vanilla. */
    public boolean method_8546() { return raining && thundering; }

    /** isClient */
    public boolean method_8608() { return client; }

    // ---- registries, server, sounds ----

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() { return registryKey; }

    /** getRegistryManager */
    public class_5455 method_30349() { return class_5455.field_26733; }

    /** getServer: null except on server worlds. */
    public net.minecraft.server.MinecraftServer method_8503() { return null; }

    /** getDamageSources */
    public class_8109 method_48963() { return damageSources; }

    /** playSound: no audio here. */
    public void method_43128(class_1657 source, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    /** playSound at a block: no audio here. */
    public void method_8396(class_1657 source, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    // ---- entities ----

    /** spawnEntity: adds it; false when removed already or its UUID is taken. */
    public boolean method_8649(class_1297 entity) {
        if (entity.method_31481() || entities.containsKey(entity.method_5667())) return false;
        entity.world = this;
        entities.put(entity.method_5667(), entity);
        return true;
    }

    /** The live entity with this UUID, or null. */
    class_1297 entity(UUID uuid) {
        class_1297 e = entities.get(uuid);
        return e == null || e.method_31481() ? null : e;
    }

    /** Every entity not removed, as a snapshot safe against spawning/discarding while iterating. */
    List<class_1297> liveEntities() {
        List<class_1297> out = new ArrayList<>(entities.size());
        for (class_1297 e : entities.values()) if (!e.method_31481()) out.add(e);
        return out;
    }

    /** Drops removed entities from the store. */
    void purgeRemoved() {
        entities.values().removeIf(class_1297::method_31481);
    }

    /** getOtherEntities: entities whose box intersects the box, except the given one. */
    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        return method_8333(except, box, e -> true);
    }

    /** getOtherEntities with a predicate */
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities.values()) {
            if (e != except && !e.method_31481() && e.method_5829().method_994(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    /** getEntitiesByClass */
    public <T extends class_1297> List<T> method_8390(Class<T> cls, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities.values()) {
            if (cls.isInstance(e) && !e.method_31481() && e.method_5829().method_994(box)) {
                T t = cls.cast(e);
                if (predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    /** Every entity of that class not removed, in a fresh list (one pass, no snapshot of the rest). */
    <T extends class_1297> List<T> live(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities.values()) if (cls.isInstance(e) && !e.method_31481()) out.add(cls.cast(e));
        return out;
    }

    /** getPlayers */
    public List<? extends class_1657> method_18456() { return live(class_1657.class); }

    /** getClosestPlayer within maxDistance (negative = any distance); spectators, and with ignoreCreative creative players, don't count. */
    public class_1657 method_18459(double x, double y, double z, double maxDistance, boolean ignoreCreative) {
        class_1657 best = null;
        double bestSq = Double.MAX_VALUE;
        for (class_1657 p : method_18456()) {
            if (p.method_7325() || ignoreCreative && p.method_7337()) continue;
            double d = p.method_5649(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    /** getClosestPlayer to an entity */
    public class_1657 method_18460(class_1297 entity, double maxDistance) {
        return method_18459(entity.method_23317(), entity.method_23318(), entity.method_23321(), maxDistance, false);
    }

    /** isPlayerInRange: a living, non-spectator player within range. */
    public boolean method_18458(double x, double y, double z, double range) {
        for (class_1657 p : method_18456()) {
            if (!p.method_7325() && p.method_5805() && p.method_5649(x, y, z) < range * range) return true;
        }
        return false;
    }
}
