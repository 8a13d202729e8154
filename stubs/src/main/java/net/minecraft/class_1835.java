// Stand-in for Minecraft's net.minecraft.item.TridentItem (intermediary class_1835).
package net.minecraft;

/** A trident (only its type matters to the mod). */
public class class_1835 extends class_1792 {
    class_1835() {
        super(1);
    }
}
