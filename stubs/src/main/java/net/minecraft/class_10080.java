// Stand-in for Minecraft's net.minecraft.client.render.entity.state.VillagerEntityRenderState (intermediary class_10080).
package net.minecraft;

/** Render state of a villager. */
public class class_10080 extends class_10042 {
}
