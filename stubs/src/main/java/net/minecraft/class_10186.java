// Stand-in for Minecraft's net.minecraft.client.render.entity.equipment.EquipmentModel (intermediary class_10186).
package net.minecraft;

/** Equipment model; only its layer types are used. */
public final class class_10186 {
    private class_10186() {}

    /** LayerType */
    public enum class_10190 {
        /** HUMANOID */
        field_54125,
        /** HUMANOID_LEGGINGS */
        field_54126
    }
}
