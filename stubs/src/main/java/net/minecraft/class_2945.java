// Stand-in for Minecraft's net.minecraft.entity.data.DataTracker (intermediary class_2945).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity's tracked values; only entries registered by the Builder (initDataTracker) can be read or set. */
public class class_2945 {
    // Vanilla numbers ids per entity class; one global counter keeps them distinct just as well.
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Map<Integer, Object> values;

    private class_2945(Map<Integer, Object> values) {
        this.values = values;
    }

    /** registerData */
    public static <T> class_2940<T> method_12791(Class<? extends class_1297> entityClass, class_2941<T> handler) {
        return new class_2940<>(NEXT_ID.getAndIncrement());
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> data) {
        check(data);
        return (T) values.get(data.method_12713());
    }

    /** set */
    public <T> void method_12778(class_2940<T> data, T value) {
        check(data);
        values.put(data.method_12713(), value);
    }

    private void check(class_2940<?> data) {
        if (!values.containsKey(data.method_12713())) {
            throw new IllegalArgumentException("Data " + data + " was not registered in initDataTracker");
        }
    }

    /** DataTracker.Builder: collects the entries and their defaults. */
    public static class class_9222 {
        private final Map<Integer, Object> values = new HashMap<>();

        /** add: registers an entry with its default value. */
        public <T> class_9222 method_56912(class_2940<T> data, T value) {
            if (values.containsKey(data.method_12713())) {
                throw new IllegalArgumentException("Duplicate id value for " + data);
            }
            values.put(data.method_12713(), value);
            return this;
        }

        /** build */
        public class_2945 build() {
            return new class_2945(values);
        }
    }
}
