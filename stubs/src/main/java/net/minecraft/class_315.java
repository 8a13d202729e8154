// Stand-in for Minecraft's net.minecraft.client.option.GameOptions (intermediary class_315).
package net.minecraft;

/** Client options; only the F1 "hide HUD" state is used. */
public class class_315 {
    public boolean field_1842; // hudHidden
}
