// Stand-in for Minecraft's net.minecraft.item.CrossbowItem (intermediary class_1764).
package net.minecraft;

/** A crossbow (only its type matters to the mod). */
public class class_1764 extends class_1792 {
    class_1764() {
        super(1);
    }
}
