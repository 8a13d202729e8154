// Stand-in for Minecraft's net.minecraft.entity.ItemEntity (intermediary class_1542).
package net.minecraft;

/** A dropped item stack lying in the world. */
public class class_1542 extends class_1297 {
    private class_1799 stack = class_1799.field_8037;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
        super(type, world);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6052, world);
        method_5814(x, y, z);
        this.stack = stack;
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        // Only the stack is saved, unlike vanilla, which also saves age, health, pickup delay,
        // thrower and owner.
        if (!stack.method_7960()) nbt.method_10566("Item", stack.method_57358(method_37908().method_30349()));
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        class_2520 item = nbt.method_10580("Item");
        stack = item == null ? class_1799.field_8037
            : class_1799.method_57360(method_37908().method_30349(), item).orElse(class_1799.field_8037);
    }
}
