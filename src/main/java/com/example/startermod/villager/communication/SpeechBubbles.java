package com.example.startermod.villager.communication;

import com.example.startermod.config.SapienceConfig;
import com.mojang.serialization.JsonOps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_8113;
import net.minecraft.class_8824;
import net.minecraft.server.MinecraftServer;

/**
 * Holds at most one bubble per villager, keyed by UUID. All expiry ticks use the overworld clock,
 * so showInternal and tick must read the same time source.
 */
public final class SpeechBubbles {

    private SpeechBubbles() {}

    private static final class Bubble {
        class_8113.class_8123 entity;
        UUID villagerId;
        long expireTick;
        Priority priority = Priority.AMBIENT;
    }

    public static boolean show(class_3218 world, class_1646 villager, String rawText, int durationTicks) {
        return show(world, villager, rawText, durationTicks, Priority.AMBIENT);
    }

    /** Bubble priority tiers, lowest first. */
    public enum Priority { AMBIENT, SOCIAL, DRAMA }

    private static final Map<UUID, Bubble> BUBBLES = new ConcurrentHashMap<>();
    private static final double HEAD_OFFSET = 0.55;
    private static final String TAG = "sapience_bubble";

    public static boolean show(class_3218 world, class_1646 villager, String rawText, int durationTicks, Priority priority) {
        if (!SapienceConfig.get().enableSpeech) return false;
        return showInternal(world, villager, rawText, durationTicks, priority, false);
    }

    /**
     * Shows a DRAMA bubble and opens a solemn zone (24-block radius, 400 ticks)
     * around the speaker, inside which ambient bubbles are suppressed.
     */
    public static boolean showSceneBeat(class_3218 world, class_1646 villager, String rawText, int durationTicks) {
        if (!SapienceConfig.get().enableSpeech) return false;
        return showInternal(world, villager, rawText, durationTicks, Priority.DRAMA, true);
    }

    /**
     * Debug path: ignores the enableSpeech setting and always shows the bubble
     * at DRAMA priority.
     */
    public static void showDebug(class_3218 world, class_1646 villager, String rawText, int durationTicks) {
        showInternal(world, villager, rawText, durationTicks, Priority.DRAMA, false);
    }

    private static boolean showInternal(class_3218 world, class_1646 villager, String rawText, int durationTicks,
            Priority priority, boolean sceneBeat) {
        if (rawText == null || rawText.isBlank()) return false;
        // Expiry is driven by the overworld clock so it is uniform across dimensions.
        MinecraftServer srv = world.method_8503();
        if (srv == null) return false;
        class_3218 ow = srv.method_30002();
        if (ow == null) return false;
        long now = ow.method_8510();
        // The map entry may be stale: its entity can be removed, in another world or past
        // expireTick, so each check below re-tests liveness.
        Bubble bubble = BUBBLES.get(villager.method_5667());
        // A live higher tier owns the face: lower tiers drop rather than overwrite.
        if (bubble != null && bubble.entity != null && !bubble.entity.method_31481()
                && bubble.entity.method_37908() == world && now < bubble.expireTick
                && priority.ordinal() < bubble.priority.ordinal()) {
            return false;
        }
        // A live own bubble means an in-place update, which the ambient cap below always lets
        // through.
        boolean hasLiveOwn = bubble != null && bubble.entity != null && !bubble.entity.method_31481()
                && bubble.entity.method_37908() == world && now < bubble.expireTick;
        // Cap concurrent AMBIENT bubbles; other tiers are never capped.
        if (suppressedByAmbientCap(priority, hasLiveOwn, liveAmbientCount(now), AMBIENT_BUBBLE_CAP)) {
            return false;
        }
        // No ambient bubbles inside an active solemn zone.
        if (priority == Priority.AMBIENT && inSolemnZone(world, villager.method_23317(), villager.method_23321(), now)) {
            return false;
        }
        class_2561 content = buildContent(villager, rawText);
        // Reuse does not require the bubble to be unexpired, so an expired display still in this
        // world is rewritten instead of respawned.
        boolean reuse = bubble != null && bubble.entity != null && !bubble.entity.method_31481()
                && bubble.entity.method_37908() == world;
        if (reuse) {
            applyText(bubble.entity, content);
        } else {
            // A live display left in another world is discarded before respawning, so one villager
            // never keeps two displays.
            if (bubble != null && bubble.entity != null && !bubble.entity.method_31481()) {
                bubble.entity.method_31472();
            }
            class_8113.class_8123 e = spawnBubble(world, villager, content);
            // On a failed spawn the old map entry stays, and tick removes it once its entity is
            // gone or expired.
            if (e == null) return false;
            bubble = new Bubble();
            bubble.entity = e;
            bubble.villagerId = villager.method_5667();
            BUBBLES.put(villager.method_5667(), bubble);
        }
        position(bubble.entity, villager);
        // Zero or negative durations still last one tick.
        bubble.expireTick = now + Math.max(1, durationTicks);
        bubble.priority = priority;
        if (sceneBeat && priority == Priority.DRAMA) {
            // The beat, not the text, decides the hush.
            SOLEMN_ZONES.addLast(new SolemnZone(world.method_27983(), villager.method_23317(), villager.method_23321(), now + SOLEMN_TICKS));
            while (SOLEMN_ZONES.size() > SOLEMN_MAX) SOLEMN_ZONES.pollFirst();
        }
        return true;
    }

