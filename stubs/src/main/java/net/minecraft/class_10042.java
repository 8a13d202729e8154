// Stand-in for Minecraft's net.minecraft.client.render.entity.state.LivingEntityRenderState (intermediary class_10042).
package net.minecraft;

/** Render state of a living entity. */
public class class_10042 extends class_10017 {
}
