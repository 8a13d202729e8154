// Stand-in for Minecraft's net.minecraft.registry.DefaultedRegistry (intermediary class_7922).
package net.minecraft;

/** A registry that answers unknown ids with its default entry (Items.AIR for items). */
public interface class_7922<T> extends class_2378<T> {
}
