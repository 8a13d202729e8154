// Stand-in for Minecraft's net.minecraft.entity.mob.HostileEntity (intermediary class_1588).
package net.minecraft;

/** A hostile mob. */
public abstract class class_1588 extends class_1308 {
    protected class_1588(class_1299<? extends class_1588> type, class_1937 world) {
        super(type, world);
    }
}
