// Stand-in for Minecraft's net.minecraft.sound.SoundCategory (intermediary class_3419).
package net.minecraft;

/** Sound categories the mod plays sounds in. */
public enum class_3419 {
    field_15245, // BLOCKS
    field_15251, // HOSTILE
    field_15254  // NEUTRAL
}
