// Stand-in for Minecraft's net.minecraft.item.PickaxeItem (intermediary class_1810).
package net.minecraft;

/** A pickaxe (only its type matters to the mod). */
public class class_1810 extends class_1792 {
    class_1810() {
        super(1);
    }
}