    public static void tick(MinecraftServer server) {
        if (BUBBLES.isEmpty()) return;
        long now = server.method_30002().method_8510();
        var it = BUBBLES.entrySet().iterator();
        while (it.hasNext()) {
            Bubble b = it.next().getValue();
            // Removal goes through the iterator, which ConcurrentHashMap allows while iterating.
            if (b.entity == null || b.entity.method_31481() || now >= b.expireTick) {
                if (b.entity != null && !b.entity.method_31481()) {
                    b.entity.method_31472();
                }
                it.remove();
                continue;
            }
            // Discard the bubble once the speaker is gone or dead.
            var speaker = ((class_3218) b.entity.method_37908()).method_14190(b.villagerId);
            if (!(speaker instanceof class_1646 v) || !v.method_5805()) {
                b.entity.method_31472();
                it.remove();
                continue;
            }
            position(b.entity, v);
        }
    }

    public static void clear() {
        for (Bubble b : BUBBLES.values()) {
            if (b.entity != null && !b.entity.method_31481()) {
                b.entity.method_31472();
            }
        }
        BUBBLES.clear();
        SOLEMN_ZONES.clear();
    }

    public static int count() {
        return BUBBLES.size();
    }

    /**
     * Counts across all worlds and skips expired entries that tick has not yet removed.
     */
    private static int liveAmbientCount(long now) {
        int c = 0;
        for (Bubble b : BUBBLES.values()) {
            if (b.priority == Priority.AMBIENT && b.entity != null && !b.entity.method_31481()
                    && now < b.expireTick) c++;
        }
        return c;
    }

    private static final int AMBIENT_BUBBLE_CAP = 6;

    /**
     * A brand-new AMBIENT bubble is suppressed once the cap of live ambient
     * bubbles is reached; SOCIAL/DRAMA never cap, and in-place updates of an
     * own live bubble always pass.
     */
    static boolean suppressedByAmbientCap(Priority priority, boolean hasLiveOwn, int liveAmbient, int cap) {
        // For example, with 6 live ambient bubbles a new villager's AMBIENT bubble is dropped, but
        // a villager refreshing its own live bubble still passes.
        return priority == Priority.AMBIENT && !hasLiveOwn && liveAmbient >= cap;
    }

    /** A timed area in which ambient bubbles are suppressed. */
    private static final class SolemnZone {
        final class_5321<class_1937> world;
        final double x;
        final double z;
        final long untilTick;

        SolemnZone(class_5321<class_1937> world, double x, double z, long untilTick) {
            this.world = world; this.x = x; this.z = z; this.untilTick = untilTick;
        }
    }

    private static final ArrayDeque<SolemnZone> SOLEMN_ZONES = new ArrayDeque<>();
    /** ~20s. */
    private static final int SOLEMN_TICKS = 400;
    private static final double SOLEMN_RADIUS_SQ = 24.0 * 24.0;
    private static final int SOLEMN_MAX = 8;

    /**
     * This also prunes expired zones. It walks the whole deque rather than returning on the first
     * hit, so pruning always finishes.
     */
    private static boolean inSolemnZone(class_3218 world, double x, double z, long now) {
        if (SOLEMN_ZONES.isEmpty()) return false;
        boolean hit = false;
        var it = SOLEMN_ZONES.iterator();
        while (it.hasNext()) {
            SolemnZone zone = it.next();
            if (now >= zone.untilTick) { it.remove(); continue; }
            if (zone.world.equals(world.method_27983())
                    && inHush(x - zone.x, z - zone.z, now, zone.untilTick, SOLEMN_RADIUS_SQ)) {
                hit = true;
            }
        }
        return hit;
    }

