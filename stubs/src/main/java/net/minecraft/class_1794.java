// Stand-in for Minecraft's net.minecraft.item.HoeItem (intermediary class_1794).
package net.minecraft;

/** A hoe (only its type matters to the mod). */
public class class_1794 extends class_1792 {
    class_1794() {
        super(1);
    }
}
