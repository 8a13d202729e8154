// Stand-in for Minecraft's net.minecraft.state.property.EnumProperty (intermediary class_2754).
package net.minecraft;

import java.util.List;

/** A property whose values are constants of an enum. */
public class class_2754<E extends Enum<E>> extends class_2769<E> {
    @SafeVarargs
    class_2754(String name, Class<E> type, E... values) {
        super(name, type, List.of(values));
    }
}
