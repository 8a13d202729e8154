// Stand-in for Minecraft's net.minecraft.item.Item (intermediary class_1792).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** An item kind: max stack size and default components; toString is its registry id. */
public class class_1792 {
    final int maxCount;
    final Map<class_9331<?>, Object> components = new HashMap<>();

    class_1792(int maxCount) {
        this.maxCount = maxCount;
    }

    /** Setup: adds a default component. */
    <T> class_1792 with(class_9331<T> type, T value) {
        components.put(type, value);
        return this;
    }

    /** The registry id, e.g. "minecraft:iron_pickaxe", as vanilla. */
    @Override
    public String toString() {
        return class_7923.field_41178.method_10221(this).toString();
    }
}
