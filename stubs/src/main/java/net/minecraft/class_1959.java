// Stand-in for Minecraft's net.minecraft.world.biome.Biome (intermediary class_1959).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A biome; only its registry key matters (World.getBiome(pos).getKey() gives "minecraft:<path>"). */
public final class class_1959 {
    private static final class_5321<class_2378<class_1959>> REGISTRY = class_5321.method_29180(class_2960.method_60656("worldgen/biome"));
    private static final Map<String, class_6880<class_1959>> ENTRIES = new ConcurrentHashMap<>();

    private class_1959() {}

    /** Host: the (cached) entry of the vanilla biome with this path, e.g. entry("plains"), for World.getBiome. */
    public static class_6880<class_1959> entry(String path) {
        return ENTRIES.computeIfAbsent(path,
            p -> new class_6880.Keyed<>(class_5321.method_29179(REGISTRY, class_2960.method_60656(p)), new class_1959()));
    }
}
