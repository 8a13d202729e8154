// Stand-in for Minecraft's net.minecraft.client.gui.screen.Screen (intermediary class_437).
package net.minecraft;

/** An open GUI screen; only its presence matters. */
public class class_437 {
}
