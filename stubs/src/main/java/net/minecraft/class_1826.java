// Stand-in for Minecraft's net.minecraft.item.SpawnEggItem (intermediary class_1826).
package net.minecraft;

/** A spawn egg (only its type matters to the mod). */
public class class_1826 extends class_1792 {
    class_1826() {
        super(64);
    }
}
