// Stand-in for Minecraft's net.minecraft.registry.DynamicRegistryManager (intermediary class_5455).
package net.minecraft;

/** The world's registries; the static ones suffice, so one shared instance serves every world. */
public interface class_5455 extends class_7225.class_7874 {
    /** EMPTY in vanilla; here the instance World.getRegistryManager() returns. */
    class_5455 field_26733 = new class_5455() {};
}
