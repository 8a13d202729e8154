// Stand-in for Minecraft's net.minecraft.entity.passive.AnimalEntity (intermediary class_1429).
package net.minecraft;

/** An animal (only its type is checked). */
public abstract class class_1429 extends class_1308 {
    protected class_1429(class_1299<? extends class_1429> type, class_1937 world) {
        super(type, world);
    }
}
