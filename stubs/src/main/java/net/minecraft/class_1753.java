// Stand-in for Minecraft's net.minecraft.item.BowItem (intermediary class_1753).
package net.minecraft;

/** A bow (only its type matters to the mod). */
public class class_1753 extends class_1792 {
    class_1753() {
        super(1);
    }
}
