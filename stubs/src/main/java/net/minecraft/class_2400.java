// Stand-in for Minecraft's net.minecraft.particle.SimpleParticleType (intermediary class_2400).
package net.minecraft;

/** A particle type without parameters; it is its own effect. */
public class class_2400 implements class_2394 {
    private final String name;

    class_2400(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
