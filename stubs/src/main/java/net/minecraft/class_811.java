// Stand-in for Minecraft's net.minecraft.item.ModelTransformationMode (intermediary class_811).
package net.minecraft;

/** How a held item is posed when rendered. */
public enum class_811 {
    field_4323, // THIRD_PERSON_LEFT_HAND
    field_4320  // THIRD_PERSON_RIGHT_HAND
}
