// Stand-in for Minecraft's net.minecraft.client.model.Model (intermediary class_3879).
package net.minecraft;

/** A model: a tree of parts under one root. */
public abstract class class_3879 {
    public final class_630 root;

    protected class_3879(class_630 root) {
        this.root = root;
    }
}
