// Stand-in for Minecraft's net.minecraft.registry.Registry (intermediary class_2378).
package net.minecraft;

/** A registry: ids to values and back; iterates its values in registration order. */
public interface class_2378<T> extends Iterable<T> {
    /** getId */
    class_2960 method_10221(T value);

    /** get(id) */
    T method_63535(class_2960 id);
}
