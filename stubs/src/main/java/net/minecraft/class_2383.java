// Stand-in for Minecraft's net.minecraft.block.HorizontalFacingBlock (intermediary class_2383).
package net.minecraft;

/** A block facing one of the four horizontal directions. */
public abstract class class_2383 extends class_2248 {
    public static final class_2754<class_2350> field_11177 = class_2741.field_12481;

    class_2383(String id, int flags, class_2769<?>... properties) {
        super(id, flags, properties);
    }
}
