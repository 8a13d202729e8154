// Stand-in for Minecraft's net.minecraft.client.render.VertexConsumerProvider (intermediary class_4597).
package net.minecraft;

/** Hands out a vertex consumer per render layer (the host supplies one, e.g. as a lambda). */
public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);
}
