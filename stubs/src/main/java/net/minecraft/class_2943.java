// Stand-in for Minecraft's net.minecraft.entity.data.TrackedDataHandlerRegistry (intermediary class_2943).
package net.minecraft;

/** The tracked data handlers. */
public final class class_2943 {
    private class_2943() {}

    /** INTEGER */
    public static final class_2941<Integer> field_13327 = new class_2941<>() {};
}
