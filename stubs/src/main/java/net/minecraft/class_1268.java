// Stand-in for Minecraft's net.minecraft.util.Hand (intermediary class_1268).
package net.minecraft;

/** The two hands. */
public enum class_1268 {
    field_5808, // MAIN_HAND
    field_5810  // OFF_HAND
}
