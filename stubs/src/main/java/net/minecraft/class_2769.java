// Stand-in for Minecraft's net.minecraft.state.property.Property (intermediary class_2769).
package net.minecraft;

import java.util.List;

/** A block-state property: a name and its allowed values; the first value is the default. */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    class_2769(String name, Class<T> type, List<T> values) {
        this.name = name;
        this.type = type;
        this.values = values;
    }

    /** getName */
    public String method_11899() { return name; }

    /** getType */
    public Class<T> method_11902() { return type; }

    /** getValues */
    public List<T> method_11898() { return values; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + values + "}"; }
}
