// Stand-in for Minecraft's net.minecraft.registry.entry.RegistryEntry (intermediary class_6880).
package net.minecraft;

import java.util.Optional;

/** A registry entry: a value and, for registered values, its key. Biome entries come from class_1959.entry. */
public interface class_6880<T> {
    /** getKey */
    Optional<class_5321<T>> method_40230();

    /** value */
    T comp_349();

    /** A registered entry (vanilla RegistryEntry.Reference). */
    record Keyed<T>(class_5321<T> key, T comp_349) implements class_6880<T> {
        @Override
        public Optional<class_5321<T>> method_40230() { return Optional.of(key); }
    }
}
