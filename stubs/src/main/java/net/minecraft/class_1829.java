// Stand-in for Minecraft's net.minecraft.item.SwordItem (intermediary class_1829).
package net.minecraft;

/** A sword (only its type matters to the mod). */
public class class_1829 extends class_1792 {
    class_1829() {
        super(1);
    }
}
