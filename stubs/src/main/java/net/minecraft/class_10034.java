// Stand-in for Minecraft's net.minecraft.client.render.entity.state.BipedEntityRenderState (intermediary class_10034).
package net.minecraft;

/** Render state of a biped (the armour models are typed with it). */
public class class_10034 extends class_10042 {
}