    /** Pure: inside the zone radius and not yet expired. */
    static boolean inHush(double dx, double dz, long now, long untilTick, double radiusSq) {
        // The boundary is inclusive: dx=24, dz=0 gives 576 <= 576, which is inside.
        return now < untilTick && dx * dx + dz * dz <= radiusSq;
    }

    /** Bubble text, prefixed with the custom name when names are not always shown. */
    private static class_2561 buildContent(class_1646 villager, String text) {
        String t = text;
        // Strip a single pair of wrapping asterisks so an action reads as plain text.
        if (t.length() > 2 && t.startsWith("*") && t.endsWith("*")
                && t.indexOf('*', 1) == t.length() - 1) {
            String inner = t.substring(1, t.length() - 1);
            if (!inner.isBlank()) t = inner;
        }
        if (!SapienceConfig.get().alwaysShowNames && villager.method_5797() != null) {
            String name = villager.method_5797().getString();
            if (name != null && !name.isBlank()) {
                // The name goes on its own line above the text.
                return class_2561.method_43470(name + "\n" + t);
            }
        }
        return class_2561.method_43470(t);
    }

    private static class_8113.class_8123 spawnBubble(class_3218 world, class_1646 villager, class_2561 content) {
        class_8113.class_8123 display = new class_8113.class_8123(class_1299.field_42457, world);
        // The display is placed at the head before spawning, so it never appears at another
        // position first.
        display.method_5808(villager.method_23317(), villager.method_23318() + villager.method_17682() + HEAD_OFFSET, villager.method_23321(), 0.0f, 0.0f);
        // Configure through an NBT round-trip: text, billboard, view range and teleport duration.
        class_2487 nbt = new class_2487();
        // The current state is written first, so the reload keeps every field not overwritten
        // below.
        display.method_5647(nbt);
        writeText(nbt, content);
        nbt.method_10582("billboard", "center");
        nbt.method_10548("view_range", viewRange());
        nbt.method_10569("teleport_duration", 2);
        display.method_5651(nbt);
        display.method_5780(TAG);
        return world.method_8649(display) ? display : null;
    }

    /**
     * Discards every tagged text display in all worlds. Bubbles are tracked only
     * in the in-memory map, so ones left over from an earlier run would otherwise
     * stay in the world.
     */
    public static void sweepOrphans(MinecraftServer server) {
        for (class_3218 world : server.method_3738()) {
            // Entities are collected first and discarded afterwards, so the world's entity list is
            // not modified during iteration.
            List<class_1297> doomed = new ArrayList<>();
            for (class_1297 e : world.method_27909()) {
                if (e instanceof class_8113.class_8123
                        && e.method_5752().contains(TAG)) {
                    doomed.add(e);
                }
            }
            for (class_1297 e : doomed) e.method_31472();
        }
    }

    /** Re-serialize NBT (with writeText) to swap a bubble's content in place. */
    private static void applyText(class_8113.class_8123 display, class_2561 content) {
        class_2487 nbt = new class_2487();
        display.method_5647(nbt);
        writeText(nbt, content);
        display.method_5651(nbt);
    }

    /** Serialize a Text Component JSON string into the entity NBT "text" field. */
    private static void writeText(class_2487 nbt, class_2561 content) {
        String json = class_8824.field_46597.encodeStart(JsonOps.INSTANCE, content)
                .result().map(Object::toString).orElse(null);
        if (json == null) {
            // Codec failure: quoted-string fallback keeps the bubble rendering.
            json = "\"" + content.getString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        nbt.method_10582("text", json);
    }

    /** Pin to the head, re-running the offset as the villager's height can change. */
    private static void position(class_8113.class_8123 display, class_1646 villager) {
        display.method_5814(villager.method_23317(), villager.method_23318() + villager.method_17682() + HEAD_OFFSET, villager.method_23321());
    }

    private static float viewRange() {
        double radius = SapienceConfig.get().speechRadius;
        // Map speechRadius to view_range, clamped to [0.25, 1.0].
        return (float) Math.max(0.25d, Math.min(1.0d, radius / 48.0d));
    }
}
