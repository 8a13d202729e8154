// Stand-in for Minecraft's net.minecraft.state.property.BooleanProperty (intermediary class_2746).
package net.minecraft;

import java.util.List;

/** A true/false property (default false). */
public class class_2746 extends class_2769<Boolean> {
    class_2746(String name) {
        super(name, Boolean.class, List.of(false, true));
    }
}
