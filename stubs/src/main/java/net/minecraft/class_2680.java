// Stand-in for Minecraft's net.minecraft.block.BlockState (intermediary class_2680).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A block with values for its properties; immutable and interned by its block. */
public class class_2680 {
    private final class_2248 block;
    private final List<Comparable<?>> values; // in the order of block.properties

    class_2680(class_2248 block, List<Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** getBlock */
    public class_2248 method_26204() { return block; }

    /** isOf */
    public boolean method_27852(class_2248 b) { return block == b; }

    /** isAir */
    public boolean method_26215() { return block == class_2246.field_10124; }

    /** isReplaceable: air, fluids and fire. */
    public boolean method_45474() { return block.has(class_2248.REPLACEABLE); }

    /** isSolidBlock: full solid cubes (not leaves, glass panes, plants, doors, slabs ...). */
    public boolean method_26212(class_1937 world, class_2338 pos) { return block.has(class_2248.SOLID); }

    /** Host: whether entities collide with it (false for air, fluids, fire, plants, torches, signs). */
    public boolean blocksMovement() { return !block.has(class_2248.PASSABLE); }

    /** Whether an entity collides with it: as blocksMovement, except that an open door lets it through. */
    boolean collides() {
        // Open doors have no collision here; vanilla keeps a thin panel.
        if (block instanceof class_2323) return !method_11654(class_2323.field_10945);
        return blocksMovement();
    }

    /** canPlaceAt: plants need soil below, crops farmland, torches and signs a solid block. */
    public boolean method_26184(class_1937 world, class_2338 pos) {
        if (!block.has(class_2248.PLANT | class_2248.CROP | class_2248.SUPPORTED)) return true;
        class_2680 below = world.method_8320(pos.method_10074());
        if (block.has(class_2248.CROP)) return below.method_27852(class_2246.field_10362);
        if (block.has(class_2248.PLANT)) return below.block.has(class_2248.DIRT) || below.method_27852(class_2246.field_10362);
        return below.method_26212(world, pos.method_10074());
    }

    /** getFluidState */
    public class_3610 method_26227() { return block.fluid.method_15785(); }

    /** getSoundGroup */
    public class_2498 method_26231() { return class_2498.field_11544; }

    /** getProperties */
    public List<class_2769<?>> method_28501() { return block.properties; }

    /** contains(property) */
    public boolean method_28498(class_2769<?> property) { return block.properties.contains(property); }

    /** get(property); throws like vanilla when the block lacks it. */
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        return property.method_11902().cast(values.get(index(property)));
    }

    /** with(property, value): the state differing in that value. */
    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        int i = index(property);
        if (!property.method_11898().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        List<Comparable<?>> changed = new ArrayList<>(values);
        changed.set(i, value);
        return block.state(changed);
    }

    private int index(class_2769<?> property) {
        int i = block.properties.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return i;
    }

    @Override
    public String toString() { return block + properties(); }

    /** Host: the form the world folder saves a state in, "red_bed[facing=EAST,part=HEAD]". */
    public String asString() { return block.id + properties(); }

    /** Host: the state {@link #asString} gave, or null for an unknown block. */
    public static class_2680 fromString(String saved) {
        int open = saved.indexOf('[');
        class_2248 block = class_2246.byId(open < 0 ? saved : saved.substring(0, open));
        if (block == null) return null;
        // Properties missing from the text, or with unmatched values, keep the default state's
        // values.
        List<Comparable<?>> values = new ArrayList<>(block.method_9564().values);
        if (open >= 0) {
            for (String pair : saved.substring(open + 1, saved.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                for (int i = 0; i < block.properties.size(); i++) {
                    if (!block.properties.get(i).method_11899().equals(kv[0])) continue;
                    for (Comparable<?> v : block.properties.get(i).method_11898()) {
                        if (String.valueOf(v).equals(kv[1])) values.set(i, v);
                    }
                }
            }
        }
        return block.state(values);
    }

    private String properties() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            s.append(i == 0 ? "[" : ",").append(block.properties.get(i).method_11899()).append('=').append(values.get(i));
        }
        return values.isEmpty() ? "" : s.append(']').toString();
    }
}
