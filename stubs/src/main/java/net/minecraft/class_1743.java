// Stand-in for Minecraft's net.minecraft.item.AxeItem (intermediary class_1743).
package net.minecraft;

/** A axe (only its type matters to the mod). */
public class class_1743 extends class_1792 {
    class_1743() {
        super(1);
    }
}
