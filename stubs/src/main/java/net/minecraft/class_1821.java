// Stand-in for Minecraft's net.minecraft.item.ShovelItem (intermediary class_1821).
package net.minecraft;

/** A shovel (only its type matters to the mod). */
public class class_1821 extends class_1792 {
    class_1821() {
        super(1);
    }
}
