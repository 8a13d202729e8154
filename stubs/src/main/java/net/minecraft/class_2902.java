// Stand-in for Minecraft's net.minecraft.world.Heightmap (intermediary class_2902).
package net.minecraft;

/** Column heightmaps; only the nested Type is used. */
public final class class_2902 {
    private class_2902() {}

    /** Heightmap.Type: which blocks count for the height of a column. */
    public enum class_2903 {
        field_13203 // MOTION_BLOCKING_NO_LEAVES: blocks that stop movement or hold fluid, leaves excluded
    }
}
