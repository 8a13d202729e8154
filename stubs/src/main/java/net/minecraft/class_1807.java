// Stand-in for Minecraft's net.minecraft.item.NameTagItem (intermediary class_1807).
package net.minecraft;

/** A name tag (only its type matters to the mod). */
public class class_1807 extends class_1792 {
    class_1807() {
        super(64);
    }
}
