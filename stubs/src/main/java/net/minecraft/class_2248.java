// Stand-in for Minecraft's net.minecraft.block.Block (intermediary class_2248).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A block kind: its id, behaviour flags, properties and interned states (equal states are the same object). */
public class class_2248 {
    // behaviour flags, standing in for vanilla's block settings and tags
    static final int SOLID = 1;       // full opaque cube (isSolidBlock)
    static final int REPLACEABLE = 2; // placing a block just overwrites it
    static final int PASSABLE = 4;    // no collision
    static final int PLANT = 8;       // needs dirt or farmland below
    static final int CROP = 16;       // needs farmland below
    static final int SUPPORTED = 32;  // needs a solid block below
    static final int DIRT = 64;       // soil that plants grow on
    static final int NO_ITEM = 128;   // no item form (air, fluids, fire)

    final String id;
    final int flags;
    final List<class_2769<?>> properties;
    private final Map<List<Comparable<?>>, class_2680> states = new ConcurrentHashMap<>();
    private class_2680 defaultState;
    class_3611 fluid = class_3612.field_15906;
    class_1792 item; // set by class_1802 when it registers this block's item
    private String dropPath; // item dropped instead of the own one ("" = nothing)
    private int dropCount = 1;

    class_2248(String id, int flags, class_2769<?>... properties) {
        this.id = id;
        this.flags = flags;
        this.properties = List.of(properties);
        List<Comparable<?>> values = new ArrayList<>();
        for (class_2769<?> p : properties) values.add(p.method_11898().get(0));
        defaultState = state(values);
    }

    boolean has(int flag) { return (flags & flag) != 0; }

    /** The one state object for these property values. */
    class_2680 state(List<Comparable<?>> values) {
        return states.computeIfAbsent(List.copyOf(values), v -> new class_2680(this, v));
    }

    /** Setup: the default state has this value. */
    <T extends Comparable<T>> class_2248 withDefault(class_2769<T> property, T value) {
        defaultState = defaultState.method_11657(property, value);
        return this;
    }

    /** Setup: breaking it gives count of the item with this path instead of its own item ("" = nothing). */
    class_2248 drops(String itemPath, int count) {
        dropPath = itemPath;
        dropCount = count;
        return this;
    }

    /** Setup: the fluid it holds. */
    class_2248 fluid(class_3611 fluid) {
        this.fluid = fluid;
        return this;
    }

    /** getDefaultState */
    public class_2680 method_9564() { return defaultState; }

    /** asItem: its item, AIR when it has none. */
    public class_1792 method_8389() {
        class_1802.init();
        return item != null ? item : class_1802.field_8162;
    }

    /** getName: the English name, e.g. "Oak Planks". */
    public class_5250 method_9518() {
        return class_2561.method_43470(englishName(id));
    }

    /** Host: the English name of a block or item path, each word capitalised ("oak_planks" gives "Oak Planks"). */
    public static String englishName(String path) {
        StringBuilder name = new StringBuilder();
        for (String word : path.split("_")) {
            name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /** Host: the block entity a freshly placed state of this block gets (World.setBlockState), or null. */
    public class_2586 newBlockEntity(class_2338 pos) { return null; }

    /** getDroppedStacks: the plain drops (no tool, no enchantment). */
    public static List<class_1799> method_9562(class_2680 state, class_3218 world, class_2338 pos, class_2586 blockEntity) {
        return state.method_26204().drops(state);
    }

    List<class_1799> drops(class_2680 state) {
        List<class_1799> out = new ArrayList<>();
        // double blocks drop once: beds from the head, doors from the lower half
        if (state.method_28498(class_2741.field_12483) && state.method_11654(class_2741.field_12483) != class_2742.field_12560
            || state.method_28498(class_2741.field_12533) && state.method_11654(class_2741.field_12533) != class_2756.field_12607) {
            return out;
        }
        class_1792 drop = dropPath == null ? method_8389() : item(dropPath);
        if (drop != class_1802.field_8162) out.add(new class_1799(drop, dropCount));
        return out;
    }

    static class_1792 item(String path) {
        return class_7923.field_41178.method_63535(class_2960.method_60656(path));
    }

    @Override
    public String toString() { return "Block{minecraft:" + id + "}"; }
}
