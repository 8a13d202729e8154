// Stand-in for Minecraft's net.minecraft.state.property.IntProperty (intermediary class_2758).
package net.minecraft;

import java.util.stream.IntStream;

/** An integer property over min..max (default min). */
public class class_2758 extends class_2769<Integer> {
    class_2758(String name, int min, int max) {
        // No range check here, unlike Minecraft, which throws on a negative min or a max not above
        // min.
        super(name, Integer.class, IntStream.rangeClosed(min, max).boxed().toList());
    }
}
