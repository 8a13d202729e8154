// Stand-in for Minecraft's net.minecraft.command.CommandRegistryAccess (intermediary class_7157).
package net.minecraft;

/** Registry access handed to command registration; unused by the mod. */
public interface class_7157 {
}
