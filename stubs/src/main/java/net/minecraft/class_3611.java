// Stand-in for Minecraft's net.minecraft.fluid.Fluid (intermediary class_3611).
package net.minecraft;

/** A fluid kind (instances in class_3612 Fluids). */
public class class_3611 {
    final String name;
    private final class_3610 defaultState = new class_3610(this);

    class_3611(String name) {
        this.name = name;
    }

    /** getDefaultState */
    public class_3610 method_15785() { return defaultState; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
