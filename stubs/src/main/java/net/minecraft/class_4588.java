// Stand-in for Minecraft's net.minecraft.client.render.VertexConsumer (intermediary class_4588).
package net.minecraft;

/** A vertex sink; nothing is ever drawn, so it has no members here. */
public interface class_4588 {
}
