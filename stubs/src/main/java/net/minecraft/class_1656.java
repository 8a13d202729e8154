// Stand-in for Minecraft's net.minecraft.entity.player.PlayerAbilities (intermediary class_1656).
package net.minecraft;

/** A player's abilities; set from the game mode. */
public class class_1656 {
    /** creativeMode */
    public boolean field_7477;
}
