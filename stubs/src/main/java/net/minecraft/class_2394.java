// Stand-in for Minecraft's net.minecraft.particle.ParticleEffect (intermediary class_2394).
package net.minecraft;

/** A particle that can be spawned. */
public interface class_2394 {
}
