// Stand-in for Minecraft's net.minecraft.fluid.Fluids (intermediary class_3612).
package net.minecraft;

/** The fluids: none, water and lava. */
public final class class_3612 {
    public static final class_3611 field_15906 = new class_3611("empty");
    public static final class_3611 field_15910 = new class_3611("water");
    public static final class_3611 field_15908 = new class_3611("lava");

    private class_3612() {}
}
