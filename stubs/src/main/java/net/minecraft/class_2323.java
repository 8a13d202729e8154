// Stand-in for Minecraft's net.minecraft.block.DoorBlock (intermediary class_2323).
package net.minecraft;

/** A door: lower and upper half, facing, open flag. */
public class class_2323 extends class_2248 {
    public static final class_2746 field_10945 = class_2741.field_12537;

    class_2323(String id) {
        super(id, 0, class_2741.field_12481, class_2741.field_12533, field_10945);
    }

    /** setOpen: writes OPEN into the world; no neighbour updates here, so the other half is set too. */
    public void method_10033(class_1297 entity, class_1937 world, class_2680 state, class_2338 pos, boolean open) {
        if (!state.method_27852(this) || state.method_11654(field_10945) == open) return;
        world.method_8652(pos, state.method_11657(field_10945, open), 10);
        class_2338 other = state.method_11654(class_2741.field_12533) == class_2756.field_12607 ? pos.method_10084() : pos.method_10074();
        class_2680 half = world.method_8320(other);
        if (half.method_27852(this)) world.method_8652(other, half.method_11657(field_10945, open), 10);
    }
}
