// Stand-in for Minecraft's net.minecraft.particle.ParticleTypes (intermediary class_2398).
package net.minecraft;

/** The particles the mod spawns. */
public final class class_2398 {
    /**
     * Built from bare names with no registry entry, unlike vanilla, whose particle types are each
     * registered.
     */
    public static final class_2400 field_11231 = new class_2400("angry_villager");
    public static final class_2400 field_11204 = new class_2400("cloud");
    public static final class_2400 field_11205 = new class_2400("crit");
    public static final class_2400 field_11209 = new class_2400("damage_indicator");
    public static final class_2400 field_11215 = new class_2400("enchant");
    public static final class_2400 field_18306 = new class_2400("falling_water");
    public static final class_2400 field_11211 = new class_2400("happy_villager");
    public static final class_2400 field_11201 = new class_2400("heart");
    public static final class_2400 field_11251 = new class_2400("smoke");
    public static final class_2400 field_23114 = new class_2400("soul");
    public static final class_2400 field_11202 = new class_2400("splash");
    public static final class_2400 field_11220 = new class_2400("totem_of_undying");

    private class_2398() {}
}
