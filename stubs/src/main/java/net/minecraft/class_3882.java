// Stand-in for Minecraft's net.minecraft.client.render.entity.model.ModelWithHead (intermediary class_3882).
package net.minecraft;

/** A model that has a head part. */
public interface class_3882 {
    /** getHead */
    class_630 method_2838();
}
