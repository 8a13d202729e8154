// Stand-in for Minecraft's net.minecraft.entity.mob.WitherSkeletonEntity (intermediary class_1639).
package net.minecraft;

/** A wither skeleton; it has no AI here. */
public class class_1639 extends class_1547 {
    public class_1639(class_1299<? extends class_1639> type, class_1937 world) {
        super(type, world);
    }
}
