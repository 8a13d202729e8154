// Stand-in for Minecraft's net.minecraft.client.render.entity.model.EntityModel (intermediary class_583).
package net.minecraft;

/** A model posed from an entity render state. */
public abstract class class_583<S extends class_10017> extends class_3879 {
    protected class_583(class_630 root) {
        super(root);
    }
}
