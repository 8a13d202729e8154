// Stand-in for Minecraft's net.minecraft.entity.EntityType (intermediary class_1299).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

/** An entity type: id, display name, size and a factory; the host looks types up by id to recreate saved entities. */
public class class_1299<T extends class_1297> {
    private static final Map<String, class_1299<?>> BY_ID = new LinkedHashMap<>();

    /** VILLAGER */
    public static final class_1299<class_1646> field_6077 = register("villager", "Villager", 0.6f, 1.95f, class_1646::new);
    /** ZOMBIE */
    public static final class_1299<class_1642> field_6051 = register("zombie", "Zombie", 0.6f, 1.95f, class_1642::new);
    /** ZOMBIE_VILLAGER */
    public static final class_1299<class_1641> field_6054 = register("zombie_villager", "Zombie Villager", 0.6f, 1.95f, class_1641::new);
    /** CREEPER */
    public static final class_1299<class_1548> field_6046 = register("creeper", "Creeper", 0.6f, 1.7f, class_1548::new);
    /** WITHER_SKELETON */
    public static final class_1299<class_1639> field_6076 = register("wither_skeleton", "Wither Skeleton", 0.7f, 2.4f, class_1639::new);
    /** ITEM */
    public static final class_1299<class_1542> field_6052 = register("item", "Item", 0.25f, 0.25f, class_1542::new);
    /** TEXT_DISPLAY */
    public static final class_1299<class_8113.class_8123> field_42457 = register("text_display", "Text Display", 0f, 0f, class_8113.class_8123::new);
    /** PLAYER: players are made by MinecraftServer.addPlayer, not by the type. */
    public static final class_1299<class_1657> field_6097 = register("player", "Player", 0.6f, 1.8f, null);

    private final String id;
    private final String name;
    final float width, height;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    private class_1299(String id, String name, float width, float height, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.id = id;
        this.name = name;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    private static <T extends class_1297> class_1299<T> register(String path, String name, float w, float h,
                                                                  BiFunction<class_1299<T>, class_1937, T> factory) {
        class_1299<T> type = new class_1299<>("minecraft:" + path, name, w, h, factory);
        BY_ID.put(type.id, type);
        return type;
    }

    /** getName: the display name ("Villager", "Zombie", ...). */
    public class_2561 method_5897() { return class_2561.method_43470(name); }

    /** Host: the id, e.g. "minecraft:villager". */
    public String getId() { return id; }

    /** Host: a new entity of this type in the world (not yet spawned); null for players. */
    public T create(class_1937 world) {
        return factory == null ? null : factory.apply(this, world);
    }

    /** Host: the type with this id ("minecraft:zombie" or "zombie"), or null. */
    public static class_1299<?> byId(String id) {
        return BY_ID.get(id.indexOf(':') < 0 ? "minecraft:" + id : id);
    }

    /** Host: recreates an entity saved with class_1297.saveWithId() (not yet spawned); null for unknown ids. */
    public static class_1297 loadEntity(class_2487 nbt, class_1937 world) {
        class_1299<?> type = byId(nbt.method_10558("id"));
        class_1297 e = type == null ? null : type.create(world);
        if (e != null) e.method_5651(nbt);
        return e;
    }

    @Override
    public String toString() { return id; }
}
