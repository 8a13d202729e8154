// Stand-in for Minecraft's net.minecraft.item.ItemStack (intermediary class_1799).
package net.minecraft;

import java.util.Optional;

/** A count of an item; components are the item's defaults. */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);
    private final class_1792 item;
    private int count;

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    /** getItem: AIR when empty. */
    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }

    /** isEmpty */
    public boolean method_7960() { return item == null || item == class_1802.field_8162 || count <= 0; }

    /** isOf */
    public boolean method_31574(class_1792 item) { return method_7909() == item; }

    /** getCount */
    public int method_7947() { return method_7960() ? 0 : count; }

    /** increment */
    public void method_7933(int amount) { count += amount; }

    /** decrement */
    public void method_7934(int amount) { count -= amount; }

    /** getMaxCount */
    public int method_7914() { return method_7960() ? 1 : item.maxCount; }

    /** copy */
    public class_1799 method_7972() { return method_7960() ? field_8037 : new class_1799(item, count); }

    /** copyWithCount */
    public class_1799 method_46651(int count) { return method_7960() ? field_8037 : new class_1799(item, count); }

    /** split: takes up to amount off this stack into a new one. */
    public class_1799 method_7971(int amount) {
        int n = Math.min(amount, method_7947());
        class_1799 taken = method_46651(n);
        method_7934(n);
        return taken;
    }

    /** get(component): the item's default, or null. */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return method_7960() ? null : (T) item.components.get(type);
    }

    /** contains(component) */
    public boolean method_57826(class_9331<?> type) { return method_57824(type) != null; }

    /** areItemsAndComponentsEqual: components come from the item, so same item suffices. */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909();
    }

    /** toNbt: {id: "minecraft:...", count: n}; like vanilla it refuses an empty stack. */
    public class_2520 method_57358(class_7225.class_7874 registries) {
        if (method_7960()) throw new IllegalStateException("Cannot encode empty ItemStack");
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", class_7923.field_41178.method_10221(item).toString());
        nbt.method_10569("count", count);
        return nbt;
    }

    /** fromNbt: empty for unknown ids or malformed data. */
    public static Optional<class_1799> method_57360(class_7225.class_7874 registries, class_2520 nbt) {
        if (!(nbt instanceof class_2487 c) || !c.method_10545("id")) return Optional.empty();
        class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60654(c.method_10558("id")));
        if (item == class_1802.field_8162) return Optional.empty();
        return Optional.of(new class_1799(item, c.method_10545("count") ? c.method_10550("count") : 1));
    }

    @Override
    public String toString() { return method_7947() + " " + method_7909(); }
}
