// Stand-in for Minecraft's net.minecraft.registry.Registries (intermediary class_7923).
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The static registries; ITEM holds every item of class_1802 (Items). */
public final class class_7923 {
    static final Defaulted<class_1792> ITEMS = new Defaulted<>(class_2960.method_60656("air"));
    public static final class_7922<class_1792> field_41178 = ITEMS;

    static {
        class_1802.init(); // the items register themselves while Items loads
    }

    private class_7923() {}

    /** A defaulted registry backed by two maps. */
    static final class Defaulted<T> implements class_7922<T> {
        private final Map<class_2960, T> byId = new LinkedHashMap<>();
        private final Map<T, class_2960> ids = new IdentityHashMap<>();
        private final class_2960 defaultId;

        Defaulted(class_2960 defaultId) {
            this.defaultId = defaultId;
        }

        <V extends T> V add(class_2960 id, V value) {
            byId.put(id, value);
            ids.put(value, id);
            return value;
        }

        @Override
        public class_2960 method_10221(T value) { return ids.getOrDefault(value, defaultId); }

        @Override
        public T method_63535(class_2960 id) {
            T value = id == null ? null : byId.get(id);
            return value != null ? value : byId.get(defaultId);
        }

        @Override
        public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }
    }
}
