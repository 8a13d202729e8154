// Stand-in for Minecraft's net.minecraft.entity.data.TrackedDataHandler (intermediary class_2941).
package net.minecraft;

/** The value kind of a tracked data entry; values are kept in memory, so it needs no members. */
public interface class_2941<T> {
}
